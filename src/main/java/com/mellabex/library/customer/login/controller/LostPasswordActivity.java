/*
 * Asks for a phone number (country code plus number) or an email, and sends it with
 * RetrievePasswordNetworkCommand. On success it opens ResetPassword, passing the username that was
 * sent. On failure it shows a toast with the server message or a generic error. mRequestedUsername
 * is set when the request starts, so the callback does not depend on what the fields hold later.
 */
package com.mellabex.library.customer.login.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.ResetPassword;
import com.mellabex.library.customer.login.view.LostPasswordView;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.RetrievePasswordNetworkCommand;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

public class LostPasswordActivity extends UbiActivity implements View.OnClickListener
{	
	private LostPasswordView mView = null;
	
	private String mRequestedUsername = null;
	
	/**
	 * Code 1 is success. Any other code shows the string in result[0], or the generic error when
	 * that string is empty. With no result at all, nothing is shown.
	 */
	private NetworkCommandResponseInterface mOnRetrievePasswordNetworkCommandCompletionListener = new NetworkCommandResponseInterface() {
		
		@Override
		public void onNetworkCommandCompletedExecution(int resultCode, Object... result) {
			if (resultCode == 1) { 
				Intent intent = new Intent(LostPasswordActivity.this, ResetPassword.class);
				// The username is the value that was sent with the request, not the fields' current contents.
				intent.putExtra("username", mRequestedUsername);
				startActivity(intent);
	    	} else if(result != null && result.length > 0){
	    		String returnString = (String)result[0];
	    		if(returnString != null && !returnString.equals("")){
	    			Toast.makeText(
	    					LostPasswordActivity.this,
	    					returnString, 
	    					Toast.LENGTH_LONG)
	    					.show();
				}else{
					Toast.makeText(
	    					LostPasswordActivity.this,
	    					getString(R.string.retreivePasswordError), 
	    					Toast.LENGTH_LONG)
	    					.show();
				}
	    			
	    	}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		
		setContentView(R.layout.cu_lost_password);
		
		setActionBarTitle( getResources().getString(R.string.retreivePasswordScreenTitle) );
		
		mView = new LostPasswordView(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		UbiAnalytics.getInstance().trackScreen("Lost Password");
	}
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if (id == R.id.cu_lost_passwrd_retrieve_b) {
			final String enteredUserName = getEnteredUsername();

			// This check and the one below are exclusive: a blank value after trim shows the
			// missing-info dialog, and anything else is sent.
			if (enteredUserName.trim().equals("")) {
				DialogUtils.showMessageDialog(
						this,
						getString(R.string.login_error_missing_info),
						PlaceHolderString.getString(getResources(), R.string.login_error_missing_info_message_format));
			}

			if (!enteredUserName.trim().equals("")) {
				mRequestedUsername = enteredUserName;
				// The value is sent untrimmed; only the blank check uses trim().
				new RetrievePasswordNetworkCommand().execute(this, mOnRetrievePasswordNetworkCommandCompletionListener, enteredUserName);
			}

		}
	}

	private String getEnteredUsername() {
		// The phone number takes priority. For example, a code of 44 and a number of 7700123 give
		// 447700123. The email is used only when the joined phone value is blank after trim.
		String enteredUserName = String.valueOf(mView.getEnteredCountryCode()) + mView.getEnteredPhoneNumber();
		if (enteredUserName.trim().equals(""))
			enteredUserName = mView.getEnteredEmailAddress();
		return enteredUserName;
	}
}
