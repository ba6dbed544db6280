/*
 * Shows a booking's details, either in a pager tied to action bar tabs or in a pager without tabs.
 * onCreate picks between them from the booking's age and whether a push opened the screen, and it
 * may first open the rating or login screens. A confirm dialog starts an async task that posts a
 * disable-sharing request and, on HTTP 200, clears the ubiSafe state stored in MyLocation. Up and
 * back both return to the booking list.
 */
package com.mellabex.library.booking;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.mellabex.library.MapFragmentActivity;
import com.mellabex.library.R;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.ActivitySwitcher;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;

public class BookingDetailsv2 extends MapFragmentActivity {

	/**
	 * onCreate reads this booking's date and status, so the intent must carry it.
	 */
	public BookingData mData;
	protected ViewPager mViewPager;
	private MyProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.b_bookingdetails_v2);

		mData = (BookingData) getIntent().getParcelableExtra(
				"com.mellabex.library.model.BookingData");
		// Only the presence of this extra matters, not its value.
		boolean isFromGCMReceiver = getIntent().hasExtra("from_push");
		rateBookingIfNeeded();

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Milliseconds since the booking's date, negative for a future booking.
		long diffInTime = Calendar.getInstance(LocaleUtils.getAppLocale())
				.getTimeInMillis() - mData.getDate().getTime();
		int twoHours = 1000 * 60 * 60 * 2;

		// Tabs are used within two hours (7,200,000 ms) unless a push opened the screen. A booking
		// 30 minutes old gives 1,800,000 and gets tabs, while one 3 hours old gives 10,800,000 and
		// gets the pager without tabs. Future bookings always pass the time check.
		if (diffInTime < twoHours && !isFromGCMReceiver)
			setupActionBarTabs();
		else
			setupBookingInfoOnly();

		// Opens login for a result when no customer is logged in. onActivityResult closes this
		// screen if that is still the case.
		goToLoginIfNotLoggedIn();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with RESULT_OK shows the b_ut_on message. After any result, the screen
		// closes if no customer is logged in.
		if (requestCode == 1
				&& resultCode == Activity.RESULT_OK)
			showMessage(
					getResources().getString(R.string.b_ut_on_title),
					getResources().getString(
							R.string.b_ut_on_message), true);
		if (!Customer.isLoggedIn())
			finish();
	}

	/** AsyncTask to disable sharing the user's location **/
	private class disableSharingTask extends
			AsyncTask<Void, Void, MyHttpResponse> {

		@Override
		protected void onPreExecute() {
			// A failure while building the dialog is only logged, and onPostExecute guards dismiss
			// the same way.
			try {
				mProgressDialog = new MyProgressDialog(BookingDetailsv2.this);
				mProgressDialog.showTitle(getResources().getString(
						R.string.waitWhileProcessing));
				mProgressDialog.showMessage(getResources().getString(
						R.string.pdg_disable_ubisafe));
			} catch (Exception e) {
				Logger.LOG("UbiC/BookingDetails", "disableSharingTask: "
						+ e.toString());
			}
		}

		@Override
		protected MyHttpResponse doInBackground(Void... point) {
			MyHttpResponse httpResult = null;
			// An IOException becomes a synthetic status 100, reported as no connection. Any other
			// exception is reported and logged and leaves the result null, which is shown as a
			// generic error.
			try {
				httpResult = disableSharingASync();
			} catch (IOException e) {
				Logger.LOG("UbiC/BookingDetails", "disableSharingTask: "
						+ e.toString());
				httpResult = new MyHttpResponse(100, "");
			} catch (Exception e) {
				new SystemReport(BookingDetailsv2.this, e, "BookingDetails",
						SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingDetails", "disableSharingTask: "
						+ e.toString());
			}
			return httpResult;
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				Logger.LOG("UbiC/BookingDetails", "disableSharingTask: "
						+ e.toString());
			}
			// Resets the stored booking, key and end time to 0, empty and 0L, so later requests
			// take the direct-sharing branch of disableSharingASync.
			if (result != null && result.getStatusCode() == 200) {
				MyLocation.setUbiSafeBooking(0);
				MyLocation.setUbiSafeKey("");
				MyLocation.setUbiSafeUntil(0L);
			} else if (result != null && result.getStatusCode() == 100) {
				showMessage(
						getResources().getString(R.string.err_no_connection_title),
						getResources().getString(R.string.err_no_connection));
			} else {
				showMessage(
						getResources().getString(R.string.b_ut_disable_error_title),
						getResources().getString(R.string.b_ut_disable_error_message));
			}
		}
	}

	/** ask the user if he is sure of disabling sharing live position **/

	private void disableUbiSafe() {

		// The request runs only after the user confirms. Cancelling does nothing.
		DialogUtils.showTwoButtonDialog(BookingDetailsv2.this, getResources()
				.getString(R.string.b_ut_disable_title), getResources()
				.getString(R.string.b_ut_disable_message),
				new DialogResponseHandlerInterface() {

					@Override
					public void onConfirmationSelection(Object arg) {
						disableSharingTask asyncTask = new disableSharingTask();
						AsyncTaskExecutor.execute(asyncTask);
					}

					@Override
					public void onCancellationSelection() {

					}
				});
	}

	private void showMessage(String title, String message) {
		showMessage(title, message, false);
	}

	private void showMessage(final String title, final String message,
			final boolean shareDone) {
		try {
			// A failure to show the dialog is logged rather than thrown.
			DialogUtils.showMessageDialog(BookingDetailsv2.this, title, message);
		} catch (Exception e) {
			Logger.LOG("UbiC/BookingDetails", "showMessage(): " + e.toString());
		}
	}

	/** sending the post request to the server **/
	private MyHttpResponse disableSharingASync() throws IOException,
			JSONException {

		String url = "";
		// Booking id 0 selects the customer's direct-sharing endpoint. Any other id disables
		// sharing for that booking by appending the id to the path.
		if (MyLocation.getUbiSafeBooking() == 0)
			url = "https://api.booking-service.example/resources/customers/"
					+ Customer.getCustomerId()
					+ "/shareLocation/disableDirectSharing";
		else
			url = "https://api.booking-service.example/resources/customers/"
					+ Customer.getCustomerId() + "/shareLocation/"
					+ "disableForBooking/" + MyLocation.getUbiSafeBooking();

		// Posts an empty body with the token. It runs on the task's background thread.
		MyHttpResponse httpResult = HTTPUtils.doHTTPPostRequestWithToken(url,
				"");

		return httpResult;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		// Goes up to the booking list and consumes the event.
		case android.R.id.home:
			MenuListView.goUpToBookingList(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;

	}

	private void setupBookingInfoOnly() {

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	
		BookingDetailsPagerWithoutTabsAdapter pagerAdapterWithoutTabs = new BookingDetailsPagerWithoutTabsAdapter(
				this, getSupportFragmentManager());
		mViewPager.setAdapter(pagerAdapterWithoutTabs);
	}

	ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

			// Tab positions match page positions because tabs are added in the adapter's order.
			mViewPager.setCurrentItem(tab.getPosition());

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}
	};

	/**
	 * Tabs follow the adapter's order, and the third is added under the same condition that sets
	 * the adapter's count, so every tab has a page.
	 */
	private void setupActionBarTabs() {

		final ActionBar actionBar = getSupportActionBar();

		BookingDetailsPagerWithTabsAdapter pagerAdapterWithTabs = new BookingDetailsPagerWithTabsAdapter(
				this, getSupportFragmentManager());
		mViewPager.setAdapter(pagerAdapterWithTabs);

		// Swiping selects the matching tab, while mTabListener moves the pager when a tab is
		// tapped, keeping the two in step.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		actionBar.addTab(actionBar.newTab()
				.setText(getResources().getString(R.string.b_bdt_booking))
				.setTabListener(mTabListener));

		actionBar.addTab(actionBar.newTab()
				.setText(getResources().getString(R.string.b_bdt_driver))
				.setTabListener(mTabListener));

		if (ApplicationConfiguration.getInstance().getFunctionality()
				.isShareMyLocationEnabled())
			actionBar.addTab(actionBar
					.newTab()
					.setText(
							getResources()
									.getString(
											R.string.b_bdt_ubisafe))
					.setTabListener(mTabListener));

	}

	/**
	 * rate this booking if not rated yet by the customer
	 */
	private void rateBookingIfNeeded() {

		if (!mData.hasRating()
				&& mData.getStatusId() == 3)
			ActivitySwitcher.switchToRateBookingWith(this, mData);

	}

	@Override
	public void onBackPressed() {
		// super finishes this screen, and the booking list then opens as it does for up.
		super.onBackPressed();
		MenuListView.goUpToBookingList(this);
	}

	private void goToLoginIfNotLoggedIn() {
		if (!Customer.isLoggedIn())
			ActivitySwitcher.switchToLoginForResult(this);
	}

}
