/*
 * Lets a user score a booking on three criteria (driver, vehicle, punctuality), flag a complaint
 * and add comments, then posts the result to a ratings service. onCreate reads the booking from
 * the intent, and initUI wires the widgets. If the booking already has a rating, the form turns
 * read-only and DoGetRatingTask fetches the stored values and fills them in. The submit button
 * runs DoSubmitRatingTask: its background step builds the JSON in submitRatingASync, and its UI
 * step shows a result dialog. mActive, set by onResume and cleared by onPause, controls whether
 * showMessage alerts are actually displayed.
 */
package com.mellabex.library.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.data.C;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.JourneyRatingData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.services.BookingListDownloaderService;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateBooking extends UbiActivity
{
	/**
	 * Created in onCreate on the main thread, so every alert that showMessage posts through it
	 * runs on that thread, whichever thread calls showMessage.
	 */
	private Handler mHandler = null;

	/**
	 * True between onResume and onPause; showMessage only shows its alert while this is set and
	 * logs it otherwise.
	 */
	private boolean mActive	   = false;
	/**
	 * Mirrors the complaint checkbox. submitRatingASync reads it to add isComplaint, and the
	 * result dialog reads it to choose the negative message.
	 */
	private boolean mComplaint = false;

	private BookingData mBooking;

	private MyProgressDialog mProgressDialog;

	/**
	 * Mean of the three star values, computed during submit. The result dialog hides the share
	 * section below 3.5; for example 4, 4 and 2 give 3.33, so sharing is hidden.
	 */
	private float mAverageRating;

    private UbiEditText mComments;

	private RatingBar mRatingOne;
	private RatingBar mRatingTwo;
	private RatingBar mRatingThree;

	private CheckBox mComplaintCB;

	/**
	 * Cleared only when a loaded rating belongs to a booking past the age cutoff; submit then
	 * shows the cannot-update message instead of posting.
	 */
	private boolean mCanUpdateRating = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.b_rate_booking);


		setActionBarTitle(getResources().getString(R.string.rb_title));

		mHandler = new Handler();

		try
		{
			// If the extra is missing, initUI throws on mBooking; the catch below reports the
			// exception and shows the loading-error alert instead of the form.
			mBooking = getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
			initUI();
		}
		catch (Exception e)
		{
			new SystemReport(this, e, "MyBookingDetails", SystemReport.SEVERE);
			showMessage(getString(R.string.rb_loading_error), getString(R.string.rb_loading_error_message));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mActive = true;
		UbiAnalytics.getInstance().trackScreen("Rate Booking");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mActive = false; //so our dialogs won't blow up.
	}


	/**
	 * Fills the header from the booking, hooks each star bar to the complaint check, and wires
	 * submit and help. For a booking that already has a rating, every input becomes read-only and
	 * the stored rating is fetched; otherwise the form starts empty.
	 */
	private void initUI()
	{
        mComments = (UbiEditText) findViewById(R.id.comments);

		UbiTextView company = (UbiTextView) findViewById(R.id.company);
		company.setText(mBooking.getCompanyName());

		UbiTextView from = (UbiTextView) findViewById(R.id.from);
		UbiTextView to = (UbiTextView) findViewById(R.id.to);

		from.setText(mBooking.getFullFromAddress());
		to.setText(mBooking.getFullToAddress());

		UbiTextView date = (UbiTextView) findViewById(R.id.date);
		date.setText(CommonUtils.getDateString(mBooking.getDate(),"EEE dd-MMM-yy HH:mm"));

		mRatingOne = (RatingBar) findViewById(R.id.ratingOne);
		mRatingTwo = (RatingBar) findViewById(R.id.ratingTwo);
		mRatingThree = (RatingBar) findViewById(R.id.ratingThree);

		// All three bars use the same logic. Any change re-evaluates the complaint section,
		// including the programmatic setRating calls in DoGetRatingTask.
		mRatingOne.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				checkRatingsForComplaint();
			}
		});

		mRatingTwo.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				checkRatingsForComplaint();
			}
		});

		mRatingThree.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				checkRatingsForComplaint();
			}
		});


		mComplaintCB = (CheckBox) findViewById(R.id.complaintTick);
		// Keeps mComplaint in step with the box, including when hideComplaint unchecks it.
		mComplaintCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mComplaint = isChecked;
			}
		});

		UbiActionButton submit = (UbiActionButton) findViewById(R.id.submit);

		submit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Every criterion needs at least some stars. A zero on any bar blocks submission
				// with a prompt.
				if ((mRatingOne.getRating() == 0) || (mRatingTwo.getRating() == 0) || (mRatingThree.getRating() == 0))
				{
					showMessage(getResources().getString(R.string.rb_please_rate_title), getResources().getString(R.string.rb_please_rate));
				}
				else
				{
					if (!mCanUpdateRating)
					{

						showMessage(RateBooking.this.getResources().getString(R.string.rb_cannot_update_title),RateBooking.this.getResources().getString(R.string.rb_cannot_update));

					}
					else
					{
						// The post runs off the main thread; the task's onPostExecute handles the
						// response and shows the result dialog.
						AsyncTaskExecutor.execute(new DoSubmitRatingTask(), new Void[]{});
					}
				}
			}
		});

		UbiButton help = (UbiButton) findViewById(R.id.help);

		help.setOnClickListener(new View.OnClickListener()
		{
				@Override
			public void onClick(View arg0)
			{
				showMessage(RateBooking.this.getResources().getString(R.string.rb_help_title),RateBooking.this.getResources().getString(R.string.rb_help));
			}
		});

		// A rated booking is shown but not edited: submit and help disappear, the bars become
		// indicators, and the box and comments stop taking input before the stored rating is
		// loaded.
		if (mBooking.hasRating())
		{
			submit.setVisibility(View.GONE);
			help.setVisibility(View.GONE);

			mRatingOne.setIsIndicator(true);
			mRatingTwo.setIsIndicator(true);
			mRatingThree.setIsIndicator(true);

			mComplaintCB.setClickable(false);

            mComments.setEnabled(false);

			AsyncTaskExecutor.execute(new DoGetRatingTask(),new Void[]{});

		}

        // The destination row is shown only when the booking reports a destination.
        if (!mBooking.hasDestination(this))
        {
            LinearLayout to_ll = (LinearLayout) findViewById(R.id.b_rate_booking_to_ll);
            to_ll.setVisibility(View.GONE);
        }
        else
        {
            LinearLayout to_ll = (LinearLayout) findViewById(R.id.b_rate_booking_to_ll);
            to_ll.setVisibility(View.VISIBLE);
        }

	}

	/**
	 * Shows the complaint option when any bar is exactly one star. For example 1, 4, 5 shows it,
	 * while 2, 4, 5 hides it and clears the box.
	 */
	private void checkRatingsForComplaint()
	{
		if ((mRatingOne.getRating() == 1) || (mRatingTwo.getRating() == 1) || (mRatingThree.getRating() == 1))
		{
			showComplaint();
		}
		else
		{
			hideComplaint();
		}
	}

	private void showComplaint()
	{
		LinearLayout borderLL = (LinearLayout) findViewById(R.id.complaintLL);
    	borderLL.setVisibility(View.VISIBLE);
	}

	private void hideComplaint()
	{
		// Unchecking fires the checkbox listener, which resets mComplaint, so hiding the section
		// also withdraws the complaint.
		mComplaintCB.setChecked(false);
		LinearLayout borderLL = (LinearLayout) findViewById(R.id.complaintLL);
    	borderLL.setVisibility(View.GONE);
	}

	/**
	 * Runs on the background thread. It returns a parsed rating only for a 200 response; any other
	 * status, an I/O error or a parse failure yields null, which DoGetRatingTask treats as nothing
	 * to show.
	 */
	private JourneyRatingData getRatingASync()
	{
		JourneyRatingData rating = null;

		try
		{
			MyHttpResponse response = HTTPUtils.doHTTPGetRequest("https://api.rideservice.example/resources/ratings/forBooking/" + mBooking.getId(), C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("ubiC/RateBooking","getRatingASync status is " + response.getStatusCode());

			if (response.getStatusCode() == 200)
			{
				rating = new JourneyRatingData();
				rating.fromJson(new JSONObject(response.getContent()));
			}
		}
		catch(IOException e)
		{
			Logger.LOG("UbiC/RateBooking",e.toString());
		}
		catch(Exception e)
		{
			// Failures other than I/O, such as JSON parsing, are reported as severe; I/O errors
			// are only logged.
			new SystemReport(this, e, "RateBooking", SystemReport.SEVERE);
			Logger.LOG("UbiC/RateBooking",e.toString());
		}

		return rating;
	}

	/**
	 * Builds the body from the booking id, the trimmed comments, the three criteria, the rounded
	 * mean and the complaint flag, then posts it with the token. Errors never escape: an I/O error
	 * returns status -1, which the result dialog shows as an internet failure, and any other
	 * exception returns -2.
	 */
	private MyHttpResponse submitRatingASync()
	{
		MyHttpResponse response;

		try
		{
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("bookingId", mBooking.getId());
            jsonParam.put("comments", mComments.getText().toString().trim());
			JSONArray ratingArray = new JSONArray();

			JSONObject rating1Data1 = new JSONObject();

			RatingBar ratingOne = (RatingBar) findViewById(R.id.ratingOne);
			// A criterion is added only when its value is positive. Submit already requires all
			// three bars, so normally all three are present.
			if ( ratingOne.getRating() > 0)
			{
				rating1Data1.put("criteriaName", "driver");
				rating1Data1.put("criteriaValue", ratingOne.getRating());
				ratingArray.put(rating1Data1);
			}

			JSONObject rating2Data1 = new JSONObject();
			RatingBar ratingTwo = (RatingBar) findViewById(R.id.ratingTwo);
			if ( ratingTwo.getRating() > 0)
			{
				rating2Data1.put("criteriaName", "vehicle");
				rating2Data1.put("criteriaValue", ratingTwo.getRating());
				ratingArray.put(rating2Data1);
			}

			JSONObject rating3Data1 = new JSONObject();
			RatingBar ratingThree = (RatingBar) findViewById(R.id.ratingThree);
			if ( ratingThree.getRating() > 0)
			{
				rating3Data1.put("criteriaName", "punctuality");
				rating3Data1.put("criteriaValue", ratingThree.getRating());
				ratingArray.put(rating3Data1);
			}

			if ((ratingOne.getRating() > 0) || (ratingTwo.getRating() > 0) || (ratingThree.getRating() > 0))
			{
				JSONObject ratingData = new JSONObject();
				ratingData.put("ratingCriteria", ratingArray);
				jsonParam.put("ratingCriterias", ratingData);
			}

			// The bars return floats, so the mean keeps its fraction before rounding. For example
			// 5, 4, 4 gives 4.33 and mainValue 4, while 5, 5, 4 gives 4.67 and mainValue 5.
			mAverageRating = ((ratingOne.getRating() + ratingTwo.getRating() + ratingThree.getRating())/3);
			int avRating = Math.round(mAverageRating);


			jsonParam.put("mainCriteria", "general");

			jsonParam.put("mainValue", avRating);

			// isComplaint is sent only when true; otherwise the key is left out.
			if (mComplaint)
			{
				jsonParam.put("isComplaint", true);
			}

			response = HTTPUtils.doHTTPPostRequestWithToken("https://api.rideservice.example/resources/ratings/fromCustomer/", jsonParam.toString());
		}
		catch(IOException e)
		{
			response = new MyHttpResponse(-1,"");
			Logger.LOG("UbiC/RateBooking",e.toString());
		}
		catch(Exception e)
		{
			new SystemReport(this, e, "RateBooking", SystemReport.SEVERE);
			response = new MyHttpResponse(-2,"");
			Logger.LOG("UbiC/RateBooking",e.toString());
		}

		return response;
	}

	/**
	 * Loads the stored rating for an already rated booking and copies it into the read-only
	 * widgets.
	 */
	private class DoGetRatingTask extends AsyncTask<Void,Integer,JourneyRatingData>
	{
		@Override
		protected void onPreExecute()
		{
			// The dialog goes into the shared field, and this task's onPostExecute dismisses it
			// from there. The dismiss is wrapped so a failure there is ignored.
			mProgressDialog = new MyProgressDialog(RateBooking.this);
			mProgressDialog.showTitle((RateBooking.this.getResources().getString(R.string.waitWhileLoading)));
			mProgressDialog.showMessage((RateBooking.this.getResources().getString(R.string.pdg_load_rating)));
		}

		@Override
		protected JourneyRatingData doInBackground(Void... params)
		{
			return getRatingASync();
		}

		@Override
		protected void onPostExecute(JourneyRatingData rating)
		{
			try
			{
				mProgressDialog.dismiss();
			}
			catch (Exception e)
			{

			}
			if (rating != null)
			{
				try
				{
					// Setting the bars fires the change listeners, so the complaint section
					// follows a loaded one-star value just as it would for user input.
					mRatingOne.setRating(rating.getDriverRating());
					mRatingTwo.setRating(rating.getCarRating());
					mRatingThree.setRating(rating.getPunctualityRating());

					// A stored complaint forces the section visible even when no bar has one star.
					if (rating.isComplaint())
					{

						showComplaint();
						mComplaintCB.setChecked(rating.isComplaint());
						mComplaint = true;
					}

                    mComments.setText(rating.getComments());

					// The booking's age is measured from its date to now in milliseconds. The flag
					// is cleared only here, so a booking whose rating never loads stays updatable.
					Date now = new Date();

					// no more updates once the booking is older than 14 days
					if (now.getTime() - mBooking.getDate().getTime() > 1209600000L)
					{
						mCanUpdateRating = false;
					}
				}
				catch (Exception e)
				{

				}
			}
		}
	}

	/**
	 * Posts the rating and reports the outcome in a custom dialog. The dialog's message and share
	 * section depend on the status code, the complaint flag and the mean.
	 */
	private class DoSubmitRatingTask extends AsyncTask<Void,Integer,MyHttpResponse>
	{
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new MyProgressDialog(RateBooking.this);
			mProgressDialog.showTitle((RateBooking.this.getResources().getString(R.string.waitWhileProcessing)));
			mProgressDialog.showMessage((RateBooking.this.getResources().getString(R.string.pdg_submit_rating)));
		}

		@Override
		protected MyHttpResponse doInBackground(Void... params)
		{
			return submitRatingASync();
		}

		@Override
		protected void onPostExecute(final MyHttpResponse response)
		{
			try
			{
				mProgressDialog.dismiss();
			}
			catch (Exception e)
			{

			}

            // The booking list downloader service is started after every submit attempt, whether
            // it succeeded or not.
            Intent intent = new Intent(RateBooking.this, BookingListDownloaderService.class);
            startService(intent);

			final Dialog dialog = new Dialog(RateBooking.this);
			dialog.setTitle(RateBooking.this.getResources().getString(R.string.rb_confirm_title));
			dialog.setContentView(R.layout.b_rate_booking_popup);

			ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
			contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor(getResources()));

			UbiActionButton share = (UbiActionButton) dialog.findViewById(R.id.share);
			final LinearLayout shareLL = (LinearLayout) dialog.findViewById(R.id.shareLL);

			// Share sends a plain-text intent with the app market link through a chooser; any
			// failure is swallowed.
			share.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.rb_shareAppBody));
						intent.putExtra(Intent.EXTRA_TEXT, ApplicationConfiguration.getInstance().getPublisher().getAppMarketUrl());
						Intent chooser = Intent.createChooser(intent, PlaceHolderString.getString(RateBooking.this.getResources(), R.string.rb_shareAppChooserTitle_format));
						startActivity(chooser);
					}
					catch(Exception e)
					{

					}
				}
			});

			UbiDialogTextView message = (UbiDialogTextView) dialog.findViewById(R.id.message);

			// Only 200 and 201 count as success. On failure, -1 gives the no-connection message
			// and a 403 containing the server's cannot-be-rated text gives the booking message.
			// Anything else, -2 included, gives the generic failure. The share section is hidden
			// in all three cases.
			if ((response.getStatusCode() != 200) && (response.getStatusCode() != 201))
			{
				dialog.setTitle(RateBooking.this.getResources().getString(R.string.rb_confirmnot_title));
				Logger.LOG("UbiC/RateBooking","status code for rate booking is " + response.getStatusCode() + " and content is " + response.getContent());
				if (response.getStatusCode() == -1)
				{
					message.setText(RateBooking.this.getResources().getString(R.string.rb_confirm_fail_internet));
					shareLL.setVisibility(View.GONE);

				}
				else if ((response.getStatusCode() == 403) && (response.getContent().contains("booking cannot be rated now")))
				{
					message.setText(RateBooking.this.getResources().getString(R.string.rb_confirm_fail_booking));
					shareLL.setVisibility(View.GONE);
				}
				else
				{
					message.setText(RateBooking.this.getResources().getString(R.string.rb_confirm_fail));
					shareLL.setVisibility(View.GONE);
				}
			}
			else
			{
				// On success, a complaint gets the negative message with no sharing. Otherwise the
				// positive message shows, and sharing stays visible only when the mean is at least
				// 3.5.
				if (mComplaint)
				{
					message.setText(RateBooking.this.getResources().getString(R.string.rb_confirm_neg));
					shareLL.setVisibility(View.GONE);
				}
				else
				{
					message.setText(RateBooking.this.getResources().getString(R.string.rb_confirm_pos));

					if (mAverageRating < 3.5)
					{
						shareLL.setVisibility(View.GONE);
					}
				}
			}

			UbiStandardButton ok = (UbiStandardButton) dialog.findViewById(R.id.ok);

			final MyHttpResponse responseF = response;

			ok.setOnClickListener(new View.OnClickListener()
			{
	    		@Override
		        public void onClick(View v)
		        {
	    			dialog.dismiss();

	    			// Only a successful submit closes the activity; after a failure the form stays
	    			// open for another try.
	    			if ((responseF.getStatusCode() == 200) || (responseF.getStatusCode() == 201))
	    			{
	    				finish();
	    			}
		        }
			});

			// A failure to show the dialog is swallowed, leaving no result on screen.
			try
			{
				dialog.show();
			}
			catch (Exception e)
			{

			}

		}
	}




	/**
	 * Queues an alert with a single no-op OK button on the handler. If the activity is paused when
	 * the alert runs, it is logged and dropped.
	 */
	private void showMessage(final String title,final String message)
	{
		mHandler.post(new Runnable(){
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(RateBooking.this);
				AlertDialog alert = builder.create();
				alert.setTitle(title);
				alert.setMessage(message);

				alert.setButton(RateBooking.this.getString(R.string.rb_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// do nothing
					}
				});

				if (mActive)
				{
					alert.show();
				}
				else
				{
					Logger.LOG("UbiC/RateBooking","Can't display dialog, activity isn't currently on screen");
				}
			}});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
