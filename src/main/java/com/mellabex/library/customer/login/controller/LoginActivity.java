/*
 * Reads a username and password, rejects either one if empty, and sends them with
 * LoginNetworkCommand. The completion callback either shows the returned error in a dialog or, on
 * success, records the login, closes with RESULT_OK and starts InitializationIntentService. The
 * submit button and the keyboard's Done action both go through loginButtonClickAction, so the two
 * behave the same. The SIGN_IN boolean read in onCreate decides whether CustomerSummary is opened
 * before the screen closes.
 */
package com.mellabex.library.customer.login.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.view.LoginView;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.LoginNetworkCommand;
import com.mellabex.library.services.InitializationIntentService;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

public class LoginActivity extends UbiActivity implements View.OnClickListener, TextView.OnEditorActionListener
{
	/**
	 * Intent extra key. When its boolean is true, a successful login also opens CustomerSummary
	 * with the menu turned on.
	 */
	public static final String SIGN_IN = "sign_in";
	private boolean mSigningIn = false;
	private boolean mIsMenuDisabled = true;
	private LoginView mView = null;
	
	/**
	 * Result code 0 means failure, with result[0] holding a message string. Code 1 means success.
	 * Any other code does nothing.
	 */
	NetworkCommandResponseInterface mOnLoginNetworkCommandCompletion = new NetworkCommandResponseInterface() {
		
		@Override
		public void onNetworkCommandCompletedExecution(
				int resultCode, Object... result) {
			if(resultCode == 0){
				
				String returnMessage = (String)result[0]; 
				// The no-connection case is found by comparing the message text with the resource
				// string, so that case gets its own dialog title; any other message gets the
				// generic error title.
				if (returnMessage.equals(getResources().getString(R.string.err_no_connection)))
				{
					DialogUtils.showMessageDialog(
														LoginActivity.this, 
														getResources().getString(R.string.err_no_connection_title),
														returnMessage );
				}
				else
				{
					DialogUtils.showMessageDialog(
														LoginActivity.this, 
														getResources().getString(R.string.error),
														returnMessage);
				}
			}

			if (resultCode == 1) 
			{
				UbiAnalytics.getInstance().trackUserLogin();
				
				// Both branches set RESULT_OK and finish. The sign-in branch only adds opening
				// CustomerSummary first.
				if (mSigningIn == true){
					Intent intent = new Intent(LoginActivity.this, CustomerSummary.class);
					intent.putExtra("menu_on", true);
					startActivity(intent);
					
					setResult(Activity.RESULT_OK);
					finish();
				}else{
					setResult(Activity.RESULT_OK);
					finish();
				}
				
				// This still runs after finish(), because finish only schedules the activity to
				// close.
				startService(new Intent(LoginActivity.this, InitializationIntentService.class));
				
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);

		setContentView(R.layout.cu_login);

		setActionBarTitle(getString(R.string.login));

		mView = new LoginView(this);
		
		// getExtras is null when the intent carried no extras; mSigningIn then stays false.
		Bundle params = getIntent().getExtras();
		if (params != null)
		{
			if (params.containsKey(SIGN_IN))
				mSigningIn = params.getBoolean(SIGN_IN);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		UbiAnalytics.getInstance().trackScreen("Login");
	}
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		
		if ( id == R.id.lr_login_submit_b) {
			
			loginButtonClickAction();
		    
		} else if (id == R.id.lr_login_lost_password_b) { 

		    Intent lpa = new Intent(this, LostPasswordActivity.class);
		    startActivity(lpa);
		}
	}

	private void loginButtonClickAction() {
		
		// The keyboard is hidden before validation, so it also closes when a validation dialog
		// appears.
		CommonUtils.hideKeyboard(LoginActivity.this, mView.getLoginButton().getWindowToken());            
		
		String enteredUsername = mView.getUserNameEntered();
		String enteredPassword = mView.getPasswordEntered();
		
		// Emptiness is tested with equals(""), so a value of only spaces passes and is sent.
		if (enteredUsername.equals(""))
			DialogUtils.showMessageDialog(this, getResources().getString(R.string.error), getString(R.string.enterEmail));
		else if (enteredPassword.equals("") )
			DialogUtils.showMessageDialog(this, getResources().getString(R.string.error), getString(R.string.enterPassword));
		else
		{
			new LoginNetworkCommand().execute(this, mOnLoginNetworkCommandCompletion, enteredUsername, enteredPassword);
		}
	}

		
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		if(actionId == EditorInfo.IME_ACTION_DONE){
			loginButtonClickAction();
		}
		// Returning false leaves the editor's own handling of the action in place.
		return false;
	}
	
}
