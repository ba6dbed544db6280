/*
 * Shows one booking held by the hosting BookingDetailsv2 activity, keeps it fresh from the server
 * and offers cancel, call, book-again and book-return actions. onActivityCreated binds the views
 * once through initUI. Each onResume copies mData from the host, draws it with loadUI and starts
 * DoFetchBookingDetailsTask. That task calls updateBookingDetailsASync, which swaps in a newer
 * copy of the booking when the ids match, and while the status id stays 0 it schedules another
 * fetch every 20 seconds. The mActive flag, set between onResume and onPause, decides whether
 * fetched data is redrawn, whether polling continues and whether message dialogs are shown.
 */
package com.mellabex.library.booking.fragments;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.UbiFragment;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.booking.Map;
import com.mellabex.library.data.C;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.JourneyData;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.CancelBookingNetworkCommand;
import com.mellabex.library.networkutils.commands.DownloadCustomerDetailsNetworkCommand;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the four action buttons bound in initUI; onClick tells them
 * apart by view id.
 */
public class BookingInfo extends UbiFragment implements OnClickListener {
	/**
	 * All views are looked up through getActivity().findViewById rather than the fragment's own
	 * view, so they must exist in the activity's current hierarchy.
	 */
	private UbiColouredTextView txtDate, txtBookingStatus, txtOrigin, txtDestination, txtVehicle, txtPrice, txtComments, textBookingId, txtComPhone, txtComp, txtCreated;
	private UbiColouredTextView txtJourneyDate, txtJourneyTime;
	private UbiActionButton btnFavorite;
	private UbiActionButton btnSafe;
	private ImageView imgStatus;
	/**
	 * Same object as the host's BookingDetailsv2.mData until a fetch replaces both; bookAgain,
	 * bookReturnJourney and the cancel handler change it in place, so the host sees those changes
	 * too.
	 */
	private BookingData mData;
	private UbiStandardButton mCancelBookingB = null;
	private UbiActionButton mBookAgainB = null;
	private UbiStandardButton mCancelByCallB = null, mBookReturnB = null;
	/**
	 * True only between onResume and onPause; background results and dialogs check it before
	 * touching the screen.
	 */
	private boolean mActive = false;
	/**
	 * Stops a second blank-name warning from stacking on an open one; cleared by that warning's
	 * dismiss listener.
	 */
	private boolean isPopupOpen = false;

	/**
	 * Sets the action bar title through the host, which must be a UbiActivity or the cast throws.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((UbiActivity)getActivity()).setActionBarTitleFromFragment(getResources().getString(R.string.b_bdt_booking));
		return inflater.inflate(R.layout.b_bookinginfo, container, false);
	}
	
	/**
	 * Views are bound here, after the layout from onCreateView is attached, because they are found
	 * through the activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUI();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mActive = true;
		// The host must be a BookingDetailsv2; mData is re-read on every resume so a copy replaced
		// by an earlier fetch is picked up.
		mData = ((BookingDetailsv2)getActivity()).mData;
		// The fetch is started before loadUI, so the cached booking is drawn at once and redrawn
		// only if the fetch finds a newer copy.
		AsyncTaskExecutor.execute(new DoFetchBookingDetailsTask(), new Void[] {});
		loadUI();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mActive = false;
	}
	
	/**
	 * Only hides the favourite button; initUI calls it when is118() is true.
	 */
	private void setUp118Fonts() {
		((UbiButton)getActivity().findViewById(R.id.btnFavorate)).setVisibility(View.GONE);
	}
		
