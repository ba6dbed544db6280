/*
 * Shows one booking's details on the booking details screen and keeps its vehicle registration
 * plate up to date. onActivityCreated takes the BookingData object from the hosting
 * BookingDetailsv2 activity and calls initUI, which binds the views; each onResume then calls
 * loadUI to fill them from that data. Each onResume also starts DoFetchCabDetailsTask, which
 * requests the booking's details over HTTP in the background and writes the first number plate it
 * finds into the same BookingData. Its result reaches the views only while mActive is true, which
 * onResume sets and onPause clears. initUI must run before loadUI, because loadUI dereferences the
 * view fields it assigns.
 */
package com.mellabex.library.booking.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.UbiFragment;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.cabcredit.CabCredit;
import com.mellabex.library.cabcredit.fragments.ReferrerFragment;
import com.mellabex.library.data.C;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is contained in the Booking Details Screen.
 *
 */
public class BookingInfov2 extends UbiFragment {
	
	/**
	 * Same object reference as the activity's mData, so a plate stored by the background task is
	 * also seen by the activity and by later loadUI calls.
	 */
	private BookingData mData;
	/**
	 * Checked in onPostExecute so that a fetch finishing after onPause does not write to views.
	 */
	private boolean mActive = false;
	private UbiColouredTextView txtOrigin;
    private UbiColouredTextView txtDestination;
    private UbiColouredTextView textBookingId;

    private UbiTextView txtBookingStatusForColor;
    private UbiColouredTextView txtNoPassengers;
    private UbiColouredTextView txtRegistration;
    private UbiTextView txtCash;
    private UbiTextView txtToken;
    private UbiColouredTextView txtJourneyDate;
    private UbiColouredTextView txtJourneyTime;
    private UbiColouredTextView txtPaymentType;

    /**
     * Passes false so that the fragment manager, not the inflater, attaches the returned view to
     * the container.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup view, Bundle data) {
		return inflater.inflate(R.layout.b_bookinginfo_v2, view, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be BookingDetailsv2; any other activity makes this throw
		// ClassCastException.
		mData = ((BookingDetailsv2)getActivity()).mData;
        initUI();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.mActive = true;
		// A new task starts on every resume, so returning to the screen fetches the plate again;
		// loadUI below first shows whatever plate mData already holds.
		AsyncTaskExecutor.execute(new DoFetchCabDetailsTask(), new Void[0]);
		loadUI();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.mActive = false;
	}

    private void initUI() {
        // Views are looked up through the activity, not this fragment's own view, so these ids
        // must be unique across the whole activity layout.
        this.txtOrigin = (UbiColouredTextView) getActivity().findViewById(R.id.b_bdt_txtOrigin);
        this.txtDestination = (UbiColouredTextView) getActivity().findViewById(R.id.b_bdt_dropoff_tv);
        this.textBookingId = (UbiColouredTextView) getActivity().findViewById(R.id.b_bdt_txtSubTitle);
        this.txtBookingStatusForColor = (UbiTextView) getActivity().findViewById(R.id.b_bdt_bookingStatusTV);
        this.txtNoPassengers = (UbiColouredTextView) getActivity().findViewById(R.id.b_bdt_no_passengers_tv);
        this.txtRegistration = (UbiColouredTextView) getActivity().findViewById(R.id.b_bdt_registration_tv);

        this.txtCash = (UbiTextView) getActivity().findViewById(R.id.b_bdt_cost_tv);
        this.txtToken = (UbiTextView) getActivity().findViewById(R.id.b_bdt_cash_token_tv);
        this.txtJourneyDate = (UbiColouredTextView) getActivity().findViewById(R.id.b_bdt_date_journey_tv);
        this.txtJourneyTime = (UbiColouredTextView) getActivity().findViewById(R.id.b_bdt_time_journey_tv);
        this.txtPaymentType = (UbiColouredTextView) getActivity().findViewById(R.id.b_bdt_payment_type_tv);

        final LinearLayout cashRowLL = (LinearLayout) getActivity().findViewById(R.id.b_bdt_paymentDetailsLL);
        cashRowLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The referral flag is read at tap time, so while it is off a tap on the payment
                // row does nothing.
                if (ApplicationConfiguration.getInstance().getFunctionality().isReferralEnabled()) {
                    Intent cabCredit = new Intent(getActivity(), CabCredit.class);
                    cabCredit.putExtra("is_left_nav_on", true);
                    startActivity(cabCredit);
                }
            }
        });

        if (ApplicationConfiguration.getInstance().getFunctionality().isReferralEnabled())
        {
            // replace() swaps out any fragment already in the container, so calling initUI again
            // leaves a single ReferrerFragment there.
            final Fragment refferFragment = new ReferrerFragment();
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace( R.id.b_bdt_reffer_fragment_container_ll, refferFragment).commit();
        }
    }
	
	/**
	 * Loads up the UI (from and to addresses, status of the booking, price, etc)
	 */
	public void loadUI() {

		this.txtOrigin.setText(mData.getFullFromAddress() );
        this.txtDestination.setText(mData.getFullToAddress() );

        // Payment type 1 maps to card and 2 to prepaid; any other value, including 0, shows cash.
        String payment = getResources().getString(R.string.cash);
        if (mData.getPaymentType() == 1)
            payment = getResources().getString(R.string.card);
        else if (mData.getPaymentType() == 2)
            payment = getResources().getString(R.string.prepaid);

        // With a null price the cost, payment type and token texts are not set here and keep their
        // previous or layout text.
        if (mData.getPrice() != null)
        {
           String currency = mData.getCurrency();
           // A null, empty or "GBP" currency (in any case) becomes the pound symbol resource;
           // other codes such as "EUR" are passed on unchanged.
           if (currency == null || currency.equalsIgnoreCase("") ||currency.equalsIgnoreCase("GBP"))
               currency = getString(R.string.pound_symbol);
            txtCash.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(mData.getPrice(), currency));
            txtPaymentType.setText(payment);
            txtToken.setText(Html.fromHtml(getString(R.string.b_bdt_token_msg)));
        }
        textBookingId.setText(getResources().getString(R.string.b_bdt_ref_id) + " " + mData.getId());
        txtJourneyDate.setText(DateDisplay.getFormattedDateShort(mData.getDate(), getActivity()));
        txtJourneyTime.setText(DateDisplay.getTimeWithoutDate(mData.getDate()));

