/*
 * Shows the signed-in customer's profile and lets them edit name, e-mail, phone, password and
 * preferred service level, verify the phone, and link or unlink a Facebook account. The screen has
 * three states: view, edit and password edit. Each is set by toggling the visibility of paired
 * read-only views and edit fields, and the visible edit button marks view mode. Values come from
 * the static Customer store, which UpdateCustomerDetailsTask reloads on every resume before
 * refreshUI redraws them. Server calls made here run in AsyncTasks whose background step returns a
 * response and whose post step updates views, dismisses dialogs and reports errors. Facebook
 * linking goes from initFacebookSDK through onActivityResult or saveFacebookUserDetails to
 * DoLinkWithFacebookTask.
 */
package com.mellabex.library.customer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.data.C;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.ServiceLevelData;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.Validation;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.SimpleSpinnerAdapter;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerProfile extends UbiActivity {

	/**
	 * Request code for LoginRegisterV2Activity. refreshUI starts the same activity with the
	 * literal 1, which equals this value, so onActivityResult handles both launches in its first
	 * two branches.
	 */
	private final int ACTIVITY_LOGIN_REGISTER = 1;

	/**
	 * True only in password edit mode; the save button reads it to choose between the password
	 * change and the profile update.
	 */
	private boolean mEditingPassword = false;

	private UbiColouredTextView mEmail;
	private UbiColouredTextView mPhone;
	private UbiColouredTextView mFirst;
	private UbiColouredTextView mLast;
	private UbiColouredTextView mServiceLevel;
	private UbiActionButton mVerify;
	private UbiActionButton mEdit;
	private UbiActionButton mEditSave;
	private UbiActionButton mEditPass;
	private UbiStandardButton mCancel;
	private UbiTextView mVerified;
	private UbiTextView mPassword;
	private UbiTextView mFacebookSeparator;

	private UbiEditText mEmailEdit;
	private UbiEditText mFirstEdit;
	private UbiEditText mLastEdit;
	private UbiEditText mPhoneEdit;
	private UbiEditText mCurrentPass;
	private UbiEditText mNewPass;
	private LinearLayout mVerifyLL;
	private LinearLayout mFacebookLink;
	private RelativeLayout mFacebookRow;

	/**
	 * Set by the edit_profile extra. After a successful profile save it makes the screen return
	 * RESULT_OK and finish instead of going back to view mode.
	 */
	private boolean mResulting = false;
	/**
	 * Same effect as mResulting after a successful save, but set by the
	 * edit_profile_for_validation extra.
	 */
	private boolean mForValidation;
	/**
	 * Helper whose inner DoSendValidationCodeTask sends the phone validation code, both on
	 * creation and from the verify button.
	 */
	private final Validation mValidation = new Validation(this);

	private Spinner mServiceSpinner;
	/**
	 * One entry per service level as {id, display name, description}. Its order is the spinner's
	 * item order, so index i here is spinner position i.
	 */
	private List<String[]> mServiceLevelsInfo = new ArrayList<String[]>();

	/**
	 * Progress dialog shared by the Facebook link and unlink flows. The link and unlink tasks, the
	 * me-request callback and the two-argument showMessage dismiss it; it stays null until one of
	 * those flows creates it.
	 */
	private MyProgressDialog myProgressDialog;

	/**
	 * Added to the session when initFacebookSDK opens it and takes no action; the login outcome is
	 * picked up in onActivityResult instead.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
		}
	};

	/**
	 * Builds the screen and picks the starting mode from the intent extras. edit_profile opens
	 * edit mode and sets mResulting. edit_profile_for_validation opens edit mode, moves focus to
	 * the phone field and sets mForValidation. Anything else, including no extras, opens view
	 * mode. initUI must run first, because refreshVerify and the mode switches use the views it
	 * looks up.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.cu_customer_profile);
        setActionBarTitle(getResources().getString(R.string.pr_subtitle));
        Bundle extras = getIntent().getExtras();
        initUI();
        refreshVerify();

        if (extras != null)
        {
	        if (extras.getBoolean("edit_profile"))
	        {
	        	switchToEditMode();
	        	mResulting = true;
	        }
	        else
	        {
	        	if (extras.getBoolean("edit_profile_for_validation"))
	        	{
	        		switchToEditMode();
	        		// The focus request is posted to the main thread with a 200 ms delay, so it
	        		// runs after onCreate has returned rather than while the screen is still being
	        		// built.
	        		Handler h = new Handler();
					Runnable r = new Runnable() {
						@Override
						public void run() {
							mPhoneEdit.requestFocus();
						}
					};
					h.postDelayed(r, 200);
					mForValidation = true;
	        	}
	        	else
	        	{
	        		switchToViewMode();
	        	}
	        }
        }
        else
        {
        	switchToViewMode();
        }
	      // Service levels are fetched once per creation; the spinner has no adapter until this
	      // task finishes.
	      AsyncTaskExecutor.execute(new GetServiceLevelsTask(), new Void[0]);
	      // An unverified phone gets a validation code sent as soon as the screen opens, in the
	      // same way as pressing the verify button.
	      if (!Customer.isPhoneNumberVerified())
	      {
	    	  AsyncTaskExecutor.execute(mValidation.new DoSendValidationCodeTask(), new String[] {""});
	      }
    }

	/**
	 * Reloads customer details on every resume, so returning from another screen, including the
	 * login screen, redraws the fields from fresh server data.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        AsyncTaskExecutor.execute(new UpdateCustomerDetailsTask(), new Void[0]);
        UbiAnalytics.getInstance().trackScreen("Customer Profile");
    }

	/**
	 * Downloads the customer details off the main thread and hands the returned status code to
	 * refreshUI. There, 401 shows the authentication dialog and any other code redraws the fields.
	 */
	private class UpdateCustomerDetailsTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) {
			return Customer.downloadCustomerDetailsFromServer();
		}

		@Override
		protected void onPostExecute(Integer result) {
			refreshUI(result);
		}
	}

    /**
     * Handles three cases. An OK result from the login screen downloads the details again, and a
     * cancelled login closes this screen. Any other request is treated as the Facebook login
     * result: it is passed to the active session so the SDK can complete its login, and
     * saveFacebookUserDetails then runs whatever the result code was, acting only if the session
     * is open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == ACTIVITY_LOGIN_REGISTER && resultCode == RESULT_OK)
    	{
    		AsyncTaskExecutor.execute(new UpdateCustomerDetailsTask(), new Void[0]);
    	}
    	else if (requestCode == ACTIVITY_LOGIN_REGISTER && resultCode == RESULT_CANCELED)
    	{
    		finish();
    	}
    	else
    	{
	        // The progress dialog is shown only for a successful result; the me-request callback
	        // or DoLinkWithFacebookTask dismisses it later.
	        if (resultCode == RESULT_OK)
	    	{
	        	try
	        	{
	        		myProgressDialog = new MyProgressDialog(this);
	        		myProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
	        		myProgressDialog.showMessage(PlaceHolderString.getString(getResources(), R.string.pdg_facebook_link_format));
	        	}
	        	catch (Exception e)
	        	{
	        		Logger.LOG("UbiC/CustomerProfile", "linkFacebookAccount(): " + e.toString());
	        	}
	    	}
	        // Forwarding has to come before saveFacebookUserDetails, which checks whether the
	        // session is already open.
	        if (Session.getActiveSession() != null)
	        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	        saveFacebookUserDetails();
    	}
    }

    /**
     * Shows the read-only views with data from the cached Customer, and hides every edit field,
     * the save, cancel and password buttons, and the spinner. The Facebook area follows the
     * configuration flag: hidden when the feature is off, the linked row and separator when the
     * user is logged in or linked, and otherwise the link button.
     */
    private void switchToViewMode()
    {
    	refreshData();

    	refreshVerify();

    	mEditingPassword = false;
    	mEditSave.setVisibility(View.GONE);
    	mCancel.setVisibility(View.GONE);
    	mEdit.setVisibility(View.VISIBLE);
    	mEditPass.setVisibility(View.GONE);
    	mEmailEdit.setVisibility(View.GONE);
    	mFirstEdit.setVisibility(View.GONE);
    	mLastEdit.setVisibility(View.GONE);
    	mPhoneEdit.setVisibility(View.GONE);
    	mPassword.setVisibility(View.GONE);
    	mCurrentPass.setVisibility(View.GONE);
    	mNewPass.setVisibility(View.GONE);
    	mEmail.setVisibility(View.VISIBLE);
    	mFirst.setVisibility(View.VISIBLE);
    	mLast.setVisibility(View.VISIBLE);
    	mPhone.setVisibility(View.VISIBLE);
    	mVerifyLL.setVisibility(View.VISIBLE);

    	if(!ApplicationConfiguration.getInstance().getFunctionality().isFacebookConnectEnabled())
        {
        	mFacebookLink.setVisibility(View.GONE);
        	mFacebookSeparator.setVisibility(View.GONE);
        }
    	else
        {
        	// Either condition counts as connected, so an account logged in through Facebook shows
        	// the row even if the linked flag is false.
        	if (OAuthUtils.isFacebookLoggedIn() || OAuthUtils.isFacebookLinked())
        	{
        		mFacebookRow.setVisibility(View.VISIBLE);
        		mFacebookSeparator.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		mFacebookLink.setVisibility(View.VISIBLE);
                mFacebookSeparator.setVisibility(View.GONE);
        	}
        }

    	mServiceLevel.setVisibility(View.VISIBLE);
    	mServiceSpinner.setVisibility(View.GONE);
    }

    /**
     * Fills the edit fields from the cached Customer and shows them with save, cancel, password
     * change and the spinner, hiding the read-only views, verification and Facebook rows. When the
     * feature is on and the user is logged in through Facebook, the e-mail stays read-only and the
     * password button is hidden, so such accounts edit only name, phone and service level.
     */
    public void switchToEditMode()
    {
    	mEditingPassword = false;
    	mEditSave.setVisibility(View.VISIBLE);
    	mCancel.setVisibility(View.VISIBLE);
    	mEdit.setVisibility(View.GONE);
    	mEditPass.setVisibility(View.VISIBLE);

    	mEmailEdit.setVisibility(View.VISIBLE);
    	mEmailEdit.setText(Customer.getEmail());
    	mFirstEdit.setVisibility(View.VISIBLE);
    	mFirstEdit.setText(Customer.getFirstName());
    	mLastEdit.setVisibility(View.VISIBLE);
    	mLastEdit.setText(Customer.getLastName());
    	mPhoneEdit.setVisibility(View.VISIBLE);
    	mPhoneEdit.setText(Customer.getFormattedPhoneNumber());
    	mPassword.setVisibility(View.GONE);
    	mCurrentPass.setVisibility(View.GONE);
    	mNewPass.setVisibility(View.GONE);
    	// Clearing on each mode switch keeps a password typed earlier from carrying over when the
    	// user leaves and comes back.
    	mCurrentPass.setText("");
    	mNewPass.setText("");

    	mEmail.setVisibility(View.GONE);
    	mFirst.setVisibility(View.GONE);
    	mLast.setVisibility(View.GONE);
    	mPhone.setVisibility(View.GONE);
    	mVerified.setVisibility(View.GONE);
    	mVerify.setVisibility(View.GONE);
    	mVerifyLL.setVisibility(View.GONE);
    	mFacebookLink.setVisibility(View.GONE);
    	mFacebookRow.setVisibility(View.GONE);

    	// The e-mail edit field is still filled above even when it is hidden here; the save flow
    	// later reads it to set the user name.
    	if(!OAuthUtils.isFacebookLoggedIn() || !ApplicationConfiguration.getInstance().getFunctionality().isFacebookConnectEnabled())
    	{
    		mFacebookSeparator.setVisibility(View.GONE);
    	}
    	else
    	{
    		mEditPass.setVisibility(View.GONE);
    		mEmailEdit.setVisibility(View.GONE);
    		mEmail.setVisibility(View.VISIBLE);
    		mFacebookSeparator.setVisibility(View.VISIBLE);
    	}

    	mServiceLevel.setVisibility(View.GONE);
    	mServiceSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the two password fields beside the read-only profile, with save and cancel;
     * mEditingPassword makes save run DoEditPasswordTask. The verify button and all Facebook views
     * are hidden while changing the password.
     */
    public void switchToPasswordEditMode()
    {
    	mEditingPassword = true;
    	mEditSave.setVisibility(View.VISIBLE);
    	mCancel.setVisibility(View.VISIBLE);
    	mEdit.setVisibility(View.GONE);
    	mEditPass.setVisibility(View.GONE);

    	mEmailEdit.setVisibility(View.GONE);
    	mFirstEdit.setVisibility(View.GONE);
    	mLastEdit.setVisibility(View.GONE);
    	mPhoneEdit.setVisibility(View.GONE);
    	mPassword.setVisibility(View.VISIBLE);
    	mCurrentPass.setVisibility(View.VISIBLE);
    	mNewPass.setVisibility(View.VISIBLE);
    	mCurrentPass.setText("");
    	mNewPass.setText("");

    	mEmail.setVisibility(View.VISIBLE);
    	mFirst.setVisibility(View.VISIBLE);
    	mLast.setVisibility(View.VISIBLE);
    	mPhone.setVisibility(View.VISIBLE);
    	mVerified.setVisibility(View.VISIBLE);
    	mVerify.setVisibility(View.GONE);
    	mVerifyLL.setVisibility(View.VISIBLE);
    	mFacebookLink.setVisibility(View.GONE);
    	mFacebookRow.setVisibility(View.GONE);
    	mFacebookSeparator.setVisibility(View.GONE);

    	mServiceLevel.setVisibility(View.VISIBLE);
    	mServiceSpinner.setVisibility(View.GONE);
    }

    /**
     * Looks up every view once, masks the two password fields, wires the buttons and sets up the
     * Facebook area. It must run before any mode switch, since those methods use the fields it
     * assigns.
     */
    private void initUI()
    {

    	mEmail = (UbiColouredTextView) findViewById(R.id.txtEmail);
    	mPhone = (UbiColouredTextView) findViewById(R.id.txtPhone);
    	mFirst = (UbiColouredTextView) findViewById(R.id.txtFname);
    	mLast = (UbiColouredTextView) findViewById(R.id.txtLname);

    	mServiceLevel = (UbiColouredTextView) findViewById(R.id.serviceLevelName);

    	mVerify = (UbiActionButton) findViewById(R.id.verify);
    	mEdit = (UbiActionButton) findViewById(R.id.editButton);
    	mEditSave = (UbiActionButton) findViewById(R.id.saveEdit);
    	mEditPass = (UbiActionButton) findViewById(R.id.editPassword);
    	mCancel = (UbiStandardButton) findViewById(R.id.cancelEdit);
    	mVerified = (UbiTextView) findViewById(R.id.phoneVerified);
    	mPassword = (UbiTextView) findViewById(R.id.password);
    	mFacebookSeparator = (UbiTextView) findViewById(R.id.facebookSeparator);

    	mServiceSpinner = (Spinner) findViewById(R.id.serviceLevelOptions);

    	mEmailEdit = (UbiEditText) findViewById(R.id.emailEdit);
    	mFirstEdit = (UbiEditText) findViewById(R.id.firstEdit);
    	mLastEdit = (UbiEditText) findViewById(R.id.lastEdit);
    	mPhoneEdit = (UbiEditText) findViewById(R.id.phoneEdit);
    	mCurrentPass = (UbiEditText) findViewById(R.id.currentPass);
    	mNewPass = (UbiEditText) findViewById(R.id.newPass);

    	mVerifyLL = (LinearLayout) findViewById(R.id.verifyLL);
    	mFacebookLink = (LinearLayout) findViewById(R.id.facebookLinkLL);

    	mFacebookRow = (RelativeLayout) findViewById(R.id.facebookRL);

    	mCurrentPass.setTypeface(Typeface.DEFAULT);
    	mCurrentPass.setTransformationMethod(new PasswordTransformationMethod());
    	mNewPass.setTypeface(Typeface.DEFAULT);
    	mNewPass.setTransformationMethod(new PasswordTransformationMethod());

    	mEditPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				switchToPasswordEditMode();
			}
		});

    	mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				switchToViewMode();
			}
		});

    	// Sends a new validation code whenever pressed; refreshVerify shows this button only while
    	// the phone is unverified.
    	mVerify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AsyncTaskExecutor.execute(mValidation.new DoSendValidationCodeTask(), new String[] {""});
			}
		});

    	// Save runs one of two flows. In password mode it only checks the length of the trimmed
    	// new password before DoEditPasswordTask; that task rejects empty fields itself. In
    	// profile mode it requires first name, last name and phone. It also requires a valid
    	// e-mail unless the user is logged in through Facebook, whose e-mail field is hidden. The
    	// phone format is checked last in both cases.
    	mEditSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEditingPassword)
				{
					hideKeyboard();
					if (!CommonUtils.isPasswordLengthAlrightFor(mNewPass.getText().toString().trim()))
					{
						// The two-argument showMessage also dismisses myProgressDialog if one
						// exists; here it usually has none.
						showMessage(getString(R.string.error), PlaceHolderString.getString(getResources(), R.string.err_password_too_short_format));
					}
					else
					{
						AsyncTaskExecutor.execute(new DoEditPasswordTask(), null);
					}
				}
				else
				{
					if (OAuthUtils.isFacebookLoggedIn())
					{
						if (mFirstEdit.getText().toString().trim().equals("") ||
							mLastEdit.getText().toString().trim().equals("") ||
							mPhoneEdit.getText().toString().trim().equals(""))
						{
							showMessage(getString(R.string.error), getString(R.string.errAllFieldsReq));
							return;
						}
					}
					else
					{
						if (mEmailEdit.getText().toString().trim().equals("") ||
							mFirstEdit.getText().toString().trim().equals("") ||
							mLastEdit.getText().toString().trim().equals("") ||
							mPhoneEdit.getText().toString().trim().equals(""))
						{
							showMessage(getString(R.string.error), getString(R.string.errAllFieldsReq));
							return;
						}
						if (!Customer.checkEmail(mEmailEdit.getText().toString().trim()))
						{
							showMessage(getString(R.string.error), getString(R.string.errInvalidEmail));
							return;
						}
					}
					if (!Customer.checkPhoneNumber(mPhoneEdit.getText().toString().trim()))
					{
						showMessage(getString(R.string.error), getString(R.string.errInvalidPhone));
					}
					else
					{
						hideKeyboard();
						// The screen returns to view mode at once, showing cached values until the
						// task's download finishes. onPostExecute then either finishes the
						// activity or switches to view mode again with fresh data.
						AsyncTaskExecutor.execute(new DoEditProfileTask(), null);
						switchToViewMode();
					}
				}
			}
		});

    	mEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToEditMode();
			}
		});

    	// refreshFacebook also installs the link and unlink click handlers, so it runs here as
    	// well as after each details download.
    	refreshFacebook();

    	LinearLayout serviceLL = (LinearLayout) findViewById(R.id.cu_preferred_service_ll);
        serviceLL.setVisibility(View.GONE);

    }

    /**
     * Shown when initFacebookSDK or saveFacebookUserDetails fails, including when the me request
     * returns no user.
     */
    private void showFacebookErrorDialog()
	{
    	showMessage(getResources().getString(R.string.lr_facebook_error_title),
    				getResources().getString(R.string.lr_facebook_error_message));
	}

	/**
	 * Passes true, so confirming logs the customer out and opens the login screen. This
	 * three-argument form does not dismiss myProgressDialog.
	 */
	private void showAuthenticationErrorDialog()
	{
		showMessage(getResources().getString(R.string.err_authentication_title),
				getResources().getString(R.string.err_authentication), true);
	}


	private void showubiCabsErrorDialog()
	{
		showMessage(getResources().getString(R.string.lr_oauthserver_error_title),
    				getResources().getString(R.string.lr_oauthserver_error_message));
	}

	/**
	 * Closes the Facebook session and clears its token before the message, so the next link
	 * attempt builds a new session and logs in again. Used when linking returns 403.
	 */
	private void showubiCabsEmailErrorDialog()
	{
		Session.getActiveSession().closeAndClearTokenInformation();
		showMessage(getResources().getString(R.string.pr_oauthserver_error_email_title),
    				getResources().getString(R.string.pr_oauthserver_error_email_message));
	}


	/**
	 * Shown by the link and unlink tasks when their request threw and no response came back.
	 */
	private void showInternetErrorDialog()
	{
		showMessage(getResources().getString(R.string.err_no_connection_title),
				getResources().getString(R.string.err_no_connection));
	}

	/**
	 * Sends the Facebook e-mail and provider name to the link endpoint with the stored token.
	 * Called on DoLinkWithFacebookTask's background thread, which receives any exception.
	 */
	private MyHttpResponse linkWithFacebookASync(String email) throws Exception
	{
		JSONObject jObj = new JSONObject();
    	jObj.put("email", email);
    	jObj.put("authProviderName", "Facebook");
    	MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken("https://api.rides.example/resources/userauth/link", jObj.toString());
    	// As on unlinking, the cached customer is refreshed once the link is made: the details
    	// download started by onResume runs side by side and may have stored the state from
    	// before the link (no Facebook e-mail, not linked).
    	if (result.getStatusCode() == 200 || result.getStatusCode() == 201)
    	{
    		Customer.downloadCustomerDetailsFromServer();
    	}

    	return result;
	}

	/**
	 * Asks for confirmation and starts DoUnLinkWithFacebookTask only on confirm; cancelling does
	 * nothing.
	 */
	private void unlinkFacebook()
	{
		DialogUtils.showTwoButtonDialog(this,
    			getResources().getString(R.string.pr_unlink_title), 
    			PlaceHolderString.getString(getResources(), R.string.pr_unlink_message_format), 
    			new DialogResponseHandlerInterface() {
					
					@Override
					public void onConfirmationSelection(Object arg) {
						AsyncTaskExecutor.execute(new DoUnLinkWithFacebookTask(), new Void[0]);
					}
					
					@Override
					public void onCancellationSelection() {
					}
				});
	}

	/**
	 * Sends the stored Facebook e-mail twice: URL-encoded in the query with the provider name, and
	 * in the JSON body. On 200 or 201 the cached customer is downloaded again before the response
	 * goes back to DoUnLinkWithFacebookTask.
	 */
	private MyHttpResponse unlinkWithFacebookASync() throws Exception
	{
		JSONObject jObj = new JSONObject();
    	jObj.put("email", OAuthUtils.getFacebookEmail());
    	jObj.put("authProviderName", "Facebook");
    	MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken("https://api.rides.example/resources/userauth/unlink?"
    		+ "email="+URLEncoder.encode(String.valueOf(OAuthUtils.getFacebookEmail()), "UTF-8")+"&providerName=Facebook", jObj.toString());
    	if (result.getStatusCode() == 200 || result.getStatusCode() == 201)
    	{
    		Customer.downloadCustomerDetailsFromServer();
    	}
    	return result;
	}

    /**
     * Any view's window token identifies this window. The e-mail field therefore works even while
     * hidden, as it is in password mode.
     */
    private void hideKeyboard()
    {
    	InputMethodManager imm = (InputMethodManager) getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), 0);
    }

    /**
     * Redraws from the cached Customer after a download. A signed-out customer is sent to the
     * login screen. Status 401 shows the authentication dialog, whose confirmation logs out and
     * also opens the login screen. Any other status, including the 0 passed by the Facebook tasks,
     * redraws the read-only fields and the Facebook area.
     */
    private void refreshUI(int status)
    {
    	if (Customer.isLoggedIn())
    	{
    		if (status == 401)
    		{
    			showAuthenticationErrorDialog();
    		}
    		else
    		{
    	    	mFirst.setText(Customer.getFirstName());
    	    	mLast.setText(Customer.getLastName());
    	    	mPhone.setText(Customer.getFormattedPhoneNumber());
    	    	mEmail.setText(Customer.getEmail());
    	    	mServiceLevel.setText(Customer.getServiceLevelName());

    	    	refreshFacebook();
    		}
    	}
    	else
    	{
    		Intent intent = new Intent(this,LoginRegisterV2Activity.class);
	        startActivityForResult(intent, 1);
    	}
    }

    /**
     * Chooses between the link button and the linked row. With the feature on and the user neither
     * logged in through Facebook nor linked, only the link button shows, and it starts
     * initFacebookSDK. Otherwise the row shows the stored Facebook e-mail. The unlink button
     * appears only when the login is not through Facebook, so an account signed in by Facebook
     * cannot unlink itself here.
     */
    private void refreshFacebook()
    {
    	if(!ApplicationConfiguration.getInstance().getFunctionality().isFacebookConnectEnabled())
        {
        	mFacebookLink.setVisibility(View.GONE);
        }
        else
        {
        	if (!OAuthUtils.isFacebookLoggedIn() && !OAuthUtils.isFacebookLinked())
        	{
        		mFacebookLink.setVisibility(View.VISIBLE);
        		mFacebookLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						initFacebookSDK();
					}
				});
        		mFacebookRow.setVisibility(View.GONE);
        		mFacebookSeparator.setVisibility(View.GONE);
        	}
        	else
        	{
        		mFacebookLink.setVisibility(View.GONE);
        		mFacebookRow.setVisibility(View.VISIBLE);
        		mFacebookSeparator.setVisibility(View.VISIBLE);

        		UbiTextView facebookId = (UbiTextView) findViewById(R.id.txtFacebook);
        		facebookId.setText(OAuthUtils.getFacebookEmail());

        		UbiStandardButton unlink = (UbiStandardButton) findViewById(R.id.unlinkFacebook);
    			if (!OAuthUtils.isFacebookLoggedIn())
    			{
    				unlink.setVisibility(View.VISIBLE);
    				unlink.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							unlinkFacebook();
						}
					});
    			}
    			else
    			{
    				unlink.setVisibility(View.GONE);
    			}
        	}
        }
    }

    /**
     * Shows the verified label in green with no verify button, or the not-verified label in red
     * with the verify button, based on Customer.isPhoneNumberVerified.
     */
    public void refreshVerify()
    {
    	mVerified.setVisibility(View.VISIBLE);

    	if (Customer.isPhoneNumberVerified())
        {
        	mVerified.setText(getResources().getString(R.string.pr_verified));
        	mVerified.setTextColor(getResources().getColor(R.color.green));
        	mVerify.setVisibility(View.GONE);
        }
        else
        {
        	mVerified.setText(getResources().getString(R.string.pr_notverified));
        	mVerified.setTextColor(getResources().getColor(R.color.red));
        	mVerify.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies cached Customer values into the read-only views. Unlike refreshUI, it neither checks
     * login state nor touches the Facebook area.
     */
    public void refreshData()
    {
    	mEmail.setText(Customer.getEmail());
    	mPhone.setText(Customer.getFormattedPhoneNumber());
    	mFirst.setText(Customer.getFirstName());
    	mLast.setText(Customer.getLastName());
        mServiceLevel.setText(Customer.getServiceLevelName());
    }

    /**
     * Dismisses the shared progress dialog first, then shows a message whose confirmation does
     * nothing more.
     */
    private void showMessage(String title, String message)
    {
    	if (myProgressDialog != null)
        {
            myProgressDialog.dismiss();
        }
        showMessage(title, message, false);
    }

    /**
     * Shows a one-button dialog. When toLoginRegister is true, confirming logs the customer out
     * and opens the login screen with ACTIVITY_LOGIN_REGISTER, whose result onActivityResult
     * handles.
     */
    private void showMessage(String title, String message, final boolean toLoginRegister)
    {
    	DialogUtils.showMessageDialog(this, title, message, new DialogResponseHandlerInterface() {
    															
    															@Override
    															public void onConfirmationSelection(Object arg) {
    																if (toLoginRegister)
    						    							    		{
    																	Customer.logout();
    									    							Intent intent = new Intent(CustomerProfile.this,LoginRegisterV2Activity.class);
    									    							startActivityForResult(intent, ACTIVITY_LOGIN_REGISTER);
    						    							    		}
    															}
    															
    															@Override
    															public void onCancellationSelection() {}
    														}
    								);
    }

    /**
     * Builds the profile JSON from the trimmed edit fields and sends it with PUT to the customer's
     * resource. It needs a non-empty user name and a logged-in customer; otherwise it makes no
     * request and returns a failed response with the general error message.
     */
    private MyHttpResponse editProfileASync() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, JSONException
    {
    	MyHttpResponse response;
    	if (!Customer.getUserName().equals("") && Customer.isLoggedIn())
        {
	    	JSONObject jObj = new JSONObject();
	    	jObj.put("customerId", Customer.getCustomerId());
	    	jObj.put("email", mEmailEdit.getText().toString().trim());
	    	jObj.put("firstName", mFirstEdit.getText().toString().trim());
	    	jObj.put("lastName", mLastEdit.getText().toString().trim());
	    	jObj.put("phoneNumber", mPhoneEdit.getText().toString().trim());
	    	// The level is sent as spinner position plus one: the first item is sent as 1 and the
	    	// third as 3, the reverse of the selection rule in GetServiceLevelsTask.
	    	jObj.put("defaultServiceLevel", mServiceSpinner.getSelectedItemPosition() + 1);

	    	String content = jObj.toString();

	    	response = HTTPUtils.doHTTPPutRequest("https://api.rides.example/resources/customers/" + Customer.getCustomerId(), content);
        }
    	else
        {
    		response = new MyHttpResponse(false, getResources().getString(R.string.pr_error_profile_change_general));
        }
    	return response;
    }


	/**
	 * Runs the profile update under its own progress dialog, separate from the shared
	 * myProgressDialog.
	 */
	private class DoEditProfileTask extends AsyncTask<Void, Void, MyHttpResponse>
	{
		MyProgressDialog dialogAsync = null;
		@Override
		protected void onPreExecute() {
			dialogAsync = new MyProgressDialog(CustomerProfile.this);
			dialogAsync.showTitle(getResources().getString(R.string.waitWhileProcessing));
			dialogAsync.showMessage(getResources().getString(R.string.pdg_edit_profile));
		}

		@Override
    	protected MyHttpResponse doInBackground(Void... params) {
			// Default kept when editProfileASync throws. The catches only log and file a report by
			// severity; IOException is logged without a report.
			MyHttpResponse success = new MyHttpResponse (false, getResources().getString(R.string.pr_error_profile_change_general));
			try {
				success = editProfileASync();
			} catch (InvalidKeyException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
			} catch (NoSuchAlgorithmException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
			} catch (NoSuchPaddingException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
			} catch (InvalidAlgorithmParameterException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
			} catch (IllegalBlockSizeException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
			} catch (BadPaddingException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
			} catch (IOException e) {
				Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
			} catch (JSONException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
			} catch (Exception e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask(): " + e.toString());
			}
			// On success the user name becomes the new e-mail, or the phone when the e-mail field
			// is empty. The details are then downloaded again, so the cached Customer matches the
			// server before the UI reads it.
			if (success.isSuccess())
			{
				Customer.setUserName(mEmailEdit.getText().toString().trim());
				if (Customer.getUserName().equals(""))
					Customer.setUserName(mPhoneEdit.getText().toString().trim());

				Customer.downloadCustomerDetailsFromServer();
			}
			return success;
    	}

		@Override
    	protected void onPostExecute(MyHttpResponse result) {
			if (result.isSuccess())
			{

				// A screen opened for a result, to edit or to validate, returns RESULT_OK and
				// closes; otherwise it stays and shows view mode.
				if (mResulting || mForValidation)
				{
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					switchToViewMode();
				}
				dialogAsync.dismiss();
			}
			else
			{
				dialogAsync.dismiss();

				// The reason is the server's text field when the content parses as JSON and has
				// one. Otherwise the general message stays; a plain-text body, for example, only
				// logs a line.
				String reason = getResources().getString(R.string.pr_error_profile_change_general);
				try
	        	{
			        JSONObject jO = new JSONObject(result.getContent());
			        if (jO.has("text"))
			        {
			        	reason = jO.getString("text");
			        }
	        	}
	        	catch (Exception e)
	        	{
	        		Logger.LOG("UbiC/CustomerProfile", "DoEditProfileTask: server response not in expected format");
	        	}

				showMessage(getResources().getString(R.string.error), getResources().getString(R.string.pr_error_profile_change) + " " + reason);
			}
    	}


	}

    /**
     * Runs the password change under its own progress dialog. editPasswordASync has already
     * rewritten the response content into a message the user can read.
     */
    private class DoEditPasswordTask extends AsyncTask<Void, Void, MyHttpResponse>
	{
		MyProgressDialog dialogAsync = null;
		@Override
		protected void onPreExecute() {
			dialogAsync = new MyProgressDialog(CustomerProfile.this);
			dialogAsync.showTitle(getResources().getString(R.string.waitWhileProcessing));
			dialogAsync.showMessage(getResources().getString(R.string.pdg_edit_password));
		}

    	@Override
    	protected MyHttpResponse doInBackground(Void... params) {
    		MyHttpResponse success = new MyHttpResponse(false, getResources().getString(R.string.pr_error_password_change));
			try {
				success = editPasswordASync();
			} catch (InvalidKeyException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
			} catch (NoSuchAlgorithmException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
			} catch (NoSuchPaddingException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
			} catch (InvalidAlgorithmParameterException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
			} catch (IllegalBlockSizeException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
			} catch (BadPaddingException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.WARNING);
				Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
			} catch (IOException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
			} catch (JSONException e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
			} catch (Exception e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/CustomerProfile", "DoEditPasswordTask(): " + e.toString());
			}
			return success;
    	}

    	@Override
    	protected void onPostExecute(MyHttpResponse result) {
    		// 201 means success: view mode, the new password stored in Customer, and a toast.
    		// switchToViewMode does not clear mNewPass, so reading it afterwards still gets the
    		// typed value. 403, also produced locally for an empty field, keeps password mode so
    		// the input can be corrected. Any other status leaves password mode and shows the
    		// message.
    		if (result.getStatusCode() == 201)
    		{
				switchToViewMode();
				Customer.setPassword(mNewPass.getText().toString().trim());
				dialogAsync.dismiss();
				Context context = getApplicationContext();
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, getResources().getString(R.string.pr_password_changed), duration);
				toast.show();
			}
			else if (result.getStatusCode() == 403)
			{
				dialogAsync.dismiss();
				showMessage(getResources().getString(R.string.error), result.getContent());
			}
			else
			{
				switchToViewMode();
				dialogAsync.dismiss();
				showMessage(getResources().getString(R.string.error), result.getContent());
			}
    	}

	}

    /**
     * Posts user name, old and new password to the change endpoint with the stored token. Both
     * fields must be non-empty after trimming; otherwise a 403 response with a data error is made
     * locally. A real response's content is replaced by the server's text field, or by the general
     * password error when the body is empty or has no text. A non-JSON body throws JSONException
     * to the caller.
     */
    private MyHttpResponse editPasswordASync() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, JSONException
    {
    	MyHttpResponse result;
    	if (!mCurrentPass.getText().toString().trim().equals("") && !mNewPass.getText().toString().trim().equals(""))
        {
	    	JSONObject jObj = new JSONObject();
	    	jObj.put("userName", Customer.getUserName());
	    	jObj.put("oldPassword", mCurrentPass.getText().toString().trim());
	    	jObj.put("newPassword", mNewPass.getText().toString().trim());

	    	String content = jObj.toString();

	    	result = HTTPUtils.doHTTPPostRequestWithToken("https://api.rides.example/resources/auth/changePassword/", content);

	    	if (result != null && !result.getContent().trim().equals(""))
	    	{
	    		JSONObject jsonData = new JSONObject(result.getContent());
	        	if (jsonData.has("text"))
	        	{
	        		result.setContent(jsonData.getString("text").trim());
	        	}
	    		else
	    		{
	    			result.setContent(getResources().getString(R.string.pr_error_password_change));
	    		}
	    	}
	    	else
	    	{
	    		result.setContent(getResources().getString(R.string.pr_error_password_change));
	    	}
        }
        else
        {
        	result = new MyHttpResponse(403, getResources().getString(R.string.pr_error_password_data));
        }
        return result;
    }

    /**
     * Starts linking. A missing or closed active session is replaced by a new one. An unopened
     * session is opened for publishing with the permissions from C and SUPPRESS_SSO login
     * behaviour, and its result arrives through onActivityResult. An already open session shows
     * the progress dialog and goes straight to saveFacebookUserDetails. Any exception is logged
     * and shows the Facebook error dialog.
     */
    private void initFacebookSDK()
	{
    	try
    	{
    		List<String> PERMISSIONS = Arrays.asList(C.FB_PERMISSIONS);
        	Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);

        	Session session = Session.getActiveSession();
            if (session == null || session.getState().isClosed())
            {
        		session = new Session.Builder(this).build();
        		Session.setActiveSession(session);
            }
            if(!session.isOpened())
            {
            	Session.OpenRequest request = new Session.OpenRequest(this);
            	request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        		request.setPermissions(PERMISSIONS);
        		session.openForPublish(request);
            	session.addCallback(callback);
            }
            else
            {
            	try
            	{
            		myProgressDialog = new MyProgressDialog(this);
            		myProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
            		myProgressDialog.showMessage(PlaceHolderString.getString(getResources(), R.string.pdg_facebook_link_format));
            	}
            	catch (Exception e)
            	{
            		Logger.LOG("UbiC/CustomerProfile", "initFacebookSDK(): " + e.toString());
            	}
            	saveFacebookUserDetails();
            }
    	}
    	catch (Exception e)
    	{
    		Logger.LOG("UbiC/CustomerProfile", "initFacebookSDK exception: " + e.toString());
    		showFacebookErrorDialog();
    	}
	}

	/**
	 * Reads the Facebook user's e-mail and starts DoLinkWithFacebookTask with it. It acts only
	 * when the active session is open; a missing or closed session is replaced with a new,
	 * unopened one and nothing more happens. The me-request callback dismisses the progress
	 * dialog, stores the access token and e-mail in OAuthUtils, and shows the error dialog when no
	 * user comes back or anything throws.
	 */
	private void saveFacebookUserDetails()
	{
		try
    	{
			Session currentSession = Session.getActiveSession();
            if (currentSession == null || currentSession.getState().isClosed())
            {
        		Session session = new Session.Builder(this).build();
        		Session.setActiveSession(session);
        		currentSession = session;
            }
            if (currentSession.isOpened()) {
            	Session.openActiveSession(this, true, new Session.StatusCallback() {
            		// callback when session changes state
            		@Override
            		public void call(final Session session, SessionState state, Exception exception) {
            			if (session.isOpened()) {
	            			Request.executeMeRequestAsync(session,new Request.GraphUserCallback() {
	            				@Override
	            				public void onCompleted(GraphUser user, Response response) {
		                    		try
		                			{
			        					if (myProgressDialog!=null)
			                				myProgressDialog.dismiss();
			                			if (user != null) 
			                			{
			                				String access_token = session.getAccessToken();
			                				String email = (String) user.getProperty("email");
			                				OAuthUtils.setFacebookAccessToken(access_token);
			                				// Storing the e-mail before the link task lets
			                				// refreshFacebook show it once the link succeeds, and
			                				// gives unlinkWithFacebookASync the value it sends
			                				// later.
			                				OAuthUtils.setFacebookEmail(email);
			                				AsyncTaskExecutor.execute(new DoLinkWithFacebookTask(), new String[] {email});
			                			} 
			                			else 
			                			{
			                				Logger.LOG("UbiC/CustomerProfile", "saveFacebookUserDetails ERROR - USER NULL");
			                				// Posted with runOnUiThread so the dialog is shown on
			                				// the main thread whichever thread runs this callback.
			                				runOnUiThread(new Runnable() {
				        					    @Override
				        					    public void run() {
				        					    	showFacebookErrorDialog();
				        					    }
				        					});
			                			}
		                			}
		                			catch (Exception e)
		                			{
		                				Logger.LOG("UbiC/CustomerProfile", "saveFacebookUserDetails exception: " + e.toString());
		                				runOnUiThread(new Runnable() {
			        					    @Override
			        					    public void run() {
			        					        showFacebookErrorDialog();
			        					    }
			        					});
		                			}
	            				}
              				});
            			}
            		}
            	});
            }
    	}
    	catch (Exception e)
    	{
    		Logger.LOG("UbiC/CustomerProfile", "saveFacebookUserDetails exception: " + e.toString());
    		showFacebookErrorDialog();
    	}
	}

	/**
	 * Unlinks under the shared progress dialog. A null response means the request threw and is
	 * shown as a connection error; 200 or 201 clears the linked flag and redraws.
	 */
	private class DoUnLinkWithFacebookTask extends AsyncTask<Void, Integer, MyHttpResponse>
	{
		@Override
		protected void onPreExecute() {
			try
        	{
        		myProgressDialog = new MyProgressDialog(CustomerProfile.this);
        		myProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
        		myProgressDialog.showMessage(PlaceHolderString.getString(getResources(), R.string.pdg_facebook_unlink_format));
        	}
        	catch (Exception e)
        	{
        		Logger.LOG("UbiC/CustomerProfile", "unlinkFacebookAccount(): " + e.toString());
        	}
		}

		@Override
		protected MyHttpResponse doInBackground(Void... afterRegistration) {
			MyHttpResponse response = null;
			try {
				response = unlinkWithFacebookASync();
			} catch (IOException e) {
				Logger.LOG("UbiC/CustomerProfile", "DoUnLinkWithFacebookTask(): " + e.toString());
			}
			catch (Exception e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/CustomerProfile", "DoUnLinkWithFacebookTask(): " + e.toString());
			}
			return response;
		}

		@Override
		protected void onPostExecute(MyHttpResponse response) {
			try
			{
				// Dismissal is wrapped because myProgressDialog is shared and may not be showing;
				// a failure is only logged, so the response is still handled.
				myProgressDialog.dismiss();
			}
        	catch (Exception e)
        	{
        		Logger.LOG("UbiC/CustomerProfile", "DoUnLinkWithFacebookTask(): " + e.toString());
        	}
			if (response == null)
			{
				showInternetErrorDialog();
			}
			else if (response.getStatusCode() == 200 || response.getStatusCode() == 201)
			{
				OAuthUtils.setFacebookLinked(false);
				// 0 is not 401, so refreshUI redraws the fields and Facebook area from the
				// customer data that unlinkWithFacebookASync downloaded.
				refreshUI(0);
			}
			else
			{
				// On a server error the account is still linked, so the linked flag stays set.
				OAuthUtils.setFacebookLinked(true);
				showubiCabsErrorDialog();
			}
		}
	}


	/**
	 * Links the e-mail passed as the only parameter. A null response means the request threw and
	 * is shown as a connection error; 200 or 201 sets the linked flag and redraws.
	 */
	private class DoLinkWithFacebookTask extends AsyncTask<String, Integer, MyHttpResponse>
	{
		@Override
		protected MyHttpResponse doInBackground(String... email) {
			MyHttpResponse response = null;
			try {
				response = linkWithFacebookASync(email[0]);
			} catch (IOException e) {
				Logger.LOG("UbiC/CustomerProfile", "DoLinkWithFacebookTask(): " + e.toString());
			}
			catch (Exception e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/CustomerProfile", "DoLinkWithFacebookTask(): " + e.toString());
			}
			return response;
		}

		@Override
		protected void onPostExecute(MyHttpResponse response) {
			try
			{
				myProgressDialog.dismiss();
	    	}
	    	catch (Exception e)
	    	{
	    		Logger.LOG("UbiC/CustomerProfile", "DoLinkWithFacebookTask(): " + e.toString());
	    	}
			if (response == null)
			{
				showInternetErrorDialog();
			}
			else if (response.getStatusCode() == 200 || response.getStatusCode() == 201)
			{
				OAuthUtils.setFacebookLinked(true);
				refreshUI(0);
			}
			else
			{
				// Any other status clears the flag. 403 shows the e-mail dialog, which also closes
				// the Facebook session; other codes show the general server error.
				OAuthUtils.setFacebookLinked(false);
				if (response.getStatusCode() == 403)
					showubiCabsEmailErrorDialog();
				else
					showubiCabsErrorDialog();
			}
		}
	}

	/**
	 * The edit button is visible only in view mode. Back from edit or password mode therefore
	 * returns to view mode and drops the input, and only a second back leaves the screen.
	 */
	@Override
	public void onBackPressed()
	{
		if (mEdit.getVisibility() != View.VISIBLE)
		{
			switchToViewMode();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Fetches the service levels and fills the spinner. A null response, a status other than 200,
	 * a missing serviceLevel key, an empty array, or a parse error before the first entry all
	 * leave no entries read, and three default levels with ids 1 to 3 are added instead.
	 */
	private class GetServiceLevelsTask extends AsyncTask<Void, Void, MyHttpResponse>
	{
		@Override
		protected MyHttpResponse doInBackground(Void... params) {

			MyHttpResponse response = null;
			try
			{
				response = HTTPUtils.doHTTPGetRequest("https://api.rides.example/resources/serviceLevels/");
			}
			catch (IOException e) {
				Logger.LOG("UbiC/CustomerProfile", "GetServiceLevelsTask(): " + e.toString());
			}
			catch (Exception e) {
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/CustomerProfile", "GetServiceLevelsTask(): " + e.toString());
			}

			return response;
		}

		@Override
		protected void onPostExecute(final MyHttpResponse result)
		{
			boolean retrievedServices = false;

			if (result != null && result.getStatusCode() == 200)
			{
				try
				{
					JSONObject content = new JSONObject(result.getContent());
					if (content.has("serviceLevel"))
					{
						// On Android's org.json, getString turns an array value into its JSON
						// text, so this parses both an array and a string holding one.
						String serviceLevelsStr = content.getString("serviceLevel");
						JSONArray serviceLevels = new JSONArray(serviceLevelsStr);

						for (int k = 0; k < serviceLevels.length(); k ++)
						{
							JSONObject serviceLevel = serviceLevels.getJSONObject(k);
							// A level without an id defaults to 1. Its display name comes from
							// ServiceLevelData by id rather than from the server, and a missing
							// description becomes empty.
							int serviceLevelId = 1;
							if (serviceLevel.has("id"))
								serviceLevelId = serviceLevel.getInt("id");
							String serviceLevelName = ServiceLevelData.getServiceLevelNameFromId(serviceLevelId, getBaseContext());
							String serviceLevelDescription = "";
							if (serviceLevel.has("description"))
							{
								serviceLevelDescription = serviceLevel.getString("description");
							}
							mServiceLevelsInfo.add(new String[] {Integer.toString(serviceLevelId), serviceLevelName, serviceLevelDescription});
							// Set for each added entry, so a JSONException on a later entry keeps
							// the levels already read and skips the defaults.
							retrievedServices = true;
						}
					}
				}
				catch (JSONException e)
				{
					new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
					Logger.LOG("UbiC/CustomerProfile", "GetServiceLevelsTask(): " + e.toString());
				}
			}

			if (!retrievedServices)
			{
				// Fallback names come from string resources, in id order, so position p still maps
				// to id p+1.
				mServiceLevelsInfo.add(new String[] {"1", getString(R.string.pr_standard), ""});
				mServiceLevelsInfo.add(new String[] {"2", getString(R.string.pr_premium), ""});
				mServiceLevelsInfo.add(new String[] {"3", getString(R.string.pr_executive), ""});
			}

			try
			{
				// The spinner shows only the names, element 1 of each entry, in list order.
				String[] data = new String[mServiceLevelsInfo.size()];
				for (int i = 0; i < data.length; i++)
					data[i] = mServiceLevelsInfo.get(i)[1];

				SimpleSpinnerAdapter adapter = SimpleSpinnerAdapter.createSimpleSpinnerAdapter(CustomerProfile.this, data);
		        mServiceSpinner.setAdapter(adapter);
		        // The cached id maps to position id minus one, the reverse of editProfileASync: id
		        // 3 selects position 2. An id outside 1 to the item count leaves the spinner's
		        // default selection.
		        if (Customer.getServiceLevelId()-1 > -1 && Customer.getServiceLevelId()-1 < data.length)
		        {
		        	mServiceSpinner.setSelection(Customer.getServiceLevelId()-1);
		        }
			}
			catch (Exception e)
			{
				new SystemReport(CustomerProfile.this, e, "CustomerProfile", SystemReport.SEVERE);
				Logger.LOG("UbiC/CustomerProfile", "GetServiceLevelsTask(): " + e.toString());
			}
		}
	}
}