	private void initUI() {
		if(MellabexLib.is118()) {
			setUp118Fonts();
		}
		btnFavorite = (UbiActionButton) getActivity().findViewById(R.id.btnFavorate);
		// The listener is still attached when the button is hidden, and loadUI repeats this check
		// because its database check can make the button visible again.
		if(!ApplicationConfiguration.getInstance().getFunctionality().isFavouriteCompaniesEnabled()) btnFavorite.setVisibility(View.GONE);
		btnFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the shared mData, so the name set in the dialog is written onto the
				// displayed booking itself.
				addJourneyToFavourites(mData);
			}
		});
		btnSafe = (UbiActionButton) getActivity().findViewById(R.id.btnSafe);
		imgStatus = (ImageView) getActivity().findViewById(R.id.imvBookingStatus);
		txtDate = (UbiColouredTextView) getActivity().findViewById(R.id.txtDate);
		txtBookingStatus = (UbiColouredTextView) getActivity().findViewById(R.id.txtBookingStatus);
		txtOrigin = (UbiColouredTextView) getActivity().findViewById(R.id.txtOrigin);
		txtDestination = (UbiColouredTextView) getActivity().findViewById(R.id.txtAddress01);
		txtVehicle = (UbiColouredTextView) getActivity().findViewById(R.id.txtVehicle);
		txtPrice = (UbiColouredTextView) getActivity().findViewById(R.id.txtPrice);
		txtComments = (UbiColouredTextView) getActivity().findViewById(R.id.txtComments);
		txtCreated = (UbiColouredTextView) getActivity().findViewById(R.id.TextCreated);
		textBookingId = (UbiColouredTextView) getActivity().findViewById(R.id.txtSubTitle);
		txtComp = (UbiColouredTextView) getActivity().findViewById(R.id.txtNameComp);
		txtComPhone = (UbiColouredTextView) getActivity().findViewById(R.id.txtPhoneComp);
		
		txtJourneyDate = (UbiColouredTextView) getActivity().findViewById(R.id.b_bookinginfo_date_journey_tv);
		txtJourneyTime = (UbiColouredTextView) getActivity().findViewById(R.id.b_bookinginfo_time_journey_tv);
		
		mCancelBookingB = (UbiStandardButton)getActivity().findViewById(R.id.b_bookinginfo_cancel_b);
		mBookAgainB = (UbiActionButton)getActivity().findViewById(R.id.b_bookinginfo_bookagain_b);
		mCancelByCallB = (UbiStandardButton)getActivity().findViewById(R.id.b_bookinginfo_calltomodify_b);
		mBookReturnB = (UbiStandardButton) getActivity().findViewById(R.id.b_bookinginfo_bookreturn_b);
		

		// One listener for all four buttons; cancel, call, return and book-again are dispatched in
		// onClick.
		mCancelBookingB.setOnClickListener(this);
		mBookAgainB.setOnClickListener(this);
		mCancelByCallB.setOnClickListener(this);
		mBookReturnB.setOnClickListener(this);
	}
	
	/**
	 * Needs initUI to have run, since it writes to the bound fields and reads mData without null
	 * checks.
	 */
	public void loadUI() {
		LinearLayout companyAndPhoneLL = (LinearLayout) getActivity().findViewById(R.id.companyAndPhoneLL);
		// Hidden first so that only the statuses that call for it below make the company row
		// visible.
		companyAndPhoneLL.setVisibility(View.GONE);

		txtOrigin.setText(mData.getFullFromAddress());
		txtDestination.setText(mData.getFullToAddress());
				
		String payment = getResources().getString(R.string.cash);
		// Payment type 1 picks the card label, 2 the prepaid label and any other value keeps the
		// cash label.
		if(mData.getPaymentType() == 1) {
			payment = getResources().getString(R.string.card);
		} else if (mData.getPaymentType() == 2) {
			payment = getResources().getString(R.string.prepaid);
		}
		
		// An exact price wins; otherwise a range is shown only when both ends exist; e.g. price
		// null, min 10, max 15 gives the two-value format, and min 10 with max null falls through
		// to the placeholder text.
		if(mData.getPrice()!=null) {
			txtPrice.setText(payment+"   "+ CurrencyUtils.getFormattedCurrencyWithSymbol(mData.getPrice(), mData.getCurrency()));
		} else if(mData.getMinPrice()!=null && mData.getMaxPrice()!=null) {
			txtPrice.setText(payment+"   "+ CurrencyUtils.getFormattedCurrencyWithSymbol(mData.getMinPrice(), mData.getMaxPrice(), mData.getCurrency()));
		} else {
			txtPrice.setText(PlaceHolderString.getString(getResources(), R.string.b_su_quoting_no_price_format));
		}

		
		txtVehicle.setText(mData.getVehicleType().getName() + " " + mData.getVehicleType().getPassengersCapacity() + " "
				+ getResources().getString(R.string.Seater));

		RatingBar pass = (RatingBar) getActivity().findViewById(R.id.pass);
		// Star count and rating are both the passenger count, so every star is filled; 3
		// passengers give three full stars.
		pass.setNumStars(mData.getPassenger());
		pass.setRating(mData.getPassenger());

		txtComments.setText(mData.getComments());
		
		// Hidden by default and shown only if the favourites check below passes.
		btnFavorite.setVisibility(View.GONE);
		
		// An unparsable or missing creation date leaves the field blank instead of failing the
		// whole screen.
		try {
			Date bookingCreated = CommonUtils.getDate(mData.getCreated());
			txtCreated.setText(DateDisplay.getFormattedDateOneLineNotASAP(bookingCreated, getActivity()));
		} catch (Exception e) {
			txtCreated.setText("");
		}
		textBookingId.setText(getResources().getString(R.string.Bid) + " " + mData.getId());
		txtDate.setText(DateDisplay.getFormattedDateOneLineNotASAP(mData.getDate(),
				getActivity()));
		txtJourneyDate.setText(DateDisplay.getFormattedDateShort(mData.getDate(), getActivity()));
		txtJourneyTime.setText(DateDisplay.getTimeWithoutDate(mData.getDate()));

		try {
			// Shown only when the booking is not already a favourite and is118() is false; a
			// database error hides it.
			if (!DBHelper.getInstance(getActivity()).isBookingInFavourite(mData.getId())
					&& !MellabexLib.is118())
				btnFavorite.setVisibility(View.VISIBLE);
			else
				btnFavorite.setVisibility(View.GONE);
		} catch (Exception ex) {
			Logger.LOG("UbiC/BookingInfo", "db not opened, couldn't check favourites status");
			btnFavorite.setVisibility(View.GONE);
		}

		// Default is the icon visible and the spinner hidden; status 0 swaps these below.
		ProgressBar statusProgress = (ProgressBar) getActivity().findViewById(R.id.imvBookingStatusProgress);
		statusProgress.setVisibility(View.GONE);
		imgStatus.setVisibility(View.VISIBLE);
		
		// Each of these status checks matches its own set of ids, so at most one applies; an id
		// not listed leaves the status text and icon background as they were.
		if (mData.getStatusId() == 0) {
			imgStatus.setBackgroundResource(R.drawable.activity_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_new));
			statusProgress.setVisibility(View.VISIBLE);
			imgStatus.setVisibility(View.INVISIBLE);
		}
		// Ids 1 and 2 share the booked label and also show the company name and phone row; ids 3
		// and 45 below do the same.
		if (mData.getStatusId() == 1 || mData.getStatusId() == 2) {
			imgStatus.setBackgroundResource(R.drawable.tick_status);
			try {
				companyAndPhoneLL.setVisibility(View.VISIBLE);
				txtComp.setText(mData.getCompanyName());
				txtComPhone.setText(mData.getCompanyPhone());
			} catch (Exception e) {
				new SystemReport(this.getActivity(), e, "BookingDetails", SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingDetails", "loadUI(): "+e.toString());
			}
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_booked));
		}

		if (mData.getStatusId() == 3) {
			imgStatus.setBackgroundResource(R.drawable.tick_status);
			try {
				companyAndPhoneLL.setVisibility(View.VISIBLE);
				txtComp.setText(mData.getCompanyName());
				txtComPhone.setText(mData.getCompanyPhone());
			} catch (Exception e) {
				new SystemReport(this.getActivity(), e, "BookingDetails", SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingDetails", "loadUI(): "+e.toString());
			}
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_executed));
		}
		
		// Three ids share one label and the tick icon.
		if (mData.getStatusId() == 6 || mData.getStatusId() == 73 || mData.getStatusId() == 74) {
			imgStatus.setBackgroundResource(R.drawable.tick_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_billed));
		}
		
		if (mData.getStatusId() == 71) {
			imgStatus.setBackgroundResource(R.drawable.tick_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_refunded_by_company));
		}
		
		if (mData.getStatusId() == 72) {
			imgStatus.setBackgroundResource(R.drawable.tick_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_refunded_by_admin));
		}

		// Ids 4, 44, 31, 45, 46 and 5 all use the decline icon, each with its own label.
		if (mData.getStatusId() == 4) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_cancelled_by_user));
		}
		
		if (mData.getStatusId() == 44) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_cancelled_by_account));
		}
		
		if (mData.getStatusId() == 31) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_no_show));
		}
		
		if (mData.getStatusId() == 45) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			try {
				companyAndPhoneLL.setVisibility(View.VISIBLE);
				txtComp.setText(mData.getCompanyName());
				txtComPhone.setText(mData.getCompanyPhone());
			} catch (Exception e) {
				new SystemReport(this.getActivity(), e, "BookingDetails", SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingDetails", "loadUI(): "+e.toString());
			}
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_cancelled_by_company));
		}
		
		if (mData.getStatusId() == 46) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_cancelled_by_admin));
		}
		
		if (mData.getStatusId() == 5) {
			imgStatus.setBackgroundResource(R.drawable.decline_status);
			txtBookingStatus.setText(getResources().getString(R.string.bd_status_expired));
		}
		
		// A metered fare, compared ignoring case, hides the drop-off row and overwrites the price
		// text set above; a null fare type keeps the drop-off row shown.
		String fareType = mData.getFareType();
		LinearLayout dropOffLL = (LinearLayout) getActivity().findViewById(R.id.lnrAddress);
		if (fareType != null && fareType.equalsIgnoreCase("metered")) {
			dropOffLL.setVisibility(View.GONE);
			
			txtPrice.setText(getString(R.string.b_su_metered_fare));
		} else {
			dropOffLL.setVisibility(View.VISIBLE);
		}
		
		// Repeated after the database check because that check may have made the button visible
		// again.
		if (!ApplicationConfiguration.getInstance().getFunctionality().isFavouriteCompaniesEnabled()) btnFavorite.setVisibility(View.GONE);
		
		// The call button needs a non-empty company phone, since onClick dials it directly.
		if(mData.getCompanyPhone() != null && !mData.getCompanyPhone().equals(""))
			mCancelByCallB.setVisibility(View.VISIBLE);
		else
			mCancelByCallB.setVisibility(View.GONE);
		
		// Cancel shows only for a future journey with status id 2 or lower; e.g. status 1 tomorrow
		// shows it, while status 3 or any past date hides it.
		if(mData.getDate().before(new Date()) || mData.getStatusId() > 2)
			mCancelBookingB.setVisibility(View.GONE);
		else
			mCancelBookingB.setVisibility(View.VISIBLE);
		
		// A return trip is offered only when the booking has a destination, because
		// bookReturnJourney swaps origin and destination.
		if(!mData.hasDestination(getActivity())) {
			mBookReturnB.setVisibility(View.GONE);
		} else {
			mBookReturnB.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Asks for a name and stores the journey as a favourite. After a duplicate or a blank name,
	 * the journey's name is cleared and this same dialog opens again.
	 */
	private void addJourneyToFavourites(final JourneyData journey) {
		// Inflated with a null root because the view is placed into the dialog by setView, not
		// into a parent layout.
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_favlocation_name, null);
		AlertDialog.Builder b = new Builder(
				getActivity());
		final AlertDialog a = b.create();
		// Requested on the created dialog before show, which the window feature needs.
		a.requestWindowFeature(Window.FEATURE_NO_TITLE);
		a.setView(view);
		a.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						UbiEditText edtName = (UbiEditText) view.findViewById(R.id.edtName);
						// Trimmed so a name of only spaces counts as blank and takes the warning
						// branch.
						String strName = edtName.getText().toString().trim();
						if (strName != null && !strName.equals("")) {
							try {
								journey.setJourneyName(strName);
								// A false result leads to the already-exists alert, whose OK
								// clears the name and reopens this naming dialog.
								boolean success = DBHelper.getInstance(getActivity()).addToFavoriteBooking(journey);
								if (!success) {
									AlertDialog.Builder b = new Builder(
											getActivity());
									AlertDialog a = b.create();
									a.setTitle(getString(R.string.alert));
									a.setMessage(getString(R.string.favExist));
									a.setButton(getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													journey.setJourneyName("");
													addJourneyToFavourites(journey);
												}
											});
									a.show();
								} else {
									((UbiButton)getActivity().findViewById(R.id.btnFavorate)).setVisibility(View.GONE);
									showMessage(getResources()
											.getString(R.string.bd_fav_title),
											getResources().getString(
													R.string.bd_fav));
								}

							} catch (Exception ex) {
								// Any failure while saving is reported and shown as a favourites
								// error; the journey keeps the name that was set.
								new SystemReport(getActivity(), ex, "BookingInfo", SystemReport.SEVERE);
								showMessage(
										getResources().getString(
												R.string.b_bit_fav_error_title),
										getResources().getString(
												R.string.b_bit_fav_error));
							}

						}else {
							// Without this flag, repeated blank submissions could open several
							// warnings at once.
							if(!isPopupOpen) {
								isPopupOpen = true;
								AlertDialog.Builder b = new Builder(
										getActivity());
								final AlertDialog a = b.create();
								a.setMessage(getResources().getString(R.string.validName));
								a.setButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												journey.setJourneyName("");
												addJourneyToFavourites(journey);
											}
										});
								a.show();
								// Clears the flag whenever the warning closes, including after OK
								// reopens the naming dialog.
								a.setOnDismissListener(new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										isPopupOpen = false;
									}
								});
							}
						}
					}
				});
		// The cancel button has no action of its own; the alert dialog closes itself after the
		// click.
		a.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		a.show();

	}
	
	/**
	 * Builds a one-button dialog from the error_one_button layout; it is shown only while mActive,
	 * and any exception from show is swallowed.
	 */
	private void showMessage(String title, String message) {

		final Dialog dialog1 = new Dialog(getActivity());
		dialog1.setTitle(title);
		dialog1.setContentView(R.layout.error_one_button);
		UbiDialogTextView messageTV = (UbiDialogTextView) dialog1.findViewById(R.id.message);
		messageTV.setText(message);
		ScrollView contentBack = (ScrollView) dialog1.findViewById(R.id.mainSV);
		// Background colour comes from the app's dynamic colour settings rather than the layout.
		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor(getResources()));
		UbiActionButton yes = (UbiActionButton) dialog1.findViewById(R.id.yes);
		yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog1.dismiss();
			}
		});
		try {
			if (mActive) {
				dialog1.show();
			}
		} catch (Exception e) {
		}	
	}
	
	/**
	 * Runs on the task's background thread; returns true only when a booking with mData's id is
	 * found, after storing it in both the host and this fragment.
	 */
	private boolean updateBookingDetailsASync() throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			IOException, JSONException {

		BookingData b;
		boolean found = false;
		/*
		* If we have no username / password yet don't try to connect to the
		* server.
		*/

		if (!Customer.getUserName().equals("") && Customer.isLoggedIn() && mData != null)
		{			
			// Asks for the first 100 bookings only, so a booking further down that list is never
			// matched and the result is false.
			String URL = "https://api.booking-service.example/resources/bookings/?start=0&max=" + 100;
			MyHttpResponse result = HTTPUtils.doHTTPGetRequest(URL, C.HTTP_HEADER_CONTENT_TYPE_JSON);

				Logger.LOG("UbiC/BookingInfo",
						"updateBookingDetailsASync() status is " + result.getStatusCode());		
					
				// Only a 200 reply with a non-empty body is parsed; anything else falls through to
				// false.
				if(result.getStatusCode() == 200 && result.getContent() != null && !result.getContent().equals("")) {
					JSONObject jObj = new JSONObject(result.getContent());		
					if(jObj.has("booking")) {
						JSONArray jArray;
						
						// The "booking" value may be an array or a single object; getJSONArray
						// throws on an object, and the null then selects the single-object branch.
						try {
							jArray = jObj.getJSONArray("booking");
						} catch(Exception e) {
							jArray = null;
						}
						
						if(jArray == null) {
							JSONObject json_data = jObj.getJSONObject("booking");
							found = false;
							b = new BookingData();
							try {
								b.fromJson(json_data);	
								found = true;
							} catch (ParseException ex) {
								if(!found) new SystemReport(getActivity(), ex, "BookingInfo", SystemReport.SEVERE);
							} catch (JSONException ex) {
								if(!found) new SystemReport(getActivity(), ex, "BookingInfo", SystemReport.SEVERE);
							}
							// A match replaces the host's booking first, then this fragment
							// re-reads it so both refer to the same new object.
							if(b.getId() == mData.getId()) {
								((BookingDetailsv2)getActivity()).mData = b;
								mData = ((BookingDetailsv2)getActivity()).mData;
								return(true);
							}
						} else {
							// The loop stops at the first booking whose id matches; later entries
							// are not parsed.
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject json_data = jArray.getJSONObject(i);
								
								b = new BookingData();
								found = false;
								try {
									b.fromJson(json_data);
									found = true;
								} catch (ParseException ex) {
									if(!found) new SystemReport(getActivity(), ex, "BookingInfo", SystemReport.SEVERE);
								} catch (JSONException ex) {
									if(!found) new SystemReport(getActivity(), ex, "BookingInfo", SystemReport.SEVERE);
								}
								try {
									// Only a successfully parsed entry can match, so a malformed
									// entry is reported and skipped.
									if(found && b.getId() == mData.getId()) {
										((BookingDetailsv2)getActivity()).mData = b;
										mData = ((BookingDetailsv2)getActivity()).mData;
										return(true);
									}
								} catch (Exception ex) {
								}

							}			
						}		
					}		
				}				
		}
		// Reached on no match, a failed request, a missing "booking" key or an unmet precondition.
		return(false);
	}
	
	/**
	 * Each run fetches once and, if the booking still has status 0, schedules a fresh task
	 * instance, since an AsyncTask can execute only once.
	 */
	private class DoFetchBookingDetailsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updated = false;
			try {
				// Any exception leaves updated false; crypto errors are reported as warnings, JSON
				// and other errors as severe.
				updated = updateBookingDetailsASync();
			} catch (InvalidKeyException e) {
				new SystemReport(getActivity(), e, "BookingInfo", SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: "+e.toString());
			}catch (NoSuchAlgorithmException e) {
				new SystemReport(getActivity(), e, "BookingInfo", SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: "+e.toString());
			}catch (NoSuchPaddingException e) {
				new SystemReport(getActivity(), e, "BookingInfo", SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: "+e.toString());
			}catch (InvalidAlgorithmParameterException e) {
				new SystemReport(getActivity(), e, "BookingInfo", SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: "+e.toString());
			}catch (IllegalBlockSizeException e) {
				new SystemReport(getActivity(), e, "BookingInfo", SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: "+e.toString());
			}catch (BadPaddingException e) {
				new SystemReport(getActivity(), e, "BookingInfo", SystemReport.WARNING);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: "+e.toString());
			}catch (IOException e) {
				// Network failures are only logged, not reported, since they are expected while
				// offline.
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: "+e.toString());
			}catch (JSONException e) {
				new SystemReport(getActivity(), e, "BookingInfo", SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: "+e.toString());
			}catch (Exception e) {
				new SystemReport(getActivity(), e, "BookingInfo", SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingInfo", "DoFetchBookingDetailsTask: "+e.toString());
			}
			return (updated);
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// Redraws only when the fetch found the booking and the fragment is still resumed;
			// errors from the redraw are swallowed.
			if(updated && mActive) {
				try {
					loadUI();
				} catch(Exception e) {
				
				}
			}
					
			// keep polling while the booking is still new
			if(mActive && mData !=null && mData.getStatusId() == 0) {
				// delay for 20 seconds before trying to update booking in progress
				Handler h = new Handler();
				// The Handler is created in onPostExecute on the main thread, so the runnable runs
				// there after 20000 ms; e.g. a booking with status 0 is re-fetched at 20 s, 40 s
				// and so on until its status changes or the fragment is paused when a fetch ends.
				Runnable r = new Runnable() {
					public void run() {
						AsyncTaskExecutor.execute(new DoFetchBookingDetailsTask(), new Void[] {});
					}
				};
				h.postDelayed(r, 20000);
			}		
		}
	}
	
	/**
	 * Clears per-journey choices (notice -1, no minimum price, one passenger, no large luggage,
	 * fresh optional data) on the shared booking, then opens the map screen with it.
	 */
	private void bookAgain() {
		mData.getVehicleType().setNotice(-1);
		mData.setMinPrice(null);
		mData.setJourneyPassengers(1);
		mData.setLargeLuggage(0);
		
		// reset everything else
		mData.setJourneyOptionalData(new JourneyOptionalData());
		
		Intent notifyIntent = new Intent(getActivity(), Map.class);
		notifyIntent.putExtra("menu_on", true);
		notifyIntent.putExtra("isStart", true);
		notifyIntent.putExtra("com.mellabex.library.model.BookingData", mData);
		// With CLEAR_TOP and SINGLE_TOP, an existing map screen in the task is reused and the
		// activities above it are closed instead of a new copy being stacked.
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(notifyIntent);						
	}
	
	/**
	 * Applies the same resets as bookAgain and also swaps the ends, so a trip A to B is offered as
	 * B to A.
	 */
	private void bookReturnJourney() {
		mData.getVehicleType().setNotice(-1);
		mData.setMinPrice(null);
		mData.setJourneyPassengers(1);
		mData.setLargeLuggage(0);
		
		// reset everything else
		mData.setJourneyOptionalData(new JourneyOptionalData());
		
		// Holds the origin so it is not lost when the destination is copied over it.
		PlaceData from = mData.getFrom();
		mData.setFrom(mData.getTo());
		mData.setTo(from);
		
		Intent notifyIntent = new Intent(getActivity(), Map.class);
		notifyIntent.putExtra("menu_on", true);
		notifyIntent.putExtra("isStart", true);
		notifyIntent.putExtra("com.mellabex.library.model.BookingData", mData);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(notifyIntent);
	}
	
	/**
	 * Makes the host's pager rebuild its pages; the host must have a ViewPager with id pager and a
	 * FragmentStatePagerAdapter, or the casts fail.
	 */
	private void reloadBookingInfo() {
		ViewPager mainActivityViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter)mainActivityViewPager.getAdapter();
        adapter.notifyDataSetChanged();
	}
	
	/**
	 * Receives the result of CancelBookingNetworkCommand; status 0 is treated as success and any
	 * other value as failure.
	 */
	private NetworkCommandResponseInterface mCancelBookingResponseHandler = new NetworkCommandResponseInterface() {

		@Override
		public void onNetworkCommandCompletedExecution(
				int withStatus,
				Object... andResponseParamsIfAny) {

			if(withStatus == 0) {
				// For payment type 2 the customer details are downloaded again after cancelling,
				// with no response handler.
				if(mData.getPaymentType() == 2) {
					new DownloadCustomerDetailsNetworkCommand().execute(getActivity(), null);
				}
				
				// The first response parameter is read as the message to show; null falls back to
				// the standard cancelled text.
				String message = (String) andResponseParamsIfAny[0];
				
				if(message == null) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.b_bdt_cancelled), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
				
				// Set locally without waiting for a fetch; loadUI then shows id 4 with the decline
				// icon and hides the cancel button because the id is above 2.
				mData.setStatusId(4);
				reloadBookingInfo();
			} else {
				// On failure the booking is left unchanged and only an error toast is shown.
				Toast.makeText(getActivity(),
						getResources().getString(R.string.b_bdt_cancel_error),
						Toast.LENGTH_LONG).show();
			}
			
			
		}
		
	};

	/**
	 * Dispatches by view id to the four buttons bound in initUI; clicks from any other view do
	 * nothing.
	 */
	@Override
	public void onClick(View view) {

		int id = view.getId();

		if(id == R.id.b_bookinginfo_bookagain_b) {
			bookAgain();
		}
		
		else	

		if(id == R.id.b_bookinginfo_calltomodify_b) {			
			// Reachable only when loadUI found a non-empty company phone and showed this button.
			CommonUtils.callAPhoneNumber(mData.getCompanyPhone());			
		}
		else

		if(id == R.id.b_bookinginfo_cancel_b) {
			// Asks for confirmation first; only the confirm choice sends the cancel command, whose
			// result arrives in mCancelBookingResponseHandler.
			DialogUtils.showTwoButtonDialog(getActivity(), getResources().getString(R.string.app_name),
					getResources().getString(R.string.bd_cancel_b) + " ?", new DialogResponseHandlerInterface() {

						@Override
						public void onConfirmationSelection(Object arg) {
							new CancelBookingNetworkCommand().execute(getActivity(), mCancelBookingResponseHandler, mData);
						}

						@Override
						public void onCancellationSelection() {
						}
			});

		} else if(id == R.id.b_bookinginfo_bookreturn_b) {
			// Changes the shared booking before leaving, so the host's copy also has its ends
			// swapped.
			bookReturnJourney();
		}
	}
}
