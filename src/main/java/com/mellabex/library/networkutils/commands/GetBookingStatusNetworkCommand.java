/*
 * Fetches one booking's details by id with a background GET, parses the JSON into BookingData and
 * hands only the integer status to the handler. execute starts the task only for a non-null,
 * non-zero id. In that case onPostExecute calls the handler exactly once, with either the parsed
 * status or 0. No progress dialog is shown.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.data.C;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBookingStatusNetworkCommand implements NetworkCommandInterface {
	private Context mContext = null;
	/**
	 * Boxed so that a null argument can be detected before the comparison with 0 unboxes it.
	 */
	private Integer mBookingId = 0;
	private NetworkCommandResponseInterface mResponseHandler;

	public GetBookingStatusNetworkCommand() {
		// empty
	}

	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		this.mContext = inContext;
		this.mResponseHandler = withReturnResponseHandler;
		// First argument is the booking id
		if ((andArgsIfAny != null) && (andArgsIfAny.length > 0)) {
			// A first argument that is not an Integer throws ClassCastException, and any further
			// arguments are ignored.
			this.mBookingId = (Integer) andArgsIfAny[0];
			if (this.mBookingId != null && this.mBookingId != 0) {
				AsyncTaskExecutor.execute(new GetBookingStatusTask());
			}
		}

	}

	private class GetBookingStatusTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		@Override
		protected MyHttpResponse doInBackground(Void... point) {

			// Only IOException is caught here; other exceptions from the request are not handled
			// inside doInBackground.
			MyHttpResponse response = null;
			try {

				// Connect to cloud
				response = HTTPUtils.doHTTPGetRequest(
						"https://api.taxiapp.example/resources/bookings/" + mBookingId + "/details/", C.HTTP_HEADER_CONTENT_TYPE_JSON, false,
						true);
			} catch (IOException e) {
				// An I/O failure is reported as a warning and leaves the response null.
				new SystemReport(mContext, e, "GetBookingStatusNetworkCommand/GetBookingStatusTask", SystemReport.WARNING);
				Logger.LOG_E("GetBookingStatusNetworkCommand/GetBookingStatusTask", e);
			}

			return response;
		}

		protected void onPostExecute(MyHttpResponse response) {
			super.onPostExecute(response);
			JSONObject json_data = null;
			BookingData data = null;
			// A status that could not be read is passed on as 0 (new), so the caller asks again.
			int currentStatus = 0;
			// A null response or any status other than 200 skips parsing and reports 0.
			if (response != null) {
				if (response != null && response.getStatusCode() == 200) {
					try {
						// A malformed body (JSONException) or a failure in BookingData.fromJson
						// (ParseException) is filed as a warning and also leaves the status at 0.
						json_data = new JSONObject(response.getContent());
						data = new BookingData();
						data.fromJson(json_data);
						// Send current status received
						currentStatus = data.getStatusId(); 
					} catch (JSONException e) {
						new SystemReport(mContext, e, "GetBookingStatusNetworkCommand/GetBookingStatusTask",
								SystemReport.WARNING);
						Logger.LOG_E("GetBookingStatusNetworkCommand/GetBookingStatusTask", e);
					} catch (ParseException e) {
						new SystemReport(mContext, e, "GetBookingStatusNetworkCommand/GetBookingStatusTask",
								SystemReport.WARNING);
						Logger.LOG_E("GetBookingStatusNetworkCommand/GetBookingStatusTask", e);
					}

				}
			}
			// The single-argument callback passes the status alone, so the handler never sees the
			// response or the parsed BookingData.
			mResponseHandler.onNetworkCommandCompletedExecution(currentStatus);
		}
	}

}
