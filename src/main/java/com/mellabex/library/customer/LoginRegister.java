/*
 * Runs one screen that switches between login, registration and lost-password panes by showing and
 * hiding view groups through updateVisibility. Email login, registration, profile edits and
 * password reminders each run on an AsyncTask whose background step calls a REST endpoint and
 * whose onPostExecute shows a message or finishes with RESULT_OK. A successful registration stores
 * the new credentials and starts DoLoginTask with afterRegistration true. The Facebook path goes
 * from initFacebookSDK through onActivityResult to saveFacebookUserDetails, which either shows a
 * details dialog or starts DoLoginWithFacebookTask. All tasks share the single myProgressDialog
 * field, and the Facebook names and phone travel through fields rather than task parameters.
 */
package com.mellabex.library.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.data.C;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.receivers.C2DMReceiver;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the user to log in or register
 */
public class LoginRegister extends UbiActivity {

	/**
	 * Request code checked in onActivityResult: a result with this code opens CustomerSummary and
	 * finishes, and any other code is handled as the return from the Facebook login screen.
	 */
	private final int THANK_YOU_SCREEN = 0;
	
	/**
	 * Pane containers and their sub-layouts; every caller of updateVisibility in this class shows
	 * exactly one of the login, register or lost-password panes.
	 */
	private LinearLayout lnrTabs;
	private LinearLayout lnrLogin;
	private LinearLayout lnrRegister;
	private LinearLayout lnrLostPassword;
	private LinearLayout mLogin1LL;
	private LinearLayout mLogin2LL;
	private LinearLayout mPasswordEmailLL;
	private LinearLayout mPasswordPhoneLL;
	
	private UbiButton btnLoginTab;
	private UbiButton btnRegisterTab;
	
	private UbiActionButton btnLogin;
	private UbiActionButton btnRegister;
	/**
	 * loginASync reads these on the background thread, both to store the customer's credentials
	 * and to log the customer in.
	 */
	public UbiEditText edtEmailLogin;
	public UbiEditText edtPasswordLogin;
	
	private UbiEditText edtEmail;
	private UbiEditText edtFirstName;
	private UbiEditText edtLastName;
	private UbiEditText edtMobile;
	private UbiEditText edtPassword;
	private UbiEditText edtRefCode;
	
	private UbiStandardButton mLostPasswordBtn;
	
	/**
	 * Lost-password inputs; the request handler joins the country code and phone before it looks
	 * at the email.
	 */
	private UbiEditText mPasswordCountryCode;
	private UbiEditText mPasswordPhone;
	private UbiEditText mPasswordEmail;
	
	private UbiActionButton mPasswordRequestBtn;
	
	/**
	 * True while the lost-password pane is shown; onBackPressed and the home button then return to
	 * the login tab instead of closing the screen.
	 */
	private boolean mLostPassword;
	/**
	 * Set when the intent only contains the key, whatever its value; if both keys are present,
	 * initUI picks the login tab.
	 */
	private boolean mForceLoginTab;
	private boolean mForceRegisterTab;
	private boolean mSigningIn;// Whether to open the customer summary after logging in
	
	/**
	 * Registration credentials saved by registerASync; DoRegisterTask stores them and loginASync
	 * uses them for the follow-up login.
	 */
	private String mUsername;
	private String mPassword;
	/**
	 * Joined phone number, or else email, entered for recovery; requestPasswordASync checks it for
	 * '@' to choose email or SMS wording, and ResetPassword receives it as the "username" extra.
	 */
	private String mPasswordRecoveryUsername;

	/**
	 * true when registering with Facebook, false when logging in with Facebook
	 */
	private boolean mConnect; 
	
	/**
	 * Shared by all tasks: each onPreExecute replaces it, and onPostExecute or showMessage
	 * dismisses it inside a try, so it may be null or already closed when dismissed.
	 */
	private MyProgressDialog myProgressDialog;
	
	// Facebook Connect 
	private String mFirstName = "";
	/**
	 * Filled from the Graph user and possibly edited in the confirm dialog, then sent by
	 * loginWithFacebookASync or editProfileASync; mPhone is set only by that dialog and stays
	 * empty on the direct Facebook login path.
	 */
	private String mLastName = "";
	private String mPhone = "";

	/**
	 * Set once registration succeeds; DoLoginTask then skips making its own progress dialog, so
	 * the registration dialog stays up until the login task dismisses it.
	 */
	private boolean mNewRegistration = false;
	
	// Validation result vars
	private final int VALIDATION_REG_OK = 0;
	/**
	 * Codes returned by checkValidation and mapped to error messages in registerButtonClickAction.
	 */
	private final int VALIDATION_REG_ERR_MAIL = 1;
	private final int VALIDATION_REG_ERR_PHONE = 2;
	private final int VALIDATION_REG_ERR_PW = 3;
	private final int VALIDATION_REG_ERR_EMPTY_FIELD = 4;
	
    private boolean mIsMenuEnabled = true;

	// Facebook callback
	private Session.StatusCallback callback = new Session.StatusCallback() {
		// Added to the session after openForPublish; its body is empty, so the login result is
		// handled through onActivityResult and saveFacebookUserDetails.
		@Override
		public void call(Session session, SessionState state, Exception exception) {

		}
	};

	/**
	 * Intent extra keys read in onCreate; SIGN_IN is read as a boolean, while the two tab keys
	 * count only by being present.
	 */
	public static final String SIGN_IN = "sign_in";
	public static final String LOGIN_TAB = "login_tab";
	public static final String REGISTER_TAB = "register_tab";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  // Disable window animations
		getWindow().setWindowAnimations(0);
		
		setContentView(R.layout.cu_login_register);

