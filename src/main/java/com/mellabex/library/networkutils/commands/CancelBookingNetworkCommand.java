package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.viewsutils.MyProgressDialog;

import org.json.JSONObject;

/**
 * Cancels a booking on the server. The argument is the booking. The handler gets STATUS_CANCELLED
 * with the server's message (null when it sent none), or STATUS_FAILED with the response (null
 * when the call failed before an answer).
 */
public class CancelBookingNetworkCommand implements NetworkCommandInterface {
	public static final int STATUS_CANCELLED = 0;
	public static final int STATUS_FAILED = 1;

	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler = null;
	private BookingData mBooking = null;

	public CancelBookingNetworkCommand() {
		// empty
	}

	// from NetworkCommandInterface
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		this.mContext = inContext;
		this.mResponseHandler = withReturnResponseHandler;
		if ((andArgsIfAny != null) && (andArgsIfAny.length > 0)) {
			this.mBooking = (BookingData) andArgsIfAny[0];
			AsyncTaskExecutor.execute(new CancelBookingTask());
		}
	}

	private class CancelBookingTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		private MyProgressDialog myProgressDialog = null;

		@Override
		protected void onPreExecute() {
			try {
				this.myProgressDialog = new MyProgressDialog(mContext);
				this.myProgressDialog.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
				this.myProgressDialog.showMessage(mContext.getResources().getString(R.string.pdg_cancel_booking));
			} catch (Exception e) {
				Logger.LOG("UbiC/CancelBookingNetworkCommand", "CancelBookingTask(): " + e.toString());
			}
		}

		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			// -1 means no connection, null any other failure.
			return MellabexServerCommunications.cancelBookingFor(mBooking.getId());
		}

		@Override
		protected void onPostExecute(MyHttpResponse response) {
			if (this.myProgressDialog != null) {
				this.myProgressDialog.dismiss();
			}
			if (response != null && response.getStatusCode() == 200) {
				// The saved booking list no longer holds this booking's state.
				Customer.setChangedBooking(true);
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_CANCELLED, getServerMessage(response));
			} else {
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED, response);
			}
		}
	}

	/**
	 * The "text" field of the answer, or null.
	 */
	private static String getServerMessage(MyHttpResponse response) {
		try {
			if (response.getContent() != null && !response.getContent().trim().equals("")) {
				JSONObject json = new JSONObject(response.getContent());
				if (json.has("text")) {
					return json.getString("text");
				}
			}
		} catch (Exception e) {
			Logger.LOG("UbiC/CancelBookingNetworkCommand", "getServerMessage(): " + e.toString());
		}
		return null;
	}
}
