/*
 * Read-only view of a saved favourite journey, with an action to book it again. onCreate reads a
 * BookingData parcel from the intent extra keyed by its class name. initUI then fills origin,
 * destination, price, vehicle, passenger stars, comments and status from it, and hides the layout
 * sections that do not apply, including the cancel button. The options menu relabels the shared
 * action item; selecting it resets the booking's per-trip values and starts Map with the same
 * BookingData, so a new booking begins from this journey.
 */
package com.mellabex.library.otheractivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.booking.Map;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;

public class FavouriteJourneyDetails extends UbiActivity
{
	private UbiColouredTextView txtBookingStatus;
	private UbiColouredTextView txtOrigin;
	private UbiColouredTextView txtDestination;
	private UbiColouredTextView txtVehicle;
	private UbiColouredTextView txtPrice;
	private UbiColouredTextView txtComments;
	/**
	 * Filled in onCreate and shared by initUI and onOptionsItemSelected, which modifies it before
	 * passing it on.
	 */
	private BookingData data;
	private UbiButton cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.favourite_journey_details);

		// Extract bookingData from intent
		try
		{
			// The extra key is the class name, the same key onOptionsItemSelected uses when
			// handing the booking to Map.
			data = getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
		}
		catch (Exception e)
		{
			new SystemReport(this, e, "MyBookingDetails", SystemReport.SEVERE);
			Logger.LOG("UbiC/MyBookingDetails", "onCreate: " + e.toString());
		}

		// Init UI
		initUI();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Favourite Journey Details");
	}

	private void initUI()
	{
		// Status Text
		txtBookingStatus = (UbiColouredTextView) findViewById(R.id.txtBookingStatus);

		// Booking Details txt
		txtOrigin = (UbiColouredTextView) findViewById(R.id.txtOrigin);
		txtDestination = (UbiColouredTextView) findViewById(R.id.txtAddress01);
		txtVehicle = (UbiColouredTextView) findViewById(R.id.txtVehicle);
		txtPrice = (UbiColouredTextView) findViewById(R.id.txtPrice);
		txtComments = (UbiColouredTextView) findViewById(R.id.txtComments);

		// cancel button
		cancel = (UbiButton) findViewById(R.id.butCancel);

		// Linear layout 01
		LinearLayout llcomp = (LinearLayout) findViewById(R.id.LinearLayout01);
		llcomp.setVisibility(View.GONE);
		// set origin address
		txtOrigin.setText(data.getFullFromAddress());

		// set destination address
		txtDestination.setText(data.getFullToAddress());

		// set price
		if (data.getPrice() != null)
		{
			txtPrice.setText(getResources().getString(R.string.cash) + " " + CurrencyUtils.getFormattedCurrencyWithSymbol(data.getPrice(), data.getCurrency()));
		}
		else if (data.getMinPrice() != null && data.getMaxPrice() != null)
		{
			txtPrice.setText(getResources().getString(R.string.cash) + " " + CurrencyUtils.getFormattedCurrencyWithSymbol(data.getMinPrice(), data.getMaxPrice(), data.getCurrency()));
		}
		else
		{
			txtPrice.setText("");
		}

		// set vehicle type
		txtVehicle.setText(data.getVehicleType().getName() + " " + data.getVehicleType().getPassengersCapacity() + " " + getResources().getString(R.string.Seater));

		RatingBar pass = (RatingBar) findViewById(R.id.pass);
		// Both the star count and the rating equal the passenger count, so 3 passengers show as
		// exactly three filled stars.
		pass.setNumStars(data.getPassenger());
		pass.setRating(data.getPassenger());

		// comment
		txtComments.setText(data.getComments());
		setActionBarTitle(getResources().getString(R.string.favjou));
		// Without a status id, the status line keeps whatever the layout defines.
		if (data.getStatusId() != null)
			txtBookingStatus.setText(data.getStatusId());

		LinearLayout l8 = (LinearLayout) findViewById(R.id.LinearLayout08);
		l8.setVisibility(View.GONE);

		LinearLayout l5 = (LinearLayout) findViewById(R.id.LinearLayout05);
		LinearLayout p1 = (LinearLayout) findViewById(R.id.lnrCar4);
		LinearLayout s1 = (LinearLayout) findViewById(R.id.lnrServiceAvailable);
		LinearLayout c3 = (LinearLayout) findViewById(R.id.LinearLayout11);
		LinearLayout l10 = (LinearLayout) findViewById(R.id.LinearLayout10);

		// These sections and the cancel button are hidden, so the click listener below only takes
		// effect if the button is made visible again.
		UIUtils.setVisibility(View.GONE, new View[]
		{ l5, p1, s1, c3, l10, cancel });

		cancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu1)
	{
		super.onPrepareOptionsMenu(menu1);
		MenuItem actionMenu = menu1.findItem(R.id.action_action);
		// The shared action item is relabelled and given the send icon for this screen.
		actionMenu.setTitle(R.string.newBookingFromFavourite);
		setUpActionButton(actionMenu, R.string.icon_font_send);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventProcessed = true;
		int id = item.getItemId();
		if (id == R.id.action_action)
		{
			// Per-trip values are reset before rebooking: notice -1, no minimum price, one journey
			// passenger, no large luggage and empty optional data. The rest of the booking, such
			// as the addresses, is kept.
			data.getVehicleType().setNotice(-1);
			data.setMinPrice(null);
			data.setJourneyPassengers(1);
			data.setLargeLuggage(0);
			data.setJourneyOptionalData(new JourneyOptionalData());
			Intent intent = new Intent(getBaseContext(), Map.class);
			intent.putExtra("menu_on", true);
			intent.putExtra("isStart", true);
			intent.putExtra("com.mellabex.library.model.BookingData", data);
			// With SINGLE_TOP and CLEAR_TOP together, if Map is already in the task, the
			// activities above it are closed and the existing Map receives this intent instead of
			// a new one being created.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else
		{
			// Any other item falls through to the base class, whose result is returned.
			eventProcessed = super.onOptionsItemSelected(item);
		}
		return eventProcessed;
	}

}