		// Comes from the "menu_hide_back_show" extra; when true, the home button simply finishes
		// the screen.
		boolean isBackButtonShown = false;

		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey(SIGN_IN)) {
				mSigningIn = b.getBoolean(SIGN_IN);
			}
			if (b.containsKey(LOGIN_TAB)) {
				mForceLoginTab = true;
			}
			if (b.containsKey(REGISTER_TAB)) {
				mForceRegisterTab = true;
			}
			
			if (b.containsKey("menu_hide_back_show")) {
                isBackButtonShown = b.getBoolean("menu_hide_back_show");
            }
			
            // The "menu_on" extra selects the profile row through MenuListView and enables the
            // drawer button on the action bar.
            if (getIntent().getBooleanExtra("menu_on", false)) {
                MenuListView.selectProfileRow(this);
                super.enableMenuDrawerButtonOnActionBar();
            }
		}
		
		// initUI reads mForceLoginTab and mForceRegisterTab to choose the first tab, so the extras
		// must be parsed before this call.
		initUI();
		
		if (isBackButtonShown) {
		    mIsMenuEnabled = false;
		} else {
		    mIsMenuEnabled = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing a showing dialog before destruction keeps its window from leaking; after
		// nulling, any later task callback that calls dismiss hits its own caught exception.
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
		myProgressDialog = null;
		super.onDestroy();
	}
	
    @Override
    protected void onResume() {
		super.onResume();
		
		UbiAnalytics.getInstance().trackScreen("Login Register");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any request code other than THANK_YOU_SCREEN is taken as the Facebook login returning;
        // on RESULT_OK a progress dialog is shown while the user is fetched.
        if (requestCode == THANK_YOU_SCREEN) {
			Intent zeptoCustomView = new Intent(this, CustomerSummary.class);
			startActivity(zeptoCustomView);
			setResult(RESULT_OK);
			finish();
        } else {
			if (resultCode == RESULT_OK) {
			    try {
					myProgressDialog = new MyProgressDialog(this);
					myProgressDialog.showTitle(getResources().getString(R.string.waitWhileLoading));
					myProgressDialog.showMessage(getResources().getString(R.string.pdg_facebook));
			    } catch (Exception e) {
					Logger.LOG("UbiC/LoginRegister", "onActivityResult(): " + e.toString());
			    }
			}
			// The result must reach the active session before saveFacebookUserDetails, which does
			// anything only when the session is already open; saveFacebookUserDetails runs
			// whatever the result code.
			if (Session.getActiveSession() != null) {
			    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
			saveFacebookUserDetails();
        }
    }
    
    @Override
    public void onBackPressed() {
        // From the lost-password pane, back returns to the login tab and restores the menu button
        // rather than leaving.
        if (mLostPassword) {
	        mLostPassword = false;
	        displayLoginTab();
	        // Show the menu button
	        enableMenuDrawerButtonOnActionBar();
	        showActionBarMenuButton();
		} else {
		    // Leaving any other pane tells the caller the user cancelled.
		    setResult(RESULT_CANCELED);
		    finish();
		    super.onBackPressed();
		}
    }

	//Initialize the UI
	private void initUI(){
	    //Facebook Connect (login)
		LinearLayout facebookLogin = (LinearLayout)this.findViewById(R.id.facebookLogin);
		// Both Facebook entries are hidden when the app configuration disables Facebook Connect;
		// the clicked entry sets mConnect, which later chooses the confirm dialog or a direct
		// login and the wording of the email error.
		if (!ApplicationConfiguration.getInstance().getFunctionality().isFacebookConnectEnabled()) {
			facebookLogin.setVisibility(View.GONE);
		} else {
			facebookLogin.setVisibility(View.VISIBLE);
		}
		facebookLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    // false means log in with Facebook: saveFacebookUserDetails starts
			    // DoLoginWithFacebookTask directly.
			    mConnect = false;
				initFacebookSDK();
			}
		});
		
		//Facebook Connect (register)
		LinearLayout facebookRegister = (LinearLayout)this.findViewById(R.id.facebookRegister);
		if (!ApplicationConfiguration.getInstance().getFunctionality().isFacebookConnectEnabled()) {
			facebookRegister.setVisibility(View.GONE);
		} else {
			facebookRegister.setVisibility(View.VISIBLE);
		}
		facebookRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    // true means register with Facebook: saveFacebookUserDetails first shows the
			    // details confirm dialog.
			    mConnect = true;
				initFacebookSDK();
			}
		});
		
		//Register OR Text
		UbiTextView orR = (UbiTextView)findViewById(R.id.registerOR);
		// The OR separators are shown by default and hidden together with the Facebook entries.
		orR.setVisibility(View.VISIBLE);
		//Login OR Text
		UbiTextView orL = (UbiTextView)findViewById(R.id.loginOR);
		orL.setVisibility(View.VISIBLE);
		if (!ApplicationConfiguration.getInstance().getFunctionality().isFacebookConnectEnabled()) {
			orR.setVisibility(View.GONE);
			orL.setVisibility(View.GONE);
		}
		
		
		btnLoginTab = (UbiButton)findViewById(R.id.btnLoginTab);
		btnRegisterTab = (UbiButton)findViewById(R.id.btnRegisterTab);
		
		lnrTabs = (LinearLayout)findViewById(R.id.lnrTabs);
		lnrLogin = (LinearLayout)findViewById(R.id.lnrLoginLayout);
		lnrRegister = (LinearLayout)findViewById(R.id.lnrRegister);
		lnrLostPassword = (LinearLayout)findViewById(R.id.lnrLostPassword);
		UbiTextView lnrLostPassword_Screen_Desc_TV = (UbiTextView)findViewById(R.id.lnrLostPasswordRetrievePassScreenDescTV);
		lnrLostPassword_Screen_Desc_TV.setText(PlaceHolderString.getString
		(
			getResources(),
			R.string.retreivePasswordScreenDescription_format
		));
		
		btnLogin = (UbiActionButton)findViewById(R.id.btnLogin);
		edtEmailLogin = (UbiEditText)findViewById(R.id.edtEmailLogin);
		edtPasswordLogin = (UbiEditText)findViewById(R.id.edtPasswordLogin);
		
		btnRegister = (UbiActionButton)findViewById(R.id.btnCreateAccount);
		edtEmail = (UbiEditText)findViewById(R.id.edtEmail);
		edtFirstName = (UbiEditText)findViewById(R.id.edtFirstName);
		edtLastName = (UbiEditText)findViewById(R.id.edtLastName);
		edtMobile = (UbiEditText)findViewById(R.id.edtMobile);
		edtPassword = (UbiEditText)findViewById(R.id.edtPassword);
		edtRefCode = (UbiEditText)findViewById(R.id.edtRefCode);
		
		mLostPasswordBtn = (UbiStandardButton) findViewById(R.id.btnLostPassword);
		mPasswordRequestBtn = (UbiActionButton)findViewById(R.id.btnLostPasswordRequest);
		
		mLogin1LL = (LinearLayout) findViewById(R.id.LinearLayoutLogin1);
		mLogin2LL = (LinearLayout) findViewById(R.id.LinearLayoutLogin2);
		
		mPasswordPhoneLL = (LinearLayout) findViewById(R.id.LinearLayoutPasswordReminderPhone);
		mPasswordEmailLL = (LinearLayout) findViewById(R.id.LinearLayoutPasswordReminderEmail);
		mPasswordCountryCode = (UbiEditText) findViewById(R.id.passwordCountryCode);
		mPasswordPhone = (UbiEditText) findViewById(R.id.passwordPhone);
		mPasswordEmail = (UbiEditText) findViewById(R.id.passwordEmail);

		// Forced tabs from the intent take priority; otherwise an empty stored username opens
		// registration and any stored username opens login.
		if(mForceLoginTab){
			displayLoginTab();
		}
		else if (mForceRegisterTab){
			displayRegistrationTab();
		}
		else {
			//Display correct tab
			if(Customer.getUserName().equals("")){
				displayRegistrationTab();
			}
			else{
				displayLoginTab();
			}
		}
		
		
		btnLoginTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				displayLoginTab();
			}});
		btnRegisterTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				displayRegistrationTab();
			}});
		
		mLostPasswordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entering the lost-password pane hides the menu buttons; onBackPressed restores
				// them when leaving it.
				mLostPassword = true;
				
				// Hide the action bar menu button
				hideActionBarMenuButton();
				// Hide the menu button
				disableMenuDrawerButtonOnActionBar();
				
				// Show only the lost password fields
				updateVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
				
				// Pre-populate email and/or phone number fields if available
				if(!Customer.getEmail().equals("")){
					mPasswordEmail.setText(Customer.getEmail());
				}
				if(!Customer.getPhoneNumberCountryCode().equals("")){
					mPasswordCountryCode.setText(Customer.getPhoneNumberCountryCode());
				}
				if(!Customer.getPhoneNumber().equals("")){
					mPasswordPhone.setText(Customer.getPhoneNumber());
				}
			}
		});
		
		mPasswordRequestBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If phone number is entered, use that with the API call
				mPasswordRecoveryUsername = "";
				// Phone takes priority: country code "+1" and phone "5550100" give "+15550100";
				// the email is used only when both phone fields are blank.
				mPasswordRecoveryUsername = mPasswordCountryCode.getText().toString().trim() + mPasswordPhone.getText().toString().trim();
				
				// If phone number not entered, see if email has
				if(mPasswordRecoveryUsername.trim().equals("")){
					mPasswordRecoveryUsername = mPasswordEmail.getText().toString().trim();
				}
				
				// If phone number/email fields are blank...
				if(mPasswordRecoveryUsername.trim().equals("")){
					// ... Let the user know that they need to fill out one of those fields
					showMessage(
						getString(R.string.login_error_missing_info), 
						PlaceHolderString.getString(getResources(), R.string.login_error_missing_info_message_format)
					);
				}
				
				// The request starts only when an identifier was found; DoRequestPasswordTask
				// reads mPasswordRecoveryUsername in the background rather than taking a
				// parameter.
				if(!mPasswordRecoveryUsername.equals("")){
					AsyncTaskExecutor.execute(new DoRequestPasswordTask(), new Void[0]);
				}
			}
		});
	}
	
	//Display Login Tab
	private void displayLoginTab(){
		try{		
			// Shows the tabs and the login pane, and hides the register and lost-password panes.
			updateVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
			
			btnLoginTab.setBackgroundResource(R.drawable.login_btn_tab);
			btnLoginTab.setTextColor(Color.BLACK);
			btnRegisterTab.setBackgroundColor(Color.TRANSPARENT);
			btnRegisterTab.setTextColor(Color.BLACK);
			
			// Fields are cleared first, then refilled from the stored customer only when a
			// password is saved, so a username without a password is not prefilled.
			edtEmailLogin.setText("");
			edtPasswordLogin.setText("");
			
			// Updates email/username and password fields in login tab with data if
			// this data is stored in the app.
			if (!Customer.getPassword().equals("")) {
				edtEmailLogin.setText(Customer.getUserName());
				edtPasswordLogin.setText(Customer.getPassword());
			}
			// Handling phone number get , and setup
			try {
				TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// The device line number is offered as the username only when nothing was filled
				// from storage; any failure reading it is reported as a warning and leaves the
				// field empty.
				if (edtEmailLogin.getText().toString().equalsIgnoreCase("")) {
					edtEmailLogin.setText(tMgr.getLine1Number());
				}
			} catch (Exception e) {
				new SystemReport(this, e, "LoginRegister", SystemReport.WARNING);
			}
			
			
			//Click Login Button Event
			btnLogin.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	loginButtonClickAction();
	            }
	        });
			
			//Click Action on the keyboard event
			edtPasswordLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only action id 6 triggers login; returning false leaves the event
					// unconsumed. Setting listeners here again on each tab switch replaces the
					// earlier ones.
					if(actionId == 6){
						loginButtonClickAction();
					}
					return false;
				}
			});
			
		} catch (Exception e) {
			new SystemReport(this, e, "LoginRegister", SystemReport.SEVERE);
			showMessage(getString(R.string.error), getString(R.string.login_error_unable_to_display));
		}
	}
	
	/**
	 * @param username : email or phone number
	 * 
	 * @return array of title/message to show to the user
	 * 
	 */
	private String[] requestPasswordASync(String username) {
		// Element 0 is the dialog title and element 1 the message; DoRequestPasswordTask treats
		// any title other than the error string as success.
		String [] message = new String[] {
			getString(R.string.error), 
			"Unknown Error"
		};
		
		try {
			// The username is URL-encoded so that '@' and '+' in an email or phone number keep
			// their meaning in the query string.
			MyHttpResponse result = HTTPUtils.doHTTPGetRequest(
				"https://api.rides.example/resources/auth/sendPasswordReminder/" + 
				"?username=" + URLEncoder.encode(username, "UTF-8") + 
				"&resetCode=true"
			);


			// If status code is 200, success
			Logger.LOG("status code for request password", "is " + result.getStatusCode());
			if (result.getStatusCode() == 200) {
				
				// A '@' picks the email wording, otherwise SMS; this checks the field, which holds
				// the same value as the parameter when called from DoRequestPasswordTask.
				if(mPasswordRecoveryUsername.contains("@")){
					message[0] = getString(R.string.retreivePasswordScreenMessageTitle);
					message[1] =
						getString(R.string.retreivePasswordScreenMessage1) + 
						" " + getString(R.string.email) + " " +
						PlaceHolderString.getString(
							getResources(), R.string.retreivePasswordScreenMessage2_format
						);
					
				}else{
					message[0] = getString(R.string.retreivePasswordScreenMessageTitle);
					message[1] =
						getString(R.string.retreivePasswordScreenMessage1) + 
						" " + getString(R.string.sms) + " " +
						PlaceHolderString.getString(
							getResources(), R.string.retreivePasswordScreenMessage2_format
						);
				}
			}
			// If not 200, fail
			else {
				// If 404, return 'text' field content
				if (result.getStatusCode() == 404) {
					// Check and see if there is return content from the REST service
					String content = result.getContent();
					String contentShow = "";

					// A 404 body is parsed as JSON and its "text" shown; an empty body or a
					// missing "text" gives an empty message under the error title, and malformed
					// JSON falls to the generic catch.
					if (content != null && !content.equals("")) {
						JSONObject json = new JSONObject(content);
						if (json.has("text")) {
							contentShow = json.getString("text");
						}
					}
					
					message[0] = getString(R.string.error);
					message[1] = contentShow;
				}
				// If some other non-200 status code, kick up generic error message
				else {
					message[0] = getString(R.string.error);
					message[1] = getString(R.string.retreivePasswordError);
				}
			}
		} catch (UnknownHostException e) {
			// Host lookup and socket failures map to the no-connection message; any other
			// exception is reported and gives the generic reminder error.
			message[0] = getString(R.string.error);
			message[1] = getString(R.string.err_no_connection);
		} catch (SocketException e) {
			message[0] = getString(R.string.error);
			message[1] = getString(R.string.err_no_connection);
		} catch (Exception e) {
			new SystemReport(this, e, "LoginRegister", SystemReport.SEVERE);
			message[0] = getString(R.string.error);
			message[1] = getString(R.string.retreivePasswordError);
		}
		
		return message;
	}
	
	/**
	 * This method is called when we have failed to login to Facebook due to reasons
	 * that are related to Facebook's services, and not to our own server
	 * 
	 */
	private void showFacebookErrorDialog() {
	    showMessage(
            getResources().getString(R.string.lr_facebook_error_title),
            getResources().getString(R.string.lr_facebook_error_message));
	}

	/**
	 * This method is called when we cannot register the user with the server after
	 * a successful Facebook login
	 *  
	 */
	private void showubiCabsErrorDialog() {
		showMessage(
            getResources().getString(R.string.lr_oauthserver_error_title),
            getResources().getString(R.string.lr_oauthserver_error_message));
	}
	
	/**
     * This method is called when we cannot register the user with the server after
     * a successful Facebook login, but only because the email being used
     * already exists.
     *  
     */
    private void showubiCabsEmailErrorDialog() {
    	// mConnect selects between two message formats for the case where the Facebook email
    	// already has an account.
    	if (mConnect) {
    		showMessage(
	            getResources().getString(R.string.lr_oauthserver_error_email_login_title),
	            PlaceHolderString.getString(getResources(), R.string.lr_oauthserver_error_email_login_message_format));
    	} else {
    		showMessage(
        			getResources().getString(R.string.lr_oauthserver_error_email_title),
        			PlaceHolderString.getString(getResources(), R.string.lr_oauthserver_error_email_message_format));
    	}
    }
    
    private void showInternetErrorDialog() {
    	showMessage(
	            getResources().getString(R.string.err_no_connection_title),
	            getResources().getString(R.string.err_no_connection));
    }

	/**
	 * Show the dialog that allows the user to check/correct his details.
	 */
	private void showOAuthDetailsConfirmDialog(boolean loggedIn) {
	    // Dismissal errors are ignored because the dialog may be null or already dismissed by
	    // saveFacebookUserDetails.
	    try {
	        myProgressDialog.dismiss();
	    } catch (Exception e) {}

		try {
			Dialog dialog = new Dialog(this);
			dialog.setTitle(getResources().getString(R.string.lr_oauth_details_title));
			dialog.setContentView(R.layout.oauth_registration_confirm);
			// Dynamic colours
			ScrollView contentBack = ((ScrollView)dialog.findViewById(R.id.mainSV));
			contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor(getResources()));

			// get the phone number 
			UbiEditText phone = (UbiEditText)dialog.findViewById(R.id.phone);
			// The phone is prefilled from the device line number; a failure is reported and leaves
			// the field empty.
			try {
				TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				phone.setText(tMgr.getLine1Number());
			} catch (Exception e) {
				new SystemReport(this, e, "LoginRegister", SystemReport.WARNING);
				Logger.LOG("UbiC/LoginRegister", "showOAuthDetailsConfirmDialog()" + e.toString());
			}
	
			final UbiEditText first = (UbiEditText)dialog.findViewById(R.id.firstName);
			first.setText(mFirstName);
			final UbiEditText last = (UbiEditText)dialog.findViewById(R.id.lastName);
			last.setText(mLastName);
	
			UbiActionButton yes = (UbiActionButton)dialog.findViewById(R.id.yes);
			yes.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					
					// The edited values overwrite the fields that the background request reads, so
					// they must be set before the task starts.
					mFirstName = first.getText().toString().trim();
					mLastName = last.getText().toString().trim();
					mPhone = phone.getText().toString().trim();
					// loggedIn false comes from the Facebook register path and sends the details
					// to the login endpoint; true comes after a 201 from that endpoint and amends
					// the new profile instead.
					if (!loggedIn) {
						AsyncTaskExecutor.execute(new DoLoginWithFacebookTask(), new Void[0]);
					} else {
						AsyncTaskExecutor.execute(new DoAmendUserProfileTask(), new Void[0]);
					}
				}
			});
			
			try {
				dialog.show();
			} catch (Exception e) {
				Logger.LOG("UbiC/LoginRegister", "showOAuthDetailsConfirmDialog(): " + e.toString());
			}
		} catch (Exception e) {
			Logger.LOG("UbiC/LoginRegister", "showOAuthDetailsConfirmDialog(): " + e.toString());
		}
	}
	
	/**
	 * @return Server response if call made, or throws exception
	 */
	private MyHttpResponse editProfileASync() throws
				InvalidKeyException, 
				NoSuchAlgorithmException, 
				NoSuchPaddingException, 
				InvalidAlgorithmParameterException, 
				IllegalBlockSizeException, 
				BadPaddingException, 
				IOException, 
				JSONException 
	{
		// Only a logged-in customer with a username gets a PUT; otherwise a failed response
		// carrying the general profile error is built locally, with no network call.
		MyHttpResponse result;
		
		// If the user is already logged in and has a username
		if(
				!Customer.getUserName().equals("") &&
				Customer.isLoggedIn()
		) {
			// The body pairs the stored customer id and username with the names and phone from the
			// confirm dialog.
			JSONObject jObj = new JSONObject();
			jObj.put("customerId", Customer.getCustomerId());
			jObj.put("email", Customer.getUserName());
			jObj.put("firstName", mFirstName);
			jObj.put("lastName", mLastName);
			jObj.put("phoneNumber", mPhone);
			
			// Convert JSON object to String
			String content = jObj.toString();
			
			// Perform service call
			result = HTTPUtils.doHTTPPutRequest(
						"https://api.rides.example/resources/customers/" + Customer.getCustomerId(), 
						content);
			Logger.LOG("UbiC/LoginRegister", "editProfileASync: " + result.getStatusCode() + " " + result.getContent());
		}
		else {
			result = new MyHttpResponse(
					false, 
					getResources().getString(R.string.pr_error_profile_change_general));
		}
		
		return result;
	}
	
	/**
	 * Logs in with the Facebook details held in mFirstName, mLastName and mPhone
	 * 
	 * @return Server response if call made, or throws exception
	 */
	private MyHttpResponse loginWithFacebookASync() throws Exception {
		JSONObject jObj = new JSONObject();
		jObj.put("firstName", mFirstName);
		jObj.put("lastName", mLastName);
		jObj.put("phoneNumber", mPhone);
		
		// The body carries only the names and phone; DoLoginWithFacebookTask reads the status as
		// 200 for an existing account, 201 for a new one, and any other status as an error.
		MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout(
		"https://api.rides.example/resources/userauth/login", 
		jObj.toString());
		
		return result;
	}
	
	/**
	 * Logs user in, gets details from server
	 * 
	 * @param afterRegistration if true the user has just performed registration and will not have their username and password
	 * saved away and will need valid data checking
	 * @return empty string if successful otherwise is the error string
	 */
	private String loginASync(boolean afterRegistration) {
		try {
			// After registration, DoRegisterTask has already stored the credentials, so only the
			// verification flag is reset; otherwise the trimmed login fields are stored before the
			// request.
			if(afterRegistration){
				// At this stage the user will not have been verified, so set false
				Customer.setPhoneNumberVerified(false);
			} else {
				Customer.setUserName(edtEmailLogin.getText().toString().trim());
				Customer.setPassword(edtPasswordLogin.getText().toString().trim());
			}
			// A plain login clears both social-login flags before validating.
			OAuthUtils.setFacebookLoggedIn(false);
			OAuthUtils.setGoogleLoggedIn(false);
			
			//Doing HTTP Request
			MyHttpResponse result = 
					HTTPUtils.doHTTPGetRequest("https://api.rides.example/resources/auth/validateUserToken/", null);
			
			Logger.LOG("result for login","status is "+result.getStatusCode()+" and content is "+result.getContent());
			
			// Success needs status 200 and a non-empty body; any other response returns the
			// invalid username/password message.
			if(result.getStatusCode() == 200 && 
				result.getContent() != null && !result.getContent().equals("")){
				//Checking for success login
				JSONObject jsonData = new JSONObject(result.getContent());
				
				// Get the customer id from the server's JSON and log the customer in
		        if (!Customer.getCustomerIdFromMellaBexJSON(jsonData).equals("")) {
		        	// The customer id is the part of "text" before the first ';', so "1234;abc"
		        	// gives "1234"; a "text" with no ';' makes substring throw, which the last
		        	// catch reports as the generic login error.
		        	String custId = jsonData.getString("text").trim().substring(
		        		0, jsonData.getString("text").trim().indexOf(";")
		        	);
			        // After registration, mUsername and mPassword are used because the login
			        // fields were not filled.
			        if (afterRegistration) {
			            Customer.login(mUsername, mPassword, custId);
			        } else {
			        	Customer.login(
		        			edtEmailLogin.getText().toString().trim(), 
		        			edtPasswordLogin.getText().toString().trim(), 
		        			custId);
			        }
		            Logger.LOG("result",custId);
		            // We need to send the registrationId to the server
		            if (!CommonUtils.getNotificationRegistrationId().equals("") &&
		                !CommonUtils.isServerNotifiedOfRegistrationId()) {
		            	// The notification registration id is sent only when one exists and the
		            	// server has not yet been told about it.
		            	AsyncTaskExecutor.execute(new C2DMReceiver.SendRegIdToServerTask(LoginRegister.this), new Void[0]);
		            }
		        }
				
				// An empty string means success; it is returned for any 200 with a body, whether
				// or not a customer id was found.
				return "";
				
			} else{
				return getString(R.string.invalidUsernamePassword);
			}
				
		} catch (UnknownHostException e) {
			// UnknownHostException is itself an IOException, so both give the no-connection
			// message.
			return getString(R.string.err_no_connection);
		} catch (IOException e) {
			return getString(R.string.err_no_connection);
		} catch (Exception e) {
			new SystemReport(this, e, "LoginRegister", SystemReport.SEVERE);
			return getString(R.string.login_error_message);
		}
	}
	
	
	//Register Tab Display
	private void displayRegistrationTab(){
		try{
			// Shows the tabs and the register pane, and hides login and lost password.
			updateVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
			
	
			btnRegisterTab.setBackgroundResource(R.drawable.login_btn_tab);
			btnRegisterTab.setTextColor(Color.BLACK);
			btnLoginTab.setBackgroundColor(Color.TRANSPARENT);
			btnLoginTab.setTextColor(Color.BLACK);
			
			edtEmail.setText("");
			edtFirstName.setText("");
			edtLastName.setText("");
			edtPassword.setText("");
			edtMobile.setText("");
			try {
				// Mobile is prefilled from the device line number; failure is reported as a
				// warning and leaves it blank.
				TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        edtMobile.setText(tMgr.getLine1Number());
			} catch (Exception e) {
				new SystemReport(this, e, "LoginRegister", SystemReport.WARNING);
			}
			
			//Action on Password
			edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Any editor action on the password field, not only a specific one, starts
					// registration.
					registerButtonClickAction();
					return false;
				}
			});
			
			//Click Register Button
			btnRegister.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					registerButtonClickAction();
				}
			});
		}catch (Exception e) {
			new SystemReport(this, e, "LoginRegister", SystemReport.SEVERE);
			showMessage(getString(R.string.error), getString(R.string.login_error_unable_to_display));
		}
	}
	
	private int registerASync() throws Exception{
		// Trimmed credentials are kept so that DoRegisterTask can store them and the follow-up
		// login can use them.
		mUsername = edtEmail.getText().toString().trim();
        mPassword = edtPassword.getText().toString().trim();
		// Get details from view
		JSONObject jObj = new JSONObject();
		jObj.put("email", edtEmail.getText().toString().trim());
		jObj.put("firstName", edtFirstName.getText().toString().trim());
		jObj.put("lastName", edtLastName.getText().toString().trim());
		jObj.put("phoneNumber", edtMobile.getText().toString().trim());
		jObj.put("password", edtPassword.getText().toString().trim());
		
		//Doing HTTP Request
		Logger.LOG("URL", "https://api.rides.example/resources/customers/");
		// Only the status code is returned; DoRegisterTask treats 201 as success and 403 as a
		// duplicate.
		MyHttpResponse result = HTTPUtils.doHTTPPostRequestLongTimeout("https://api.rides.example/resources/customers/", jObj.toString());
		
		return result.getStatusCode();
	}
	
	private int checkValidation() {
		// Checks run in order: any empty field wins, then phone format, then email, so a form with
		// a blank password and a bad email reports the empty-field error.
		if (edtEmail.getText() == null || edtEmail.getText().toString().trim().equals("")) {
			return VALIDATION_REG_ERR_EMPTY_FIELD;
		}
		else if (edtFirstName.getText() == null || edtFirstName.getText().toString().trim().equals("")) {
			return VALIDATION_REG_ERR_EMPTY_FIELD;
		}
		else if (edtLastName.getText() == null || edtLastName.getText().toString().trim().equals("")) {
			return VALIDATION_REG_ERR_EMPTY_FIELD;
		}
		else if (edtMobile.getText() == null || edtMobile.getText().toString().trim().equals("")) {
			return VALIDATION_REG_ERR_EMPTY_FIELD;
		}
		else if (edtPassword.getText() == null || edtPassword.getText().toString().trim().equals("")) {
			return VALIDATION_REG_ERR_EMPTY_FIELD;
		}
		
		if (!Customer.checkPhoneNumber(edtMobile.getText().toString().trim())) {
			return VALIDATION_REG_ERR_PHONE;
		}
		
		if (!Customer.checkEmail(edtEmail.getText().toString().trim())) {
			return VALIDATION_REG_ERR_MAIL;
		}
		
		return VALIDATION_REG_OK;
	}
	
	
	private void showMessage(String title, String message){
		showMessage(title, message, false);
	}

	// Boolean representing whether to go to the 'Reset Password' screen if
	// showing a 'Request Password' result message
	private void showMessage(String title, String message, final boolean goToResetScreen){
	    // Every message first closes the shared progress dialog, so a task's result dialog never
	    // appears under a spinner.
	    try {
		    myProgressDialog.dismiss();
		} catch (Exception e) {}
		try{
			DialogUtils.showMessageDialog(this, title, message, new DialogResponseHandlerInterface() {
				@Override
				public void onConfirmationSelection(Object entereddata) {
					// When set, confirming opens ResetPassword with the recovery username and
					// closes this screen; cancelling does nothing.
					if(goToResetScreen){
						Intent startEnterPasswordScreen = new Intent(LoginRegister.this, ResetPassword.class);
						startEnterPasswordScreen.putExtra("username", mPasswordRecoveryUsername);
						startActivity(startEnterPasswordScreen);
						finish();
					}
				}
				 
				@Override
				public void onCancellationSelection() {
									
				}
			});
		}catch(Exception e){
			Logger.LOG("UbiC/LoginRegister", "showMessage(): " + e.toString());
		}
	}
	
	/**
	 * 
	 * @param lnrTabsVisibility			- View.VISIBLE/View.GONE
	 * @param lnrRegisterVisibility		- View.VISIBLE/View.GONE
	 * @param lnrLoginVisibility		- View.VISIBLE/View.GONE
	 * @param lnrLostPasswordVisibility - View.VISIBLE/View.GONE
	 */
	private void updateVisibility(int lnrTabsVisibility, int lnrRegisterVisibility, int lnrLoginVisibility, int lnrLostPasswordVisibility) {
		// Besides the containers, each child view is toggled individually in three groups, one
		// group per pane.
		lnrTabs.setVisibility(lnrTabsVisibility);
		
		// Hide/Show register fields
		final View [] regElements = new View [] {
			lnrRegister, 
			edtMobile, 
			edtEmail, 
			edtFirstName, 
			edtLastName, 
			edtPassword, 
			edtRefCode
		};
		
		UIUtils.setVisibility(lnrRegisterVisibility, regElements);
		
		// Hide/Show login fields
		final View [] loginElements = new View [] {
				lnrLogin, 
				edtEmailLogin, 
				edtPasswordLogin, 
				btnLogin,
				mLostPasswordBtn,
				mLogin1LL, 
				mLogin2LL
		};
		
		UIUtils.setVisibility(lnrLoginVisibility, loginElements);
		
		// Hide/Show 'Lost Password' fields
		final View [] lostPasswordElements = new View [] {
			lnrLostPassword,
			mPasswordRequestBtn, 
			mPasswordPhoneLL, 
			mPasswordEmailLL, 
			mPasswordCountryCode, 
			mPasswordPhone, 
			mPasswordEmail
		};
		
		UIUtils.setVisibility(lnrLostPasswordVisibility, lostPasswordElements);
	}
	
	/**
	 * Initialize Facebook SDK
	 */
	private void initFacebookSDK() {
		try{
		    List<String> PERMISSIONS = Arrays.asList(C.FB_PERMISSIONS);
		    Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
		    Session session = Session.getActiveSession();
		    // A missing or closed session is replaced by a new one that becomes the active
		    // session.
		    if (session == null || session.getState().isClosed()) {
		        session = new Session.Builder(this).build();
		        Session.setActiveSession(session);
		    }
		    // An unopened session starts a login with single sign-on suppressed, asking for
		    // publish permissions from C.FB_PERMISSIONS, and its result arrives through
		    // onActivityResult; an open session goes straight to saveFacebookUserDetails.
		    if (!session.isOpened()) {
		        Session.OpenRequest request = new Session.OpenRequest(this);
		        request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		        request.setPermissions(PERMISSIONS);
		        session.openForPublish(request);
		        //callback
		        session.addCallback(callback);
		    } else {
		    	saveFacebookUserDetails();
		    }
		} catch (Exception e) {
			Logger.LOG("UbiC/LoginRegister", "initFacebookSDK exception: " + e.toString());
			showFacebookErrorDialog();
		}
	}
	
	/**
	 * Save Facebook user's details and log in with them
	 */
	private void saveFacebookUserDetails() {
		try {
		    Session session = Session.getActiveSession();
		    if (session == null || session.getState().isClosed()) {
		        session = new Session.Builder(this).build();
		        Session.setActiveSession(session);
		    }
		    // Nothing happens unless the session is already open, so a session just built above
		    // makes this return silently.
		    if (session.isOpened()) {
		        // The callback requests the Graph "me" user; each branch posts its UI work with
		        // runOnUiThread.
		        Session.openActiveSession(this, true, new Session.StatusCallback() {
		            @Override
		            public void call(Session session, SessionState state, Exception exception) {
		                if (session.isOpened()) {
		                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
		                        @Override
		                        public void onCompleted(GraphUser user, Response response) {
		                        		try {
		                        			if (myProgressDialog != null && myProgressDialog.isShowing()) {
		                        				myProgressDialog.dismiss();
		                        			}
			                                if (user!= null) {
					                        		// The token and email are stored for later calls;
					                        		// firstName + "" turns a missing name into the text
					                        		// "null".
					                        		String access_token = session.getAccessToken();
			                                    String firstName = user.getFirstName();
			                                    String lastName = user.getLastName();
			                                    String email = (String)user.getProperty("email");
				                                OAuthUtils.setFacebookLoggedIn(true);
				                                OAuthUtils.setFacebookAccessToken(access_token);
				                                // The Facebook email becomes the stored username
				                                // that DoLoginWithFacebookTask later passes to
				                                // Customer.login.
				                                Customer.setUserName(email);
				                                if (mConnect) {
					                                Customer.setFirstName(firstName + "");
					                                Customer.setLastName(lastName + "");
				                                }
				                                mFirstName = firstName + "";
				                                mLastName = lastName + "";
				                                // Registering shows the confirm dialog first;
				                                // logging in starts DoLoginWithFacebookTask at once
				                                // with the names and the current mPhone.
				                                if (mConnect) {
				                                	runOnUiThread(
				                                		new Runnable() {
															@Override
															public void run() {
																showOAuthDetailsConfirmDialog(false);
															}
														}
				                                	); 
				                                } else {
				                                	runOnUiThread(
			                                			new Runnable() {
												        		@Override
												        		public void run() {
											                        AsyncTaskExecutor.execute(new DoLoginWithFacebookTask(), new Void[0]);
												        		}
												        	}
					                               	);
				                                }
			                                } else {
			                                	// A null user, like any exception here, ends in the
			                                	// Facebook error dialog.
			                                	Logger.LOG("UbiC/LoginRegister", "saveFacebookUserDetails ERROR - USER NULL");
			                                	runOnUiThread(
		                                			new Runnable() {
														@Override
														public void run() {
							                                showFacebookErrorDialog();
														}
													}
		                                		);
			                                }
		                            } catch (Exception e) {
		                            	Logger.LOG("UbiC/LoginRegister", "saveFacebookUserDetails exception: " + e.toString());
		                            	runOnUiThread(
		                        			new Runnable() {
												@Override
												public void run() {
						                            showFacebookErrorDialog();
												}
											}
		                        		);
		                            }
		                        }
		                    });
		                }
		            }
		        });
		    }
		} catch (Exception e) {
			Logger.LOG("UbiC/LoginRegister", "saveFacebookUserDetails exception: " + e.toString());
			showFacebookErrorDialog();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
	        	// Only do the back operation on the menu if the menu back button
	        	// is supposed to be shown
	        	if (!mIsMenuEnabled) {
	        		finish();
	        		return true;
	        	} else {
					if(mLostPassword){
						CommonUtils.hideKeyboard(this, mLostPasswordBtn.getWindowToken());
					    onBackPressed();
					    return true;
					}
	        	}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void loginButtonClickAction(){
		CommonUtils.hideKeyboard(this, btnLogin.getWindowToken());
		// The email is checked before the password, so only the first missing field is reported.
		if(edtEmailLogin.getText().toString().trim().equals("") ){
			showMessage(getResources().getString(R.string.error), getString(R.string.enterEmail));
		}
		else if(edtPasswordLogin.getText().toString().trim().equals("")){
			showMessage(getResources().getString(R.string.error), getString(R.string.enterPassword));
		}
		else{
			// False - not after registration, so do normal login
			new DoLoginTask().execute(false);
		}
	}
	
	private void registerButtonClickAction(){
		try {
			CommonUtils.hideKeyboard(this, btnRegister.getWindowToken());
			Integer validationResult = checkValidation(); 
			
			// Each validation code maps to one error message; only VALIDATION_REG_OK starts
			// DoRegisterTask.
			if( validationResult == VALIDATION_REG_ERR_EMPTY_FIELD ) {
				showMessage(getString(R.string.error), getString(R.string.errAllFieldsReq));
			}
			else if( validationResult == VALIDATION_REG_ERR_MAIL ) {
				showMessage(getString(R.string.error), getString(R.string.errInvalidEmail));
			}
			else if( validationResult == VALIDATION_REG_ERR_PHONE ) {
				showMessage(getString(R.string.error), getString(R.string.errInvalidPhone));
			}
			else if( validationResult == VALIDATION_REG_ERR_PW ) {
				showMessage(getString(R.string.error), getString(R.string.errPassNotMatch));
			}
			else if( validationResult == VALIDATION_REG_OK ) {
				// Attempt to register data against server
				// Using the REST Webservices
				new DoRegisterTask().execute(new Void[0]);
			}
			
		} catch (Exception e){
			new SystemReport(this, e, "LoginRegister", SystemReport.SEVERE);
			showMessage(getString(R.string.information),getString(R.string.login_error_sending_data_to_server));
		}
	}
	
	// =========================================== ASYNC TASKS ===========================================
	
	private class DoAmendUserProfileTask extends AsyncTask<Void, Integer, MyHttpResponse>{
        protected void onPreExecute(){
        	try{
				myProgressDialog = new MyProgressDialog(LoginRegister.this);
				myProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
				myProgressDialog.showMessage(getResources().getString(R.string.pdg_edit_profile));
			}catch(Exception e){
				Logger.LOG("UbiC/LoginRegister", " DoAmendUserProfileTask(): " + e.toString());
			}
		}
		   
        protected MyHttpResponse doInBackground(Void... arg) {
        	try {
        		// Any exception becomes a locally built failed response carrying the general
        		// profile error.
        		return editProfileASync();
        	} catch (IOException e) {
        		Logger.LOG("UbiC/LoginRegister", "DoAmendUserProfileTask(): " + e.toString());
        	} catch (Exception e) {
        		new SystemReport(LoginRegister.this, e, "LoginRegister", SystemReport.SEVERE);
        		Logger.LOG("UbiC/LoginRegister", "DoAmendUserProfileTask(): " + e.toString());
        	}
			// Something went wrong, return the error
        	return new MyHttpResponse(false, getResources().getString(R.string.pr_error_profile_change_general));
		}

		protected void onPostExecute(MyHttpResponse response) {
			try{
				myProgressDialog.dismiss();
			}catch(Exception e){
				Logger.LOG("UbiC/LoginRegister", "DoAmendUserProfileTask(): " + e.toString());
			}
			// Only a 2xx status counts as success; null or anything else shows the general error
			// and keeps the screen open.
			if (response == null || response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
				showMessage(getString(R.string.error), getString(R.string.pr_error_profile_change_general));
				return;
			}
			// On success, mSigningIn opens the customer summary before the screen finishes with
			// RESULT_OK.
			if (mSigningIn) {	
		        Intent startNewRequestOptions = new Intent(LoginRegister.this, CustomerSummary.class);
		        startActivity(startNewRequestOptions);
			}
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private class DoLoginTask extends AsyncTask<Boolean, Integer, String> {
		   protected void onPreExecute(){
		    try{
			// Skipped after a registration because the registration task's dialog is still
			// showing; onPostExecute then dismisses that one.
			if(!mNewRegistration){
    		  myProgressDialog = new MyProgressDialog(LoginRegister.this);
    		  myProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
    		  myProgressDialog.showMessage(getResources().getString(R.string.pdg_login));
			}
		    }catch(Exception e){
		    	Logger.LOG("ERROR", e.toString());
		    }
		   }

		   protected String doInBackground(Boolean... afterRegistration) {
			String message = "";
			try{
				// afterRegistration[0] chooses where loginASync takes the credentials from;
				// customer details are downloaded on this background thread only after a
				// successful login.
				message = loginASync(afterRegistration[0]);
				
				if(message.equals("")){
					Customer.downloadCustomerDetailsFromServer();
				}
				
			}catch (Exception e) {
				new SystemReport(LoginRegister.this, e, "LoginRegister", SystemReport.SEVERE);
				Logger.LOG("ERROR", e.toString());
				message = getString(R.string.login_error_message);
			}
		  	return message;
		   }

		   protected void onPostExecute(String message) {
			   try{
				myProgressDialog.dismiss();
			   }catch(Exception e){
					Logger.LOG("ERROR", e.toString());
			   }
			   try{
				// A non-empty message is an error; the no-connection text, matched by string
				// content, gets its own title.
				if(!message.equals("")){
					if(message.equals(getResources().getString(R.string.err_no_connection))){
			    		showMessage(getResources().getString(R.string.err_no_connection_title), message);
					}else{
						showMessage(getString(R.string.error), message);
					}
				} else{
			        // With mSigningIn, CustomerSummary opens with the menu turned on; only the
			        // other path records a login event in analytics.
			        if (mSigningIn) {
				        Intent startNewRequestOptions = new Intent(LoginRegister.this, CustomerSummary.class);
				        startNewRequestOptions.putExtra("menu_on", true);
				        startActivity(startNewRequestOptions);
				        
						setResult(RESULT_OK);
						finish();
			        } else {
						setResult(RESULT_OK);
						UbiAnalytics.getInstance().trackUserLogin();
						finish();
			        }
				}
			   }catch(Exception e){
					Logger.LOG("ERROR", e.toString());
			   }
		   }
	}

	private class DoLoginWithFacebookTask extends AsyncTask<Void, Integer, MyHttpResponse>{
        protected void onPreExecute(){
        	try{
				myProgressDialog = new MyProgressDialog(LoginRegister.this);
				myProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
				myProgressDialog.showMessage(getResources().getString(R.string.pdg_login));
			}catch(Exception e){
				Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask1(): " + e.toString());
			}
		}
		   
        protected MyHttpResponse doInBackground(Void... arg) {
        	// Exceptions leave the response null, which onPostExecute shows as a connection error.
        	MyHttpResponse response = null;
        	
			try {
				response = loginWithFacebookASync();
			} catch (IOException e) {
				Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask(): " + e.toString());
			} catch (Exception e) {
				new SystemReport(LoginRegister.this, e, "LoginRegister", SystemReport.SEVERE);
				Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask2(): " + e.toString());
			}
        	
        	return response;
        }

		protected void onPostExecute(MyHttpResponse response) {
			try{
				myProgressDialog.dismiss();
			}catch(Exception e){
				Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask3(): " + e.toString());
			}
			
			if (response == null) {
				// Failed to communicate with the server
				showInternetErrorDialog();
			} else if (response.getStatusCode() == 200) {
				// Logged in successfully
				OAuthUtils.setFacebookLoggedIn(true);
            	OAuthUtils.setGoogleLoggedIn(false);
				try {
					//Checking for success login
					JSONObject jsonData = new JSONObject(response.getContent());
					String custId = Customer.getCustomerIdFromMellaBexJSON(jsonData);
					// NOT a new registration - they have logged in using
					// their Facebook details
					Customer.login(Customer.getUserName(), "", custId);
			    	// The details download runs in its own task and is not awaited; the screen
			    	// finishes right after.
			    	AsyncTaskExecutor.execute(new DownloadCustomerDetailsTask(), new Void[0]);
				} catch (Exception e) {
					new SystemReport(LoginRegister.this, e, "LoginRegister", SystemReport.SEVERE);
					Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask(): " + e.toString());
				}
		        if (mSigningIn) {	
			        Intent startNewRequestOptions = new Intent(LoginRegister.this, CustomerSummary.class);
			        startNewRequestOptions.putExtra("menu_on", true);
			        startActivity(startNewRequestOptions);
		        }
				setResult(RESULT_OK);
				finish();
			} else if (response.getStatusCode() == 201) {
				OAuthUtils.setFacebookLoggedIn(true);
            	OAuthUtils.setGoogleLoggedIn(false);
				try {
					JSONObject jsonData = new JSONObject(response.getContent());
					String custId = Customer.getCustomerIdFromMellaBexJSON(jsonData);	
					Customer.login(Customer.getUserName(), "", custId);
			    	AsyncTaskExecutor.execute(new DownloadCustomerDetailsTask(), new Void[0]);
				} catch (Exception e) {
					new SystemReport(LoginRegister.this, e, "LoginRegister", SystemReport.SEVERE);
					Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask(): " + e.toString());
				}
		        //This is a new registration, so confirm details with the user
		    	if (mConnect) {
		    		setResult(RESULT_OK);
		    		finish();
		    	} else {
		    		showOAuthDetailsConfirmDialog(true);
		    	}
			} else {
				OAuthUtils.setFacebookLoggedIn(false);
            	OAuthUtils.setGoogleLoggedIn(false);
				// Both social flags are cleared first; a 403 whose body mentions an existing user
				// gets the email-in-use dialog, and every other status gets the general server
				// error.
				if (response.getStatusCode() == 403 && response.getContent().contains("A user already exists")) {
					showubiCabsEmailErrorDialog();
				} else {
					// Something went wrong
					showubiCabsErrorDialog();
				}
			}
		}
	}

	private class DoRegisterTask extends AsyncTask<Void, Integer, Integer> {
		   protected void onPreExecute(){
			try{
				myProgressDialog = new MyProgressDialog(LoginRegister.this);
				myProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
				myProgressDialog.showMessage(getResources().getString(R.string.pdg_register));
			}catch(Exception e){
				Logger.LOG("ERROR", e.toString());
			}
		}
		   
		   protected Integer doInBackground(Void...arg0 ){
			// IOException maps to 500 and any other exception to 404; onPostExecute shows 500 as
			// no connection, so a real server 500 gives that message too.
			Integer returnCode = 0;
			try {
			  returnCode = registerASync();
			} catch (IOException e) {
				Logger.LOG("ERROR", e.toString());
				returnCode = 500;
			} catch (Exception e){
				new SystemReport(LoginRegister.this, e, "LoginRegister", SystemReport.SEVERE);
				Logger.LOG("ERROR", e.toString());
				returnCode = 404;
			}
		   return returnCode;
		   }
		   
		   protected void onPostExecute(Integer code) {
			   try{
				   // 201 stores the credentials and sets mNewRegistration so the chained
				   // DoLoginTask reuses this task's progress dialog.
				   if(code == 201){
					   // Successfully registered user
					   // Now that we know they have registered, immediately log them in
					   mNewRegistration = true;
					   // Save in the data from the registration page
					   Customer.setUserName(mUsername);
					   Customer.setPassword(mPassword);
					   // True - This IS a new registration, so log them in
					   AsyncTaskExecutor.execute(new DoLoginTask(), new Boolean[] {true});
					   UbiAnalytics.getInstance().trackUserRegistration();
				   }
				   else if(code == 403){
					   showMessage(
						   getString(R.string.error),
						   PlaceHolderString.getString(
						      getResources(), 
						      R.string.errRagistrationDuplicate_format
						   )
					   );
				   } else if (code == 500) {
					   // 500 is also the code used when registerASync threw an IOException.
					   showMessage(
                           getString(R.string.err_no_connection_title),
                           getString(R.string.err_no_connection));
				   }
				   else{
					   showMessage(getString(R.string.error), getString(R.string.errRagistrationFail));
				   }
			    }catch(Exception e){
			    	Logger.LOG("ERROR", e.toString());
			    }
		   }
	}
	
	private class DownloadCustomerDetailsTask extends AsyncTask<Void, Integer, Integer>{
		/**
		 * Runs with no progress dialog and no onPostExecute, so its status code, or 404 on
		 * exception, is dropped.
		 */
		protected Integer doInBackground( Void... arg0 ) {
			Integer statusCode;
			try {
				statusCode = Customer.downloadCustomerDetailsFromServer();
			} catch (Exception e) {
				new SystemReport(LoginRegister.this, e, "LoginRegister", SystemReport.WARNING);
				Logger.LOG("UbiC/LoginRegister", "DownloadCustomerDetailsTask: " + e.toString());
				statusCode = 404;
			}
		
	  		return statusCode;
		}
	}
	
	private class DoRequestPasswordTask extends AsyncTask < Void, Integer, String[] > {
		protected void onPreExecute() {
		    myProgressDialog = new MyProgressDialog(LoginRegister.this);
			myProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
			myProgressDialog.showMessage(getResources().getString(R.string.pdg_request_password));
		}
		
		protected String [] doInBackground( Void... arg0 ) {
			// The initial empty pair is always replaced, either by requestPasswordASync or by the
			// error pair in the catch.
			String [] message = new String [] {"", ""};
			try {
				message = requestPasswordASync(mPasswordRecoveryUsername);
			} catch ( Exception e ) {
				new SystemReport(LoginRegister.this, e, "LoginRegister", SystemReport.SEVERE);
				Logger.LOG("ERROR", e.toString());
				
				message = new String [] {
			      getString(R.string.error), 
			      getString(R.string.retreivePasswordError)
			    };
			}
			return message;
		}
		
		protected void onPostExecute(String [] message) {
		    try{
				myProgressDialog.dismiss();
			}catch(Exception e){
				Logger.LOG("ERROR", e.toString());
			}
			try {
				// Go to reset password screen on success
				boolean goToResetScreen = false;
				// Success is read from the title: any title other than the error string, which
				// only a 200 produces, leads to ResetPassword after confirmation.
				if (!message[0].equals(getString(R.string.error))) {
					goToResetScreen = true;
				}
				showMessage(message[0], message[1], goToResetScreen);
			} catch (Exception e) {
				Logger.LOG("ERROR", e.toString());
			}
		}
	}
}
