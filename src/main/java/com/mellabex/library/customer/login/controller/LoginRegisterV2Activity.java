/*
 * Entry screen that offers email login, registration or Facebook login. Login and registration are
 * delegated to LoginActivity and RegisterActivity through startActivityForResult, and a RESULT_OK
 * from either one closes this screen with RESULT_OK as well. Facebook login runs as a chain of
 * callbacks: call() receives the opened session, a Graph "me" request fills in names and email,
 * FacebookLoginNetworkCommand logs in on the server, and DownloadCustomerDetailsNetworkCommand
 * fetches the profile, retrying while no phone number is stored. When a phone is still missing, a
 * dialog collects names and phone and sends them either as a Facebook login or as a profile
 * amendment; the names, phone, connect flag and retry counter are shared across these callbacks.
 */
package com.mellabex.library.customer.login.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.others.FacebookLogin;
import com.mellabex.library.customer.login.view.LoginRegisterV2View;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.Customer;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.AmendUserProfileNetworkCommand;
import com.mellabex.library.networkutils.commands.DownloadCustomerDetailsNetworkCommand;
import com.mellabex.library.networkutils.commands.FacebookLoginNetworkCommand;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRegisterV2Activity extends UbiActivity implements View.OnClickListener, Session.StatusCallback
{
	/**
	 * Request codes that let onActivityResult tell child-screen results apart from Facebook
	 * session results, which arrive with any other code.
	 */
	private final static int LOGIN_CODE = 100;
	private final static int REGISTER_CODE = 200;
	private LoginRegisterV2View mView = null;
	
	public static final String SIGN_IN = "sign_in";
	
	/**
	 * Limit on detail-download retries. With the check "> MAX_TIMES" and the counter starting at
	 * 0, the responses at counts 0, 1, 2 and 3 each trigger a retry, so five downloads run before
	 * the details dialog appears.
	 */
	private final static int MAX_TIMES = 3;
	
	//Facebook service
	private boolean mIsFacebookLoginAndNotConnect = true;
	/**
	 * Names and phone are shared by the Graph callback, the details dialog and the network
	 * commands. mPhone stays empty until the dialog's Yes button sets it.
	 */
	private String mPhone = "";
	private String mFirstName = "";
	private String mLastName = "";
	private boolean mSigningIn = false;
	/**
	 * Only ever increased in the code shown, so retries are counted across the whole lifetime of
	 * this activity.
	 */
	private int mNoOfRetriesForCustomerDetails = 0;
	
	//====================================================
	// Facebook service
	//----------------------------------------------------
	private Request.GraphUserCallback mGraphUserCallBack = new Request.GraphUserCallback() {

	    @Override
	    public void onCompleted(GraphUser user, Response response) {
	        // A null user means the Graph request failed, and only the Facebook error dialog is
	        // shown.
	        if (user != null) {

	        	mFirstName = user.getFirstName();
	            mLastName = user.getLastName();
	            String email = (String) user.getProperty("email");
	            // The Facebook email becomes the username; the later Customer.login calls read it
	            // back through Customer.getUserName().
	            Customer.setUserName(email);
	            
	            Customer.setFirstName(mFirstName);
	            Customer.setLastName(mLastName);
	            
	            // The flag is false only after the server rejected an earlier Facebook login and
	            // the session was reopened. The user then confirms names and enters a phone before
	            // the login command is sent again. On the first pass the command is sent at once,
	            // with mPhone still empty.
	            if (mIsFacebookLoginAndNotConnect == false){
	            	
	            	Customer.setFirstName(mFirstName + "");
	    			Customer.setLastName(mLastName + "");
	            	
	            	showOAuthDetailsConfirmDialog(false);
	            }else{
	            	new FacebookLoginNetworkCommand().execute(LoginRegisterV2Activity.this, mFacebookLoginCommandResponseHandler, mFirstName, mLastName, mPhone);
	            }
	        }
	        else
	        	FacebookLogin.showFacebookErrorDialog(LoginRegisterV2Activity.this);
	    }
	};
	
	/**
	 * Handles the result of AmendUserProfileNetworkCommand. Code 1 reloads the customer details
	 * with the retrying handler, so the phone check runs again. Any other code hides the progress,
	 * clears both OAuth flags and logs the customer out.
	 */
	private NetworkCommandResponseInterface mAmendUserProfileCommandResponseHandler =  new NetworkCommandResponseInterface() {
		
		@Override
		public void onNetworkCommandCompletedExecution(int resultCode,
				Object... result) {
			
			if (resultCode == 1){
				new DownloadCustomerDetailsNetworkCommand().execute(LoginRegisterV2Activity.this, mCustomerDetailsResponseHandler);
			}else{
				
				//Remove the facebook token that has been set for oauth login & cancel connection
				//----------------------------------
				mView.hideFacebookProgress();
				OAuthUtils.setFacebookLoggedIn(false);
				OAuthUtils.setGoogleLoggedIn(false);
				Customer.logout();
				//----------------------------------
				Toast toast = Toast.makeText(LoginRegisterV2Activity.this, getString(R.string.pr_error_profile_change_general), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	};
	
	/**
	 * Handles the result of FacebookLoginNetworkCommand; result[0] is a MyHttpResponse whose
	 * content is the customer JSON. Code 1 logs in and downloads details through the retrying
	 * handler. Code 2 logs in, downloads details without a callback, then closes or asks for
	 * details. Any other code reopens the Facebook session in confirm mode.
	 */
	private NetworkCommandResponseInterface mFacebookLoginCommandResponseHandler =  new NetworkCommandResponseInterface() {
		@Override
		public void onNetworkCommandCompletedExecution(int resultCode, Object... result) {
	
			// result[0] is cast before the result code is checked, so every code is expected to
			// supply a MyHttpResponse.
			MyHttpResponse response = (MyHttpResponse) result[0];
			
			if (resultCode == 1) 
			{
				try {
					JSONObject jsonCustomerProfile = new JSONObject(response.getContent());
					// The customer id taken from the JSON is used as the auth key, and login
					// stores it with an empty password.
					String authKey = Customer.getCustomerIdFromMellaBexJSON(jsonCustomerProfile);
					
					OAuthUtils.setFacebookLoggedIn(true);
					OAuthUtils.setGoogleLoggedIn(false);
					Customer.login(Customer.getUserName(),"",authKey);
					new DownloadCustomerDetailsNetworkCommand().execute(LoginRegisterV2Activity.this, mCustomerDetailsResponseHandler);
				} catch (JSONException e) {
					new SystemReport(LoginRegisterV2Activity.this, e, "LoginRegister", SystemReport.SEVERE);
		        	Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask(): " + e.toString());
		        	// In this branch the OAuth flags are set only after parsing succeeds, so a
		        	// parse failure leaves them unchanged and only hides the progress.
		        	mView.hideFacebookProgress();
		        	FacebookLogin.showFacebookErrorDialog(LoginRegisterV2Activity.this);
			    }
			}else if (resultCode == 2){
				
       			// The login flags are set before parsing; they are cleared again if reading the
       			// response fails.
       			OAuthUtils.setFacebookLoggedIn(true);
       			OAuthUtils.setGoogleLoggedIn(false);
            	
				try {
					JSONObject jsonCustomerProfile = new JSONObject(response.getContent());
	            	String authKey = Customer.getCustomerIdFromMellaBexJSON(jsonCustomerProfile);
	            	Customer.login(Customer.getUserName(),"",authKey);
	            	// A null handler means nothing is called back, so the decision below runs
	            	// without waiting for the details.
	            	new DownloadCustomerDetailsNetworkCommand().execute(LoginRegisterV2Activity.this, null);
	            	
				} catch (Exception e) {
					new SystemReport(LoginRegisterV2Activity.this, e, "LoginRegister", SystemReport.SEVERE);
					Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask(): " + e.toString());
					mView.hideFacebookProgress();
					OAuthUtils.setFacebookLoggedIn(false);
					OAuthUtils.setGoogleLoggedIn(false);
					Customer.logout();
					FacebookLogin.showFacebookErrorDialog(LoginRegisterV2Activity.this);
					return;
				}
				
				// A false flag means the dialog has already collected details, so the screen
				// closes. A true flag opens the dialog with loggedIn=true, so its Yes button sends
				// an AmendUserProfile request.
				if (mIsFacebookLoginAndNotConnect == false){
					setResult(Activity.RESULT_OK);
					finish();
				}else
					showOAuthDetailsConfirmDialog(true);
				
			}else{
				
				// Clearing the flag sends the next Graph callback to the details dialog instead of
				// straight back to the server.
				mIsFacebookLoginAndNotConnect = false;
				
				Session.openActiveSession(LoginRegisterV2Activity.this, true, Arrays.asList("email"), LoginRegisterV2Activity.this);
			}
		}
	};
	
	private NetworkCommandResponseInterface mCustomerDetailsResponseHandler =  new NetworkCommandResponseInterface() 
	{
		
		@Override
		public void onNetworkCommandCompletedExecution(int resultCode, Object... result) 
		{
			// A non-empty phone number is taken as the sign that the customer profile is complete.
			final String phone = Customer.getPhoneNumber();
			if ( (phone != null) && (!phone.equals("")) )
			{
	        	if(mSigningIn == true)
				{
					Intent intent = new Intent(LoginRegisterV2Activity.this, CustomerSummary.class);
					intent.putExtra("menu_on", true);
					startActivity(intent);
				}
    	   
				setResult(Activity.RESULT_OK);
				finish();
			}
			else
			{
				if (mNoOfRetriesForCustomerDetails > MAX_TIMES)
				{
					showOAuthDetailsConfirmDialog(true);
				}
				else
				{
					mNoOfRetriesForCustomerDetails++;
					
					//Try to download again
					new DownloadCustomerDetailsNetworkCommand().execute(LoginRegisterV2Activity.this, mCustomerDetailsResponseHandler);
				}
			}
		}
	};

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		
		setContentView(R.layout.cu_login_register_v2);
		
		setActionBarTitle(getString(R.string.my_account));
		enableMenuDrawerButtonOnActionBar();
		
		Bundle params = getIntent().getExtras();
		if (params != null)
		{
			if (params.containsKey(LoginRegisterV2Activity.SIGN_IN))
				mSigningIn = params.getBoolean(SIGN_IN);
			
			// menu_hide_back_show is checked after menu_on, so when both are set its title and its
			// hidden drawer button win.
			if (getIntent().getBooleanExtra("menu_on", false))
			{
				//Update menu
				MenuListView.selectProfileRow(this);
				super.enableMenuDrawerButtonOnActionBar();
			}
			
			if (getIntent().getBooleanExtra("menu_hide_back_show", false))
			{
				//Show login title without the menu drawer button
				setActionBarTitle(getString(R.string.login));
				super.disableMenuDrawerButtonOnActionBar();
			}
		}
		
		mView = new LoginRegisterV2View(this);
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		UbiAnalytics.getInstance().trackScreen("Login Register");
	}
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		
		if (id == R.id.lr_login_b)
		{
			showLogin();
		}
		else if (id == R.id.lr_new_customer_b)
		{
			showRegister();
		}
		else if (id == R.id.lr_facebook_register_ll)
		{
			// The progress is hidden again on session errors, on a non-OK session result, on a
			// cancelled dialog and on failed server steps.
			mView.showFacebookProgress();
			
			// Asks only for the email permission; every session state change is delivered to
			// call().
			Session.openActiveSession(this, true, Arrays.asList("email"), this);
		}
		
	}

	private void showRegister() {
		Intent intent = new Intent(this, RegisterActivity.class);
		// SIGN_IN is forwarded from this screen's own intent, so the child screen decides whether
		// to open CustomerSummary.
		intent.putExtra(SIGN_IN, getIntent().getBooleanExtra(SIGN_IN, false));
		this.startActivityForResult(intent, REGISTER_CODE);
	}

	private void showLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra(SIGN_IN, getIntent().getBooleanExtra(SIGN_IN, false));
		this.startActivityForResult(intent, LOGIN_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);	
		
		// Any other request code is treated as a Facebook result and passed to the active session,
		// which then reports its state through call().
		if (requestCode == LOGIN_CODE || requestCode == REGISTER_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
		else
		{
			// A non-OK result means the Facebook step did not complete, so the progress indicator
			// is removed.
			if (resultCode != Activity.RESULT_OK)
				mView.hideFacebookProgress();
			
			if (Session.getActiveSession() != null)
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			
			FacebookLogin.saveFacebookUserDetails(this);
		}
	}
	
	//Facebook login
	//----------------------------------------------------
	@Override
	public void call(Session session, SessionState state, Exception exception) {
    	
		// In an open session the token is stored and the "me" request starts. A closed session
		// with no exception is an intermediate state and is ignored.
		if (session.isOpened()) 
        { 
    		String access_token = session.getAccessToken();
    		OAuthUtils.setFacebookLoggedIn(true);
    		OAuthUtils.setFacebookAccessToken(access_token);
    		
    		//Now we get userdetails
    		Request.newMeRequest(session, mGraphUserCallBack).executeAsync();
        } else { 
        	// Was there an error?
   		 	if (exception != null) 
   		 	{
		 		mView.hideFacebookProgress();
		 		
				FacebookLogin.showFacebookErrorDialog(this);
		 	}
        }	                
	}
	
	/**
	 * loggedIn chooses what the Yes button sends. False sends FacebookLoginNetworkCommand, because
	 * the server login has not happened yet. True sends AmendUserProfileNetworkCommand for a
	 * customer who is already logged in.
	 */
	public void showOAuthDetailsConfirmDialog(boolean loggedIn)
	{
		try
    	{
			final Dialog dialog = new Dialog(this);
	
			dialog.setTitle(getResources().getString(R.string.lr_oauth_details_title));
			dialog.setContentView(R.layout.oauth_registration_confirm);
			ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
			contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor(getResources()));
			
			final UbiEditText phone = (UbiEditText) dialog.findViewById(R.id.phone);
	
			// Prefilling the device's own number may throw. The failure is reported as a warning
			// and the phone field is left to the user.
			try {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				phone.setText(tm.getLine1Number());
			} catch (Exception e) {
				new SystemReport(LoginRegisterV2Activity.this, e, "LoginRegister", SystemReport.WARNING);
	        	Logger.LOG("UbiC/LoginRegister", "showOAuthDetailsConfirmDialog()" + e.toString());
			}
	
			final UbiEditText first = (UbiEditText) dialog.findViewById(R.id.firstName);
			first.setText(mFirstName);
	
			final UbiEditText last = (UbiEditText) dialog.findViewById(R.id.lastName);
			last.setText(mLastName);
	
			final UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
			yes.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mFirstName = first.getText().toString().trim();
					mLastName = last.getText().toString().trim();
					mPhone = phone.getText().toString().trim();
					// mPhone comes from trim() and is never null here. An empty phone sets an
					// error on the field and keeps the dialog open.
					if ((mPhone==null) || (mPhone.equals("")))
					{
						phone.setError(getString(R.string.errInvalidPhone));
					}
					else{
						
						if (loggedIn == false) 
							new FacebookLoginNetworkCommand().execute(LoginRegisterV2Activity.this, mFacebookLoginCommandResponseHandler, mFirstName, mLastName, mPhone);
						else
							new AmendUserProfileNetworkCommand().execute(LoginRegisterV2Activity.this, mAmendUserProfileCommandResponseHandler, mFirstName, mLastName, mPhone);
						
						CommonUtils.hideKeyboard(LoginRegisterV2Activity.this, yes.getWindowToken());
						// dismiss() does not fire the cancel listener, so a confirmed dialog keeps
						// the login state.
						dialog.dismiss();
					}
				}
			});
			
			dialog.setCancelable(true);
			// A cancel (for example back or a touch outside) undoes the OAuth login state and logs
			// the customer out.
			dialog.setOnCancelListener
		    ( 
		    	new DialogInterface.OnCancelListener() 
		        {
					@Override
					public void onCancel(DialogInterface dialog) {
						//Remove the facebook token that has been set for oauth login & cancel connection
						//----------------------------------
						mView.hideFacebookProgress();
						OAuthUtils.setFacebookLoggedIn(false);
						OAuthUtils.setGoogleLoggedIn(false);
						Customer.logout();
						//----------------------------------
						Toast toast = Toast.makeText(LoginRegisterV2Activity.this, getString(R.string.cancelled), Toast.LENGTH_SHORT);
						toast.show();
					}
		        });
			
			// An exception from show() is only logged, and the dialog is then simply not shown.
			try 
			{
				dialog.show();
			} 
			catch (Exception lE) 
			{
				Logger.LOG("UbiC/LoginRegister", "showOAuthDetailsConfirmDialog(): " + lE.toString());
			}
	    }
		catch (Exception lE) 
		{
			Logger.LOG("UbiC/LoginRegister", "showOAuthDetailsConfirmDialog(): " + lE.toString());
		}
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean toReturn = false;
    	// When the screen was opened with menu_hide_back_show, any options item, including the
    	// home button, closes it and reports the item as handled.
    	if (getIntent().getBooleanExtra("menu_hide_back_show", false))
		{
			toReturn = true;
			finish();
		}
    	else
    		toReturn = super.onOptionsItemSelected(item);
    	
    	return toReturn;
	}
    
}