        // Each status is tested with a separate if, and no two match the same id: 0 is blue, then
        // 1, 2, 3, 6, 71, 72, 73 and 74 are green, and 4, 5, 31, 44, 45 and 46 are red. Any other
        // id leaves the text and background as they were.
        if (mData.getStatusId() == 0) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_new));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_blue_curved_borders);
        }

        if (mData.getStatusId() == 1 || mData.getStatusId() == 2) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_booked));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_green_curved_borders);
        }
        if (mData.getStatusId() == 3) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_executed));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_green_curved_borders);
        }
        if (mData.getStatusId() == 6 || mData.getStatusId() == 73 || mData.getStatusId() == 74) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_billed));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_green_curved_borders);
        }
        if (mData.getStatusId() == 71) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_refunded_by_company));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_green_curved_borders);
        }
        if (mData.getStatusId() == 72) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_refunded_by_admin));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_green_curved_borders);
        }
        if (mData.getStatusId() == 4) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_cancelled_by_user));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_red_curved_borders);
        }
        if (mData.getStatusId() == 44) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_cancelled_by_account));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_red_curved_borders);
        }
        if (mData.getStatusId() == 31) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_no_show));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_red_curved_borders);
        }
        if (mData.getStatusId() == 45) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_cancelled_by_company));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_red_curved_borders);
        }
        if (mData.getStatusId() == 46) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_cancelled_by_admin));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_red_curved_borders);
        }
        if (mData.getStatusId() == 5) {
            txtBookingStatusForColor.setText(getResources().getString(R.string.bd_status_expired));
            txtBookingStatusForColor.setBackgroundResource(R.drawable.box_red_curved_borders);
        }

        final LinearLayout tokenLL = (LinearLayout) getActivity().findViewById(R.id.b_bdt_token_section_ll);

        // INVISIBLE rather than GONE, so the token section keeps its space in the layout when
        // there is no loyalty token.
        if (!mData.hasLoyaltyToken())
            tokenLL.setVisibility(View.INVISIBLE);
        else
            tokenLL.setVisibility(View.VISIBLE);

        // For example, 3 passengers is shown as "x3".
        txtNoPassengers.setText("x" + mData.getPassenger());

        final String regPlate = this.mData.getVehicleRegistrationPlate();

        // A null or empty plate leaves the registration text untouched; the background task may
        // fill it in later.
        if (regPlate != null && !regPlate.equalsIgnoreCase(""))
        {
            txtRegistration.setText("" + regPlate);
        }

        final String fareType = this.mData.getFareType();
        final LinearLayout dropOffLL = (LinearLayout) getActivity().findViewById(R.id.b_bdt_dropOffLL);

        // This runs after the price block, so for a metered fare (case-insensitive) it overwrites
        // the cost text with the metered label and hides both the drop-off row and the payment
        // type.
        if (fareType != null && fareType.equalsIgnoreCase("metered"))
        {
            dropOffLL.setVisibility(View.GONE);
            txtPaymentType.setVisibility(View.GONE);
            txtCash.setText(getString(R.string.b_su_metered_fare));
        }
        else
            dropOffLL.setVisibility(View.VISIBLE);
    }
    /**
	 * Fetch the registration plate of the cab that will be assigned to the
	 * booking. <b /> The registration plate is in the vehicles parameter of the
	 * response.
	 * 
	 * @throws IOException
	 * @throws JSONException
	 * @return true if registration plate has been found, false otherwise.
	 */
	private boolean getDriverInfoASync() throws IOException, JSONException {
		
		// Returns false without a request unless a non-empty user name is stored, the customer is
		// logged in and booking data is present.
		if (!Customer.getUserName().equals("") && Customer.isLoggedIn()
				&& mData != null) 
        {
			// Blocking network call; it is made only from DoFetchCabDetailsTask.doInBackground,
			// off the main thread.
			MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.taxi-service.example/resources/bookings/" + this.mData.getId() + "/details/",
					C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("UbiC/BookingInfov2", "getDriverInfoASync: status is " + result.getStatusCode() + " and content is " + result.getContent()); 

			if (result.getStatusCode() == 200) 
            {
				
				JSONObject jObj = new JSONObject(result.getContent());
				// Descends into "driver" when present, otherwise searches for "vehicles" at the
				// top level. getString followed by re-parsing accepts either a nested object or a
				// JSON-encoded string.
				if (jObj.has("driver"))
                {
					String driver = jObj.getString("driver");
					jObj = new JSONObject(driver);
				}

				if (jObj.has("vehicles"))
                {
					String vehicles = jObj.getString("vehicles");
					jObj = new JSONObject(vehicles);

					// Expected shape, for example
					// {"driver":{"vehicles":{"vehicle":[{"numberPlate":"X1"}]}}}, which yields
					// "X1".
					if (jObj.has("vehicle"))
                    {
						String vehicle = jObj.getString("vehicle");
						JSONArray jArray = new JSONArray(vehicle);
						
						// The first array element with a numberPlate wins, and elements without
						// one are skipped; an empty array falls through to false.
						for (int i=0; i < jArray.length(); i++)
                        {
							JSONObject json_data = jArray.getJSONObject(i);

							if (json_data.has("numberPlate"))  
                            {
								String plate = json_data.getString("numberPlate");
								// Written from the background thread; onPostExecute later reads
								// the same field on the main thread.
								this.mData.setVehicleRegistrationPlate(plate);
								
								return true;
							}
						}

					}

				}
			}
		}
		// Reached for a non-200 status, any missing key, no plate in the array, or a user who is
		// not logged in.
		return false;
	}
	
	/**
	 * Its Boolean result tells onPostExecute whether a plate was stored in mData.
	 */
	private class DoFetchCabDetailsTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean doInBackground(Void... values) {

            try {
				return getDriverInfoASync();
				
			} 
            catch (IOException e) 
            {
				// An IOException is only logged, while JSON and other exceptions also create a
				// severe SystemReport; every failure ends in the false below.
				Logger.LOG("UbiC/BookingInfov2", "DoFetchBookingDetailsTask: "	+ e.toString());
			} 
            catch (JSONException e) 
            {
                new SystemReport(getActivity(),e,"BookingInfov2", SystemReport.SEVERE);
				Logger.LOG("UbiC/BookingInfov2", "DoFetchBookingDetailsTask: "	+ e.toString());
			}
            catch (Exception e)
            {
                new SystemReport(getActivity(),e,"BookingInfov2", SystemReport.SEVERE);
                Logger.LOG("UbiC/BookingInfov2", "DoFetchBookingDetailsTask: "	+ e.toString());
            }

            return false;
		}

		@Override
		protected void onPostExecute(Boolean gotRegNumber) {
			
			// When the plate is stored but the fragment is paused, the view is skipped; the plate
			// stays in mData and the next loadUI shows it.
			if (!gotRegNumber || !mActive)
				return;

			// Any exception while updating the view is caught and ignored, so the plate text just
			// keeps its previous value.
			try {

                final String regPlate = mData.getVehicleRegistrationPlate();
                if (regPlate != null && !regPlate.equalsIgnoreCase(""))
                {
                    txtRegistration.setText("" + regPlate);
                }

            } catch (Exception e) {
			}
		}
	}
	
}
