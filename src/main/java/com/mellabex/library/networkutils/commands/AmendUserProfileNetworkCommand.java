/*
 * Sends the signed-in customer's new first name, last name and phone number to the server as a
 * JSON PUT and reports the outcome to a handler supplied by the caller. execute stores the
 * context, handler and the three strings in fields, then starts a background task only when both
 * names are present. The task shows a progress dialog, runs editProfileASync off the main thread,
 * dismisses the dialog and maps HTTP 200 to STATUS_SUCCESSFUL and anything else to STATUS_FAILED.
 * Because the task reads the instance fields, a second execute on the same instance overwrites the
 * values a running task uses.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.model.Customer;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AmendUserProfileNetworkCommand implements NetworkCommandInterface{
	/**
	 * These values are passed as the first argument of the handler callback.
	 */
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_SUCCESSFUL = 1;
	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler = null;
	private String mFirstName = "";
	private String mLastName = "";
	private String mPhone = "";

	public AmendUserProfileNetworkCommand(){
		//empty
	}
	
	// from NetworkCommandInterface
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny){
		// The context is used later for resources, the dialog and error reports, and the handler
		// for the result callback.
		this.mContext = inContext;
		this.mResponseHandler = withReturnResponseHandler;
		// With no arguments nothing starts and the handler is never called. Otherwise positions 0,
		// 1 and 2 are read as first name, last name and phone, so fewer than three elements
		// throws, and a non-String element throws ClassCastException.
		if ( (andArgsIfAny != null) && (andArgsIfAny.length > 0)){
			this.mFirstName = (String)andArgsIfAny[0];
			this.mLastName = (String)andArgsIfAny[1];
			this.mPhone = (String)andArgsIfAny[2];
			// TODO: Maybe check also for other object type exceptions
			if ( (this.mFirstName != null) && (this.mLastName != null) && (this.mPhone != null)
					&& (!this.mFirstName.equalsIgnoreCase("")) && (!this.mLastName.equalsIgnoreCase(""))){
				// Runs only when all three values are non-null and both names are non-empty; an
				// empty phone is accepted. In the other cases the handler is never called.
				AsyncTaskExecutor.execute(new DoAmendUserProfileTask());
			}
		}
	}
	/**
	 * Builds a body from the stored Customer id and user name plus the three fields, PUTs it and
	 * returns the raw response. Declared exceptions propagate to doInBackground.
	 */
	private MyHttpResponse editProfileASync() throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException, IOException, JSONException {
		
		MyHttpResponse result;
		String content;
		String getUrl;
		// Without a non-empty user name and a logged-in state, no request is sent and a failure
		// response carrying a localized message is returned instead.
		if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
			JSONObject jObj = new JSONObject();
			jObj.put("customerId", Customer.getCustomerId());
			jObj.put("email", Customer.getUserName());
			jObj.put("firstName", this.mFirstName);
			jObj.put("lastName", this.mLastName);
			jObj.put("phoneNumber", this.mPhone);
			content = jObj.toString();
			// The customer id appears both in this path and in the body.
			getUrl = "https://api.taxiapp.example/resources/customers/" + Customer.getCustomerId();
			result = HTTPUtils.doHTTPPutRequest(getUrl, content);
			Logger.LOG("TaxiApp/LoginRegister",
					"editProfileASync: " + result.getStatusCode() + " " + result.getContent());
		} else {
			result = new MyHttpResponse(false,
					this.mContext.getResources().getString(R.string.pr_error_profile_change_general));
		}

		return result;
	} // / Modify Profile (END)
	
	private class DoAmendUserProfileTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		private MyProgressDialog myProgressDialog = null;

		/**
		 * An error while creating or showing the dialog is only logged and does not stop the
		 * request.
		 */
		protected void onPreExecute() {
			try {
				this.myProgressDialog = new MyProgressDialog(mContext);
				this.myProgressDialog.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
				this.myProgressDialog.showMessage(mContext.getResources().getString(R.string.pdg_edit_profile));
			} catch (Exception e) {
				Logger.LOG("TaxiApp/LoginRegister", " DoAmendUserProfileTask(): " + e.toString());
			}
		}

		@Override
		protected MyHttpResponse doInBackground(Void... afterRegistration) {
			// Every exception ends in the same localized failure response, so exceptions never
			// reach onPostExecute. IOExceptions are only logged, while other exceptions are also
			// filed as a severe SystemReport.
			try {
				return editProfileASync();
			} catch (IOException e) {
				Logger.LOG("TaxiApp/LoginRegister", "DoAmendUserProfileTask(): " + e.toString());
			} catch (Exception e) {
				new SystemReport(mContext, e, "LoginRegister", SystemReport.SEVERE);
				Logger.LOG("TaxiApp/LoginRegister", "DoAmendUserProfileTask(): " + e.toString());
			}
			return new MyHttpResponse(false,
					mContext.getResources().getString(R.string.pr_error_profile_change_general));
		}

		@Override	
		protected void onPostExecute(MyHttpResponse response) {
			if (this.myProgressDialog != null) {
				this.myProgressDialog.dismiss();
			}
			// Only 200 counts as success; any other code, even another 2xx, is sent as
			// STATUS_FAILED together with the response so the handler can read its content.
			if (response != null && response.getStatusCode() == 200) {
				// Sending back response to controller
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_SUCCESSFUL, response);
			}
			else {
				// Sending back response to controller
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED, response);
			}
		}
	}
}
