/*
 * Posts a first name, last name and phone number to the login endpoint on a background task and
 * tells the caller's handler which kind of result came back. execute stores the context, handler
 * and values, and starts the task only when both names are present. The task shows a progress
 * dialog, calls loginWithFacebookASync, dismisses the dialog and maps 200, 201 and other codes to
 * three status values. When no response is produced at all, the handler is not called and a
 * no-connection dialog is shown instead.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.io.IOException;

import org.json.JSONObject;

public class FacebookLoginNetworkCommand implements NetworkCommandInterface{
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_SUCCESSFUL = 1;
	/**
	 * Sent for HTTP 201 so the handler can tell that case apart from a plain 200.
	 */
	public static final int STATUS_DOUBLE_SUCCESSFUL = 2;
	private NetworkCommandResponseInterface mResponseHandler;
	private Context mContext = null;
	private String mFirstName = "";
	private String mLastName = "";
	private String mPhone = "";
	
	
	public FacebookLoginNetworkCommand(){
		// empty
	}
	
	// from NetworkCommandInterface
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny){
		this.mContext = inContext;
		this.mResponseHandler = withReturnResponseHandler;
		
		// The same three-position argument contract as a profile change, but here the phone may be
		// null or empty; only the names are checked.
		if ( (andArgsIfAny != null) && (andArgsIfAny.length > 0)){
			this.mFirstName = (String)andArgsIfAny[0];
			this.mLastName = (String)andArgsIfAny[1];
			this.mPhone = (String)andArgsIfAny[2];
			// TODO: Maybe check also for other object type exceptions
			if ( (this.mFirstName != null) && (this.mLastName != null)
					&& (!this.mFirstName.equalsIgnoreCase("")) && (!this.mLastName.equalsIgnoreCase(""))){
				AsyncTaskExecutor.execute(new DoLoginWithFacebookTask());
			}
		}
	}
	
	

	/**
     * @return response from the server
     */
    private MyHttpResponse loginWithFacebookASync() throws Exception {
    	String getUrl;
    	
		// The body holds only the three values entered by the user, with no customer id or email.
		JSONObject jObj = new JSONObject();
		jObj.put("firstName", this.mFirstName);
		jObj.put("lastName", this.mLastName);
		jObj.put("phoneNumber", this.mPhone);
		String content = jObj.toString();		
		getUrl = "https://api.taxiapp.example/resources/userauth/login";
		// Exceptions from the request propagate to doInBackground.
		MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout(getUrl, content);  
		
        return result;
    } // end loginWithFacebookASync	
    
    private class DoLoginWithFacebookTask extends AsyncTask<Void, Integer, MyHttpResponse> {		
		private MyProgressDialog myProgressDialog = null;
		/**
		 * A dialog error is only logged, and the login request still runs.
		 */
		protected void onPreExecute(){
			try {
				this.myProgressDialog = new MyProgressDialog(mContext);
				this.myProgressDialog.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
				this.myProgressDialog.showMessage(mContext.getResources().getString(R.string.pdg_login));
			} catch (Exception e) {
				Logger.LOG("TaxiApp/LoginRegister", "DoLoginWithFacebookTask1(): " + e.toString());
			}  
		}

		@Override
		protected MyHttpResponse doInBackground(Void... afterRegistration) {
			// Unlike the profile command, a failure leaves the response null instead of supplying
			// a fallback. Both exception branches end here, and only non-I/O exceptions also file
			// a severe SystemReport.
			MyHttpResponse response = null;
			try {
				response = loginWithFacebookASync();
			} catch (IOException e) {
				Logger.LOG("TaxiApp/LoginRegister", "DoLoginWithFacebookTask(): " + e.toString());
			} catch (Exception e) {
				new SystemReport(mContext, e, "LoginRegister", SystemReport.SEVERE);
				Logger.LOG("TaxiApp/LoginRegister", "DoLoginWithFacebookTask2(): " + e.toString());
			}  
			return response;
		} 

		@Override	
		protected void onPostExecute(MyHttpResponse response) {
			if(this.myProgressDialog != null){
				this.myProgressDialog.dismiss();
			}
			// A null response, which is what any background exception yields, shows the
			// no-connection dialog and never notifies the handler.
			if(response != null) {
				// For example, a 401 arrives as STATUS_FAILED with the response attached, while
				// 201 becomes STATUS_DOUBLE_SUCCESSFUL.
				if (response.getStatusCode() == 200) {
					mResponseHandler.onNetworkCommandCompletedExecution(STATUS_SUCCESSFUL, response);	
				}else if (response.getStatusCode() == 201) {
					mResponseHandler.onNetworkCommandCompletedExecution(STATUS_DOUBLE_SUCCESSFUL, response);	
				}
				else {
					// Sending back response to controller
					mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED, response);
				}
			}else{
				DialogUtils.showMessageDialog(mContext, 
						mContext.getResources().getString(R.string.err_no_connection_title),
						mContext.getResources().getString(R.string.err_no_connection));
			}
		}		
	}
}
