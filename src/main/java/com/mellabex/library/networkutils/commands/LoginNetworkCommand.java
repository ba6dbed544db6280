package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.model.Customer;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.receivers.C2DMReceiver;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Logs in with a user name (e-mail or phone) and a password: the token made of them is validated
 * by the server, the customer is logged in with the id it answers, and the customer's details are
 * downloaded. The handler gets STATUS_SUCCESSFUL, or STATUS_FAILED with the message to show.
 */
public class LoginNetworkCommand implements NetworkCommandInterface {
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_SUCCESSFUL = 1;

	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler = null;
	private String mUserName = "";
	private String mPassword = "";

	public LoginNetworkCommand() {
		// empty
	}

	// from NetworkCommandInterface
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		this.mContext = inContext;
		this.mResponseHandler = withReturnResponseHandler;

		// Arguments are the user name and the password, in that order.
		if ((andArgsIfAny != null) && (andArgsIfAny.length > 1)) {
			this.mUserName = ((String) andArgsIfAny[0]).trim();
			this.mPassword = ((String) andArgsIfAny[1]).trim();
			AsyncTaskExecutor.execute(new DoLoginTask());
		}
	}

	/**
	 * @return "" when the customer is logged in, otherwise the message to show
	 */
	private String loginASync() throws Exception {
		// The token header is built from the stored user name and password.
		Customer.setUserName(mUserName);
		Customer.setPassword(mPassword);
		OAuthUtils.setFacebookLoggedIn(false);
		OAuthUtils.setGoogleLoggedIn(false);

		MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.rides.example/resources/auth/validateUserToken/", null);
		Logger.LOG("UbiC/LoginNetworkCommand", "status is " + result.getStatusCode() + " and content is " + result.getContent());

		if (result.getStatusCode() == 200 && result.getContent() != null && !result.getContent().equals("")) {
			// The answer's text is "<customer id>;...".
			String custId = Customer.getCustomerIdFromMellaBexJSON(new JSONObject(result.getContent()));
			if (!custId.equals("")) {
				Customer.login(mUserName, mPassword, custId);
				// The push registration id is sent once there is a customer to send it for.
				if (!CommonUtils.getNotificationRegistrationId().equals("") && !CommonUtils.isServerNotifiedOfRegistrationId()) {
					AsyncTaskExecutor.execute(new C2DMReceiver.SendRegIdToServerTask(mContext), new Void[0]);
				}
				Customer.downloadCustomerDetailsFromServer();
				return "";
			}
		}
		return mContext.getString(R.string.invalidUsernamePassword);
	}

	private class DoLoginTask extends AsyncTask<Void, Integer, String> {
		private MyProgressDialog myProgressDialog = null;

		@Override
		protected void onPreExecute() {
			try {
				this.myProgressDialog = new MyProgressDialog(mContext);
				this.myProgressDialog.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
				this.myProgressDialog.showMessage(mContext.getResources().getString(R.string.pdg_login));
			} catch (Exception e) {
				Logger.LOG("UbiC/LoginNetworkCommand", "DoLoginTask(): " + e.toString());
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return loginASync();
			} catch (IOException e) {
				Logger.LOG("UbiC/LoginNetworkCommand", "DoLoginTask(): " + e.toString());
				return mContext.getString(R.string.err_no_connection);
			} catch (Exception e) {
				new SystemReport(mContext, e, "LoginNetworkCommand", SystemReport.SEVERE);
				Logger.LOG("UbiC/LoginNetworkCommand", "DoLoginTask(): " + e.toString());
				return mContext.getString(R.string.login_error_message);
			}
		}

		@Override
		protected void onPostExecute(String message) {
			if (this.myProgressDialog != null) {
				this.myProgressDialog.dismiss();
			}
			if (message.equals("")) {
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_SUCCESSFUL);
			} else {
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED, message);
			}
		}
	}
}
