package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Quote;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Asks the server to price a booking. The argument is the booking, sent as it would be booked.
 * The handler is always called, with STATUS_COMPLETED and three values: the booking (holding the
 * quote's prices when the server gave them), the Quote (null when none was read) and the
 * response (-1 when the server could not be reached). A 200 answer may carry a response code
 * instead of a price: Q301 (go on in the page of the redirectUrl parameter) or Q401 to Q404 (the
 * booking centre). cancel() drops a request still running, so only the latest quote comes back.
 */
public class GetQuoteNetworkCommand implements NetworkCommandInterface {
	public static final int STATUS_COMPLETED = 0;

	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler = null;
	private BookingData mBooking = null;
	private GetQuoteTask mTask = null;
	private HttpPost mConnection = null;

	public GetQuoteNetworkCommand() {
		// empty
	}

	// from NetworkCommandInterface
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		this.mContext = inContext;
		this.mResponseHandler = withReturnResponseHandler;
		if ((andArgsIfAny != null) && (andArgsIfAny.length > 0)) {
			this.mBooking = (BookingData) andArgsIfAny[0];
			this.mTask = new GetQuoteTask();
			AsyncTaskExecutor.execute(this.mTask);
		}
	}

	/**
	 * Stops the request in progress, if any; its handler is then not called.
	 */
	public void cancel() {
		if (this.mTask != null) {
			this.mTask.cancel(true);
			this.mTask = null;
		}
		if (this.mConnection != null) {
			this.mConnection.abort();
			this.mConnection = null;
		}
	}

	private class GetQuoteTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		private Quote mQuote = null;

		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			MyHttpResponse response = null;
			try {
				HttpPost connection = HTTPUtils.setupHTTPPostRequestWithToken("https://api.taxibooking.example/resources/quote/",
						mBooking.toJsonForBooking().toString());
				mConnection = connection;
				response = HTTPUtils.doHTTPPostConnection(connection, false);
				Logger.LOG("UbiC/GetQuoteNetworkCommand", "quote: " + response.getStatusCode() + " " + response.getContent());

				if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals("")) {
					mQuote = Quote.createFromJSON(response.getContent());
					mBooking.fromQuoteJson(new JSONObject(response.getContent()));
				}
			} catch (IOException e) {
				Logger.LOG("UbiC/GetQuoteNetworkCommand", "GetQuoteTask(): " + e.toString());
				// -1 marks a lost connection.
				response = new MyHttpResponse(-1, "");
			} catch (Exception e) {
				new SystemReport(mContext, e, "GetQuoteNetworkCommand", SystemReport.SEVERE);
				Logger.LOG("UbiC/GetQuoteNetworkCommand", "GetQuoteTask(): " + e.toString());
			}
			return response;
		}

		@Override
		protected void onPostExecute(MyHttpResponse response) {
			mTask = null;
			mConnection = null;
			if (mQuote != null) {
				UbiAnalytics.getInstance().trackQuote(mQuote);
			}
			mResponseHandler.onNetworkCommandCompletedExecution(STATUS_COMPLETED, mBooking, mQuote, response);
		}
	}
}
