package com.mellabex.library.customer.login.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;

/**
 * The view helper for the Login/Sign in screen
 */

public class LoginView {

	/* The Activity context of the LoginView instance */
	private Activity mContext				= null;
	/**
	 * Both fields are assigned in the init methods. The icon getters read mMobileNumberET, so it
	 * must be set before any icon is built.
	 */
	private UbiEditText mMobileNumberET 	= null;
	private UbiEditText mPasswordET			= null;

	public LoginView(Context context) {
		
		mContext = (Activity)context;
		
		initUI();
	}

	/**
	 * Initialize the User Interface.
	 */
	private void initUI() {
		UbiActionButton loginButton = (UbiActionButton) mContext.findViewById(R.id.lr_login_submit_b);
		loginButton.setOnClickListener((View.OnClickListener) mContext);
		
		UbiStandardButton lostPassButton = (UbiStandardButton) mContext.findViewById(R.id.lr_login_lost_password_b);
		lostPassButton.setOnClickListener((View.OnClickListener) mContext);

		// Order matters: initPasswordField builds its icon from mMobileNumberET's text size, so
		// the user name field must be initialized first.
		initUserNameField();
		initPasswordField();

		// Runs after both fields exist, because it writes text and icons into each of them.
		displayDefaultValues();
	}

