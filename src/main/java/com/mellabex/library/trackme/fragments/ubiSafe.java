/*
 * Shows whether live location sharing is on for the booking that BookingDetailsv2 displays, going
 * by the booking id and end time that MyLocation holds. The share button runs EnableSharingTask,
 * which posts a fresh random key and an end time for the booking. Only a 200 answer writes the
 * key, booking, end and a zero last-shared time into MyLocation. It then refreshes the status and
 * passes the answer to tellFriends.
 */
package com.mellabex.library.trackme.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellabex.library.R;
import com.mellabex.library.UbiFragment;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.FriendData;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.trackme.FacebookPost;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The ubiSafe page of the booking details: shares the customer's live position for this booking.
 * Once the server has enabled it, UbiLocation sends each fix with the random key until the
 * sharing time is over, and the customer can tell friends on Facebook (FacebookPost, request 1 of
 * BookingDetailsv2, which confirms it).
 */
public class ubiSafe extends UbiFragment {

	/**
	 * Copied from the activity's public field in onActivityCreated, before onResume and the task
	 * read it.
	 */
	private BookingData mData;
	private UbiTextView mStatusTV;
	private UbiActionButton mShareB;
	private MyProgressDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tm_ubisafe, container, false);
		mStatusTV = (UbiTextView) view.findViewById(R.id.tm_us_status_tv);
		mShareB = (UbiActionButton) view.findViewById(R.id.tm_us_share_b);
		mShareB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AsyncTaskExecutor.execute(new EnableSharingTask(), new Void[0]);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast only works while this fragment is hosted by BookingDetailsv2.
		mData = ((BookingDetailsv2) getActivity()).mData;
	}

	@Override
	public void onResume() {
		super.onResume();
		showStatus();
	}

	private boolean isSharingThisBooking() {
		// Both tests must pass. Sharing for another booking, or sharing whose end has passed,
		// shows as off, and the button comes back.
		return MyLocation.getUbiSafeBooking() == mData.getId() && new Date().getTime() < MyLocation.getUbiSafeUntil();
	}

	private void showStatus() {
		if (isSharingThisBooking()) {
			mStatusTV.setText(getString(R.string.sc_us_on_until) + " "
					+ CommonUtils.getDateString(new Date(MyLocation.getUbiSafeUntil()), "HH:mm"));
			mShareB.setVisibility(View.GONE);
		} else {
			mStatusTV.setText(getString(R.string.sc_us_off));
			mShareB.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sharing runs until the pick-up time, and for at least the tracking parameter's minutes
	 * (customer_track_minutes_before_pick_up) when the pick-up is near or past.
	 */
	private long getSharingEnd() {
		// The parameter is in minutes, e.g. 30 gives now plus 1,800,000 ms.
		long minimumEnd = new Date().getTime() + MyLocation.getUbiSafeParam() * 60000L;
		// A booking without a date counts as pick-up at 0, so the minimum end wins. With a pick-up
		// in 2 hours and a 30 minute parameter, sharing ends at the pick-up; with a pick-up in 10
		// minutes it ends 30 minutes from now.
		long pickup = mData.getDate() == null ? 0 : mData.getDate().getTime();
		return Math.max(pickup, minimumEnd);
	}

	private class EnableSharingTask extends AsyncTask<Void, Void, MyHttpResponse> {
		/**
		 * Key and end are fixed when the task is created on the click, so the values stored on
		 * success are exactly those sent.
		 */
		private final String mKey = UUID.randomUUID().toString();
		private final long mUntil = getSharingEnd();

		@Override
		protected void onPreExecute() {
			mProgressDialog = new MyProgressDialog(getActivity());
			mProgressDialog.showTitle(getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getString(R.string.sc_us_progress));
		}

		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			try {
				String url = "https://api.booking-service.example/resources/customers/" + Customer.getCustomerId()
						+ "/shareLocation/enableForBooking/" + mData.getId();
				JSONObject json = new JSONObject();
				json.put("randomKey", mKey);
				json.put("sharedUntil", mUntil);
				return HTTPUtils.doHTTPPostRequestWithToken(url, json.toString());
			} catch (IOException e) {
				Logger.LOG("UbiC/ubiSafe", "EnableSharingTask: " + e.toString());
				// Here 100 marks a lost connection for onPostExecute; any other failure returns
				// null and gets the general error.
				return new MyHttpResponse(100, "");
			} catch (Exception e) {
				new SystemReport(getActivity(), e, "ubiSafe", SystemReport.SEVERE);
				Logger.LOG("UbiC/ubiSafe", "EnableSharingTask: " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				Logger.LOG("UbiC/ubiSafe", "EnableSharingTask: " + e.toString());
			}
			// The dialog is dismissed first so it doesn't stay up. If the fragment is no longer
			// attached, the rest is skipped, because getString and getActivity need the fragment
			// to be attached.
			if (!isAdded()) {
				return;
			}
			if (result != null && result.getStatusCode() == 200) {
				MyLocation.setUbiSafeBooking(mData.getId());
				MyLocation.setUbiSafeKey(mKey);
				MyLocation.setUbiSafeUntil(mUntil);
				// Zero shares the next fix at once.
				MyLocation.setUbiSafeLastShared(0L);
				showStatus();
				// The content of the 200 answer carries the message to post.
				tellFriends(result.getContent());
			} else if (result != null && result.getStatusCode() == 100) {
				DialogUtils.showMessageDialog(getActivity(), getString(R.string.err_no_connection_title), getString(R.string.err_no_connection));
			} else {
				DialogUtils.showMessageDialog(getActivity(), getString(R.string.error), getString(R.string.sc_us_error));
			}
		}
	}

	/**
	 * Posts the server's "messageText" (the link to follow the journey) on Facebook. The activity
	 * gets the result, so request 1 reaches BookingDetailsv2.
	 */
	private void tellFriends(String content) {
		String message = "";
		try {
			// Content that isn't JSON, or that has no "messageText", leaves the message empty.
			message = new JSONObject(content).optString("messageText", "");
		} catch (Exception e) {
			Logger.LOG("UbiC/ubiSafe", "tellFriends: " + e.toString());
		}
		// Without a message, or with Facebook connect turned off, the customer gets a dialog that
		// sharing is on instead of the post.
		if (!message.equals("") && ApplicationConfiguration.getInstance().getFunctionality().isFacebookConnectEnabled()) {
			Intent intent = new Intent(getActivity(), FacebookPost.class);
			intent.putExtra(FacebookPost.MESSAGE, message);
			// An empty friend list goes with the message.
			intent.putParcelableArrayListExtra("com.mellabex.library.model.FriendData", new ArrayList<FriendData>());
			getActivity().startActivityForResult(intent, 1);
		} else {
			DialogUtils.showMessageDialog(getActivity(), getString(R.string.b_ut_on_title), getString(R.string.b_ut_on_message));
		}
	}
}
