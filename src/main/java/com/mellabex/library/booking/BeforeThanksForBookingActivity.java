/*
 * Waits for a new booking to be confirmed, showing a progress bar while it polls the server for
 * the booking's status and listens for a pushed message. onCreate starts a background progress
 * task, registers the push handler and queues the first status poll on the main looper. A final
 * poll status, a push message or the screen's destruction sets one of the volatile flags that end
 * the progress loop. The task then fills the bar and shows a message chosen from the booking's
 * stored status. Other poll statuses, a successful cancel or the details button open the booking
 * details screen and finish this one.
 */
package com.mellabex.library.booking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.CancelBookingNetworkCommand;
import com.mellabex.library.networkutils.commands.GetBookingStatusNetworkCommand;
import com.mellabex.library.services.BookingListDownloaderService;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.MessageBoard;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.lang.reflect.Field;

public class BeforeThanksForBookingActivity extends UbiActivity {

	/**
	 * Progress bar maximum and the number of ticks in one waiting cycle. Each tick sleeps about 1
	 * ms, so a cycle takes at least 20 seconds.
	 */
	private static final int TOTAL_WAITING_TIME_MS = 20000;
	private static final int BOOKING_STATUS_POLL_INTERVAL = 15000; 

	private ProgressBar mProgressBar = null;
	private UbiActionButton mBookingDetailsB = null;
	private UbiTextView mHeaderTV = null;
	private UbiTextView mFooterTV = null;