	/**
	 * It displays the default values for the fields in this view.
	 * If the application has associated a previous login loads
	 * the login data. Otherwise tries to prepopulate the mobile number
	 * data with the user mobile number found at the device settings.
	 */
	private void displayDefaultValues() {
		// A non-empty saved password is taken as a previous login, so both saved values are loaded
		// and their icons highlighted.
		if(!Customer.getPassword().equals("")) {
			mMobileNumberET.setText(Customer.getUserName());
			mPasswordET.setText(Customer.getPassword());

			highLightIconIn(mMobileNumberET);
			highLightIconIn(mPasswordET);
		}

		// Reading the device phone number can throw, for example SecurityException without the
		// phone permission. The failure is reported as WARNING and the fields keep their current
		// content.
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// The device number is used only when no saved user name was loaded, so saved login
			// data always wins.
			if(mMobileNumberET.getText().toString().equalsIgnoreCase("")) {
				String phNumber = tm.getLine1Number();
				// getLine1Number() may return null or an empty string when the number is unknown.
				if(phNumber != null && !phNumber.equalsIgnoreCase("")) {
					mMobileNumberET.setText(phNumber);
					
					highLightIconIn(mMobileNumberET);
				}
			}
	
		} catch (Exception e) {
			new SystemReport(mContext, e, "LoginRegister", SystemReport.WARNING);
		}
		
	}

	/**
	 * It initialize the field to capture the user mobile number
	 */
	private void initUserNameField() {
		mMobileNumberET = (UbiEditText) mContext.findViewById(R.id.lr_login_username_et);
		mMobileNumberET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mMobileNumberET), null, null, null);
		mMobileNumberET.setOnFocusChangeListener(mEditTextFocusChangeListener);
	}

	/**
	 * It initialize the field to capture the user password
	 */
	private void initPasswordField() {
		mPasswordET	= (UbiEditText) mContext.findViewById(R.id.lr_login_password_et);
		mPasswordET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mPasswordET), null, null, null);
		mPasswordET.setOnFocusChangeListener(mEditTextFocusChangeListener);
		// The context must implement TextView.OnEditorActionListener so the keyboard action on the
		// password field reaches the activity.
		mPasswordET.setOnEditorActionListener((TextView.OnEditorActionListener) mContext);

		mPasswordET.setTypeface(Typeface.DEFAULT);
		mPasswordET.setTransformationMethod(new PasswordTransformationMethod());
	}

	/**
	 * The listener for all focus changes in the edit texts fields.
	 */
	private View.OnFocusChangeListener mEditTextFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Focus changes from views that are not UbiEditText are ignored.
			if(v instanceof UbiEditText) {
				if(hasFocus) {
					highLightIconIn((UbiEditText) v);
				} else {
					UbiEditText thisEditText = (UbiEditText) v;
					String text = thisEditText.getText().toString();
					// When focus is lost, the highlight stays only while the field holds text. An
					// empty field goes back to the normal icon.
					if(text.length() > 0) {
						highLightIconIn(thisEditText);
					} else {
						normalizeIconIn(thisEditText);
					}
				}
			}
		}

	};

	/**
	 * It changes the icon of the given UbiEditText field to a highlighted one.
	 *
	 * @param 	thisEditText	The UbiEditText field with an icon to replace
	 *
	 */
	private void highLightIconIn(UbiEditText thisEditText) {
		BitmapDrawable icoHighLited = getHighLightedIconFor(thisEditText);
		// The getter returns null for any field other than the two known ones, and the current
		// icon is then left as it is.
		if(icoHighLited != null) {
			thisEditText.setCompoundDrawablesWithIntrinsicBounds(icoHighLited, null, null, null);
		}
	}
	
	/**
	 * It normalizes the icon of the given UbiEditText field to a normal one.
	 *
	 * @param 	thisEditText	The UbiEditText field with an icon to replace
	 *
	 */
	private void normalizeIconIn(UbiEditText thisEditText) {
		BitmapDrawable icoHighLited = getNormalIconFor(thisEditText);
		if(icoHighLited != null) {
			thisEditText.setCompoundDrawablesWithIntrinsicBounds(icoHighLited, null, null, null);
		}
	}
	
	/**
	 * Returns the normal color icon of the given EditText.
	 * 
	 * @param 	thisEditText	The UbiEditText field to return the icon for
	 * 
	 * @return	The icon if exist, null otherwise
	 */
	private BitmapDrawable getNormalIconFor(UbiEditText thisEditText) {
		BitmapDrawable icon = null;

		// Both icons are sized from the user name field's text size, so the phone and password
		// icons always match.
		int widthHeightPixels = UIUtils.dipToPixels(mContext.getResources(), mMobileNumberET.getTextSize());
		if(thisEditText == mMobileNumberET) {
			icon = DynamicDrawables.getDrawableWith(IconFontUtils.getPhoneIcon(), widthHeightPixels);
		} else if(thisEditText == mPasswordET) {
			icon = DynamicDrawables.getDrawableWith(IconFontUtils.getPasswordIcon(), widthHeightPixels);
		}

		return icon;
	}

	/**
	 * Returns the highlighted color icon of the given EditText.
	 * 
	 * @param 	thisEditText	The UbiEditText field to return the icon for
	 * 
	 * @return	The icon if exist, null otherwise
	 */
	private BitmapDrawable getHighLightedIconFor(UbiEditText thisEditText) {
		BitmapDrawable icon = null;

		int widthHeightPixels = UIUtils.dipToPixels(mContext.getResources(), mMobileNumberET.getTextSize());
		if(thisEditText == mMobileNumberET) {
			icon = DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getPhoneIcon(), widthHeightPixels);
		} else if(thisEditText == mPasswordET) {
			icon = DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getPasswordIcon(), widthHeightPixels);
		}

		return icon;
	}
	
	/**
	 * It replaces all the icons in this view with the default color
	 * icon set previously created and stored for this device.
	 */
	private void setAllIconsWithDefaultColor() {
		// Initializing again rebuilds both fields with their normal icons and attaches the
		// listeners again. Entered text is kept.
		initUserNameField();
		initPasswordField();
	}

	public UbiActionButton getLoginButton() {
		return (UbiActionButton) mContext.findViewById(R.id.lr_login_submit_b);
	}

	public String getUserNameEntered() {
		// Returns the raw text, possibly empty. No trimming or validation is done here.
		return mMobileNumberET.getText().toString();
	}

	public String getPasswordEntered() {
		return mPasswordET.getText().toString();
	}
}
