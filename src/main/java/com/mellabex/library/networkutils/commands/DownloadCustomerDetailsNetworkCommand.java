package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.model.Customer;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;

/**
 * Downloads the logged-in customer's details into the stored profile. The handler may be null.
 * When there is one it is always called: STATUS_SUCCESSFUL for HTTP 200, STATUS_FAILED otherwise,
 * with the HTTP status (404 when no request could be made) as the only value.
 */
public class DownloadCustomerDetailsNetworkCommand implements NetworkCommandInterface {
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_SUCCESSFUL = 1;

	private NetworkCommandResponseInterface mResponseHandler = null;

	public DownloadCustomerDetailsNetworkCommand() {
		// empty
	}

	// from NetworkCommandInterface
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		this.mResponseHandler = withReturnResponseHandler;
		AsyncTaskExecutor.execute(new DownloadCustomerDetailsTask());
	}

	private class DownloadCustomerDetailsTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return Customer.downloadCustomerDetailsFromServer();
		}

		@Override
		protected void onPostExecute(Integer status) {
			if (mResponseHandler != null) {
				mResponseHandler.onNetworkCommandCompletedExecution(status == 200 ? STATUS_SUCCESSFUL : STATUS_FAILED, status);
			}
		}
	}
}