	/**
	 * Written on the main thread by the push handler and read by the progress task's background
	 * thread, hence volatile.
	 */
	private volatile boolean mPushMessageReceivedToConfirmBooking = false;
	private volatile boolean mActivityRunning = true;
	/**
	 * Booking from the intent. Push, poll and cancel results overwrite its status id, and it is
	 * handed on to the details screen. The poller calls getId on it, so the extra must be present.
	 */
	BookingData mCurrentBooking = null;
	/**
	 * Set when a poll returns one of the final statuses. It ends the progress loop but stays on
	 * this screen.
	 */
	private volatile boolean mDidBookingStatusChangedDuringPolling = false;
	private Handler mPollerHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.b_before_thanks_for_booking);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		mCurrentBooking = getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
		initUI();
		AsyncTaskExecutor.execute(new ProgressUpdater());
		// Registered under id 0, the same id onDestroy unregisters.
		MessageBoard.getInstance().registerHandler(mIncomingHandler, 0);
		Customer.setChangedBooking(true);
		mPollerHandler = new Handler();
		// The first poll runs ahead of any other queued messages. Later polls are scheduled only
		// from the poll response.
		mPollerHandler.postAtFrontOfQueue(mBookingStatusPoller);
		handleActionBarMenuForPhonesWithHardwareMenuKey();


	}

	@Override
	protected void onDestroy() {
		// Set first so the progress loop stops and polls are no longer rescheduled.
		this.mActivityRunning = false;
		// Removing callbacks only drops polls not yet started. A request already sent still calls
		// back, where mActivityRunning blocks rescheduling.
		MessageBoard.getInstance().unRegisterHandler(0);
		if (mPollerHandler != null)
			mPollerHandler.removeCallbacks(mBookingStatusPoller, null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Runs on every pause, including when this screen hands over to the details screen.
		startService(new Intent(this, BookingListDownloaderService.class));
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Booking Confirmation");
	}
	
	
	private void initUI() {
		this.mHeaderTV = (UbiTextView) findViewById(R.id.b_btfb_headerTV);
		this.mFooterTV = (UbiTextView) findViewById(R.id.b_btfb_footerTV);
		this.mFooterTV.setText(PlaceHolderString.getString(getResources(),
				R.string.b_btfb_confirming_message_format));
		this.mBookingDetailsB = (UbiActionButton) findViewById(R.id.b_btfb_booking_detailsB);
		this.mBookingDetailsB.setOnClickListener(mBookingDetailsButtonListener);
		this.mBookingDetailsB.setVisibility(View.VISIBLE);

		this.mProgressBar = (ProgressBar) findViewById(R.id.b_btfb_progress);

		this.mProgressBar.setProgressDrawable(DynamicDrawables.getHorizontalProgressBarDrawable(getResources()));
		this.mProgressBar.setMax(TOTAL_WAITING_TIME_MS);
		this.mProgressBar.setProgress(0);		
		setActionBarTitle(getString(R.string.b_btfb_confirming_taxi));
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Cancellation is sent only from the dialog's confirm callback.
	 */
	private void onCancelled() {

		
		DialogUtils.showTwoButtonDialog(BeforeThanksForBookingActivity.this,
	    		
	    		this.getResources().getString(R.string.app_name),
	    		this.getResources().getString(R.string.bd_cancel_b) + " ?",
	    		mCancelPromptResponseHandler);
	    		
		
	}

	private View.OnClickListener mBookingDetailsButtonListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			goToBookingDetailsActivity();			
		}
	};
	
	private DialogResponseHandlerInterface mCancelPromptResponseHandler = new DialogResponseHandlerInterface() {
		
		@Override
		public void onConfirmationSelection(Object arg) {

			CancelBookingNetworkCommand command = new CancelBookingNetworkCommand();
			command.execute(BeforeThanksForBookingActivity.this,
					mCancelNetworkCommandResponseReceiver,
					mCurrentBooking
					);
			
		}
		@Override
		public void onCancellationSelection() {
			
		}
	};

	private NetworkCommandResponseInterface mCancelNetworkCommandResponseReceiver = new NetworkCommandResponseInterface() {
		
		@Override
		public void onNetworkCommandCompletedExecution(int withStatus,
				Object... andResponseParamsIfAny) {
			
			// Status 0 counts as success. The booking gets status 4, which showConfirmedMessage
			// treats as cancelled, and the details screen opens.
			if (withStatus == 0) {
				mCurrentBooking.setStatusId(4);
				goToBookingDetailsActivity();
			} else {				
				mBookingDetailsB.setVisibility(View.VISIBLE);
			}

		}
	};
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_menu, menu);

		MenuItem actionMenu = menu.findItem(R.id.action_action);
		actionMenu.setVisible(true);
		// Keeps the cancel item in the overflow menu rather than on the bar.
		actionMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		actionMenu.setTitle(R.string.bd_cancel_b);
		
	

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		boolean result = false;
		
		if (item.getItemId() == android.R.id.home) {
			// nothing to do
		} else if (item.getItemId() == R.id.action_action) {
			onCancelled();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;

	}

	/**
	 * Cancels pending polls so none fire after leaving, then finishes this screen.
	 */
	private void goToBookingDetailsActivity() {
		// go to booking details page
		Intent intent = new Intent(getBaseContext(), BookingDetailsv2.class);
		intent.putExtra("com.mellabex.library.model.BookingData", mCurrentBooking);
		startActivity(intent);
		if (mPollerHandler != null)
			mPollerHandler.removeCallbacks(mBookingStatusPoller, null);
		finish();
	}
	
	/**
	 * Created on the main thread, so board messages are handled there. Any message, whatever its
	 * content, sets status 1 and ends the progress loop.
	 */
	Handler mIncomingHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message message) {
			mCurrentBooking.setStatusId(1);
			mPushMessageReceivedToConfirmBooking = true;
			return false;
		}
	});

	private Runnable mBookingStatusPoller = new Runnable() {
		@Override
		public void run() {
			GetBookingStatusNetworkCommand command = new GetBookingStatusNetworkCommand();			
				command.execute(BeforeThanksForBookingActivity.this,
						mBookingStatusPollerResponse,
						mCurrentBooking.getId());			
		}
	};
	
	/**
	 * Status 0 schedules another poll. The listed statuses end the progress wait and stop polling.
	 * Any other status is stored on the booking before it opens the details screen. In every case
	 * the status, including 0, is stored on the booking, and showConfirmedMessage reads it.
	 */
	private NetworkCommandResponseInterface mBookingStatusPollerResponse = new NetworkCommandResponseInterface() {
		
		@Override
		public void onNetworkCommandCompletedExecution(int withStatus,
				Object... andResponseParamsIfAny) {
			
			// Rescheduling stops once onDestroy has cleared mActivityRunning.
			if (withStatus == 0) {
				if (mActivityRunning)
					mPollerHandler.postDelayed(mBookingStatusPoller,
							BOOKING_STATUS_POLL_INTERVAL);
			} else if (withStatus == 2
					|| withStatus == 1
					|| withStatus == 44
					|| withStatus == 46
					|| withStatus == 45
					|| withStatus == 4
					|| withStatus == 31
					|| withStatus == 5) {
				// these statuses end the waiting progress
				mDidBookingStatusChangedDuringPolling = true;
			} else  {
				mCurrentBooking.setStatusId(withStatus);
				goToBookingDetailsActivity();
			}
			
			mCurrentBooking.setStatusId(withStatus);
		}
	};

	/**
	 * Works in two phases: one step per tick until a stop flag is set, then a fast ramp to the end
	 * before the result text is shown.
	 */
	private class ProgressUpdater extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int progressStatus = 0;

			while (BeforeThanksForBookingActivity.this.mActivityRunning
					&& !BeforeThanksForBookingActivity.this.mDidBookingStatusChangedDuringPolling
					&& !BeforeThanksForBookingActivity.this.mPushMessageReceivedToConfirmBooking) {
				progressStatus = progressStatus + 1;
				publishProgress(progressStatus);
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}

				// Each full cycle wraps the bar to 0 and reveals the details button, so the wait
				// repeats until a flag is set.
				if (progressStatus == TOTAL_WAITING_TIME_MS) {
					progressStatus = 0;					
					makeBookingDetailsButtonVisible();
				}
			}

			// Steps of 100. Starting from 12,345, it takes 77 steps, and the last value published
			// is 20,045.
			while (progressStatus <= TOTAL_WAITING_TIME_MS) {
				progressStatus += 100;
				publishProgress(progressStatus);
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}

			// Runs after every exit from the loop, including when the screen is closing.
			showConfirmedMessage();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			mProgressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (BeforeThanksForBookingActivity.this.mActivityRunning)
				makeBookingDetailsButtonVisible();

		}

		private void makeBookingDetailsButtonVisible() {

			BeforeThanksForBookingActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mBookingDetailsB.getVisibility() != View.VISIBLE)
						mBookingDetailsB.setVisibility(View.VISIBLE);

				}
			});
		}
		
		/**
		 * Reads the status on the main thread. 1 or 2 shows the confirmed header and hides the
		 * footer, 44, 46, 45, 4 or 31 shows the cancelled texts, and 5 shows the expired texts.
		 * Any other value leaves the confirming text unchanged.
		 */
		private void showConfirmedMessage() {
			BeforeThanksForBookingActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					int currentBookingStatusId = mCurrentBooking
							.getStatusId();

					if (currentBookingStatusId == 2
							|| currentBookingStatusId == 1) {

						mHeaderTV
								.setText(getString(R.string.b_btfb_taxi_confirmed));
						mFooterTV.setVisibility(View.INVISIBLE);
					} else if (currentBookingStatusId == 44
							|| currentBookingStatusId == 46
							|| currentBookingStatusId == 45
							|| currentBookingStatusId == 4
							|| currentBookingStatusId == 31) {
						showCancelledMessage();
						
					} else if (currentBookingStatusId == 5) {
						showExpiredMessage();
					}

				}
			});
		}

	}
	
	private void showCancelledMessage() {
		mHeaderTV
		.setText(getString(R.string.b_btfb_taxi_cancelled_title));
		mFooterTV.setVisibility(View.VISIBLE);
		mFooterTV
		.setText(getString(R.string.b_btfb_taxi_cancelled_message));
	}

	private void showExpiredMessage() {
		mHeaderTV
		.setText(getString(R.string.b_btfb_taxi_expired_title));
		mFooterTV.setVisibility(View.VISIBLE);
		mFooterTV
		.setText(getString(R.string.b_btfb_taxi_expired_message));
	}
	
	/**
	 * Uses reflection to set ViewConfiguration's sHasPermanentMenuKey to false, so the action bar
	 * shows its overflow button, which holds the cancel item, even on devices with a hardware menu
	 * key. Any failure, such as the field not existing, is ignored.
	 */
	private void handleActionBarMenuForPhonesWithHardwareMenuKey()
	{
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}

	}


}
