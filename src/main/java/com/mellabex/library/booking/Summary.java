/*
 * Runs the booking summary screen. It reads a BookingData from the launching intent and gets a
 * price quote, except for a "metered" fare type, which skips quoting. The user can change pickup,
 * drop-off, vehicle, comments, voucher and lead passenger through child activities, and the
 * booking is then sent to the server. Child activities report back through onActivityResult, which
 * replaces or patches mBooking and calls loadData to redraw every row and, when needed, re-quote.
 * submitBooking is a chain of checks: login, phone verification, voucher, card and balance. Each
 * failing check sends the user elsewhere, and the result of that step calls submitBooking again;
 * only when every check passes does a confirmation dialog start SubmitBookingTask. Background
 * tasks for vehicle types, card transactions and pickup local time read and write mBooking and the
 * shared UI fields.
 */
package com.mellabex.library.booking;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.booking.views.VehiclePicker;
import com.mellabex.library.antique.FindCompany;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.data.C;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.Booking;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.Quote;
import com.mellabex.library.model.ServiceLevelData;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.GetQuoteNetworkCommand;
import com.mellabex.library.otheractivities.Terms;
import com.mellabex.library.payment.CardSecurityCheck;
import com.mellabex.library.payment.PaymentCardsList;
import com.mellabex.library.payment.PaymentsProfile;
import com.mellabex.library.payment.TopUpAccount;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.utils.Validation;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.buttons.UbiCashPaymentButton;
import com.mellabex.library.viewsutils.buttons.UbiCreditCardPaymentButton;
import com.mellabex.library.viewsutils.buttons.UbiPrepaidPaymentButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Summary extends UbiActivity {

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them in one
     * if-chain that also tests Validation.ACTIVITY_CHANGE_NUMBER, so a new code must differ from
     * every one of these values and from that one.
     */
    private static final int ACTIVITY_PLACE_EDIT = 1;
    private static final int ACTIVITY_COMMENTS = 2;
    private static final int ACTIVITY_LOGIN = 3;
    private static final int ACTIVITY_CARD = 4;
    private static final int ACTIVITY_TOPUP = 5;
    private static final int ACTIVITY_PASSENGER = 6;
    private static final int SECURITY_CHECK = 7;

    /**
     * Set only by bookingSuccessfullySubmitted. If the activity resumes after that, onResume sends
     * the user to the bookings list instead of reloading a booking that has already been placed.
     */
    private boolean mBookingConfirmed;

    /**
     * True until the first onResume ends. On that first resume, onResume requests a new quote only
     * when the screen was opened from the map. In the other non-hailing cases onCreate has already
     * started a quote.
     */
    private boolean mFirstLoad;

    /**
     * The booking being edited and submitted. Child-activity results and the quote response
     * handler replace the whole object, so code must read the field again after those points
     * rather than keep older references.
     */
    private BookingData mBooking;
    private boolean mBookingNow;
    /**
     * One-shot flag. Result handlers that go straight into submitBooking set it, because Android
     * calls onActivityResult before onResume. The following onResume then skips loadData and does
     * not start a new quote over the submission. onResume clears it after checking.
     */
    private boolean mDoNotReload;
    /**
     * Taken from the "from_map" extra. It chooses which service-level tab the vehicle picker opens
     * on and whether the first onResume requests a new quote.
     */
    private boolean mFromMap;
    private RelativeLayout mQuoteRL;
    /**
     * Shared by the submit, vehicle-search and transaction flows. Each show method that opens a
     * progress dialog stores a new dialog here, and the matching onPostExecute dismisses whatever
     * dialog is current, ignoring any exception.
     */
    private MyProgressDialog mProgressDialog;

    /**
     * Hidden in onCreate; showQuote makes it visible only once a priced quote is on screen.
     */
    private UbiTextView mTermsAndConditionsTV;

    /**
     * Values for mPaymentType. PAYMENT_CASH is 0, the int default, so a payment type nobody has
     * set already reads as cash. The showQuote branches test for "still cash" before switching to
     * the only method a booking allows.
     */
    private final int PAYMENT_CASH = 0;
    private final int PAYMENT_PREPAID = 1;
    private final int PAYMENT_CARD = 2;

    /**
     * Selected payment method. It is set by the three payment buttons, by showQuote when a booking
     * offers a restricted set of methods, and by the card-versus-account prompt.
     * showDiscountQuote, submitBooking, getDiscountedPrice and SubmitBookingTask read it.
     */
    private int mPaymentType;


    /**
     * Card chosen in PaymentCardsList. While it is null, a card booking makes submitBooking open
     * the card list. It is cleared when the card list or security check is cancelled, when a
     * security check fails, and when the server rejects a booking with a message.
     */
    private PaymentData mCard;

    /**
     * Transaction id from a successful top-up. SubmitBookingTask sends it as
     * partialPaymentTransactionId when it parses as an integer and otherwise only logs the parse
     * failure.
     */
    private String mTransactionId;

    /**
     * Follows onResume and onPause, so the quote-text rotation in updateShowGettingQuote stops
     * while the screen is not in front.
     */
    private boolean mActive;
    /**
     * True from getQuote until the quote response arrives. The rotation callbacks check it and
     * stop once it is cleared.
     */
    private boolean mIsGettingQuote;
    /**
     * Time of the latest quote-text rotation. A pending rotation callback compares against it to
     * end duplicate chains.
     */
    private long mTimeQuoteRotate;
    /**
     * Interval in milliseconds between changes of the quoting text.
     */
    private final int QUOTE_TEXT_ROTATE_TIME = 3000;
    /**
     * Set when CardSecurityCheck returns OK. SubmitBookingTask then adds mSecuredTransactionId and
     * securityChecked true to the request. A cancelled or failed check clears it.
     */
    private boolean mSecurityChecked;
    /**
     * paymentTransactionId from a successful transaction response. It is passed to
     * CardSecurityCheck and later sent with the booking.
     */
    private int mSecuredTransactionId;


    /**
     * Vehicle types shown by the picker. showVehicle rebuilds it with only the booking's current
     * vehicle; a successful GetAvailableVehicleTypeTask replaces it with the server's list.
     */
    private List<VehicleTypeData> mVehicleTypes;

    /**
     * Makes GetAvailableVehicleTypeTask show a progress dialog. For the background search from
     * onCreate, it also makes the task request a quote when it finishes. Every run of the task
     * resets it at the end.
     */
    private boolean mShowVehiclesSearch;

    private VehiclePicker mVehiclePicker;

    /**
     * Set once the user answers the card-versus-account prompt, so submitBooking shows that prompt
     * at most once for this screen.
     */
    private boolean mPaymentTypeCheckDone = false;
    /**
     * While true, the rating listener in showPassengers_old ignores changes, so the setRating
     * calls made while drawing do not overwrite mPassengers.
     */
    private boolean mNoRating;
    /**
     * Passenger count sent with quotes and bookings. It starts at 1 and showPassengers reloads it
     * from mBooking whenever rows are redrawn.
     */
    private int mPassengers = 1;
    private UbiCashPaymentButton mCashButton;
    private UbiPrepaidPaymentButton mPrepaidButton;
    private UbiCreditCardPaymentButton mCardButton;
    private UbiActionButton mSubmitBookingB;
    private UbiTextView mQuoteTV;
    /**
     * True only for the vehicle search started in onCreate. When that search finishes it updates
     * the selected vehicle in place and does not open the picker; the first finished search clears
     * the flag.
     */
    private boolean mBackgroundVehicleSearch;
    /**
     * Pairs of service-level name and description for the picker tab labels and the info dialog.
     * The first vehicle search that finds the list empty fills it; later searches leave it
     * unchanged.
     */
    private List<String[]> mServiceLevelsInfo = new ArrayList<String[]>();

    /**
     * Query suffix appended to every redirect URL before the web view loads it. It begins with an
     * ampersand and is added exactly as it is.
     */
    private static final String REDIRECT_URL_ANALYTICS = "&utm_source=TaxiBookingApp&utm_medium=Android&utm_campaign=InResort";

    /**
     * One command object reused for every quote; getQuote calls cancel on it before each execute.
     */
    private GetQuoteNetworkCommand mGetQuoteNetworkCommand = null;
    /**
     * Runs the phone verification flow. Its ACTIVITY_CHANGE_NUMBER result comes back through
     * onActivityResult and calls submitBooking again.
     */
    private final Validation mValidation = new Validation(this);

    /**
     * Builds the layout and reads the booking and flags from the intent. It then either shows the
     * metered-fare state at once or starts a quote; onResume decides later whether to reload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(0);
        setContentView(R.layout.b_summary);
        setSummaryActionBarTitle();

        mGetQuoteNetworkCommand = new GetQuoteNetworkCommand();
        // Tells the first onResume that onCreate has already done the initial load.
        mFirstLoad = true;

        try {
            // Every activity that carries a booking in this flow uses the BookingData class name
            // as the extra key.
            mBooking = getIntent().getParcelableExtra(BookingData.class.getName());
            if (getIntent().hasExtra("from_map")) {
                mFromMap = getIntent().getExtras().getBoolean("from_map");
            }
            // A vehicle type with an empty name and a known pickup city counts as "no vehicle
            // chosen". The available types are then fetched in the background so a default can be
            // selected.
            if (mBooking != null && mBooking.getVehicleType() != null && mBooking.getVehicleType().getName().equals("") && mBooking.getFrom() != null && mBooking.getFrom().getCity() != null) {

                mBackgroundVehicleSearch = true;
                // Opened from somewhere other than the map: the search shows a progress dialog and
                // requests a quote when it ends. The pickup time is reset to now before that
                // quote.
                if (!mFromMap) {
                    mShowVehiclesSearch = true;
                    mBooking.setDateF(new Date());
                }
                AsyncTaskExecutor.execute(new GetAvailableVehicleTypeTask(), new Void[0]);
            }
        } catch (Exception e) {
            // If reading the intent throws, the error is reported, logged, and finish is called on
            // the activity.
            new SystemReport(this, e, "UbiC/Summary", SystemReport.SEVERE);
            Logger.LOG("UbiC/Summary", "No booking could be retrieved from the intent");
            this.finish();
        }

        // setUpNavigation reads mBooking when mFromMap is set, so it must run after the intent has
        // been read.
        setUpNavigation();

        try {
            // Any failure here, such as a missing booking, falls back to one passenger.
            mPassengers = mBooking.getJourneyPassengers();
        } catch (Exception e) {
            mPassengers = 1;
        }

        mCashButton = (UbiCashPaymentButton) this.findViewById(R.id.cash);
        mPrepaidButton = (UbiPrepaidPaymentButton) this.findViewById(R.id.prepaid);
        mCardButton = (UbiCreditCardPaymentButton) this.findViewById(R.id.card);
        mSubmitBookingB = (UbiActionButton) this.findViewById(R.id.submit);
        // The submit button always goes through the full submitBooking check chain, starting with
        // forceVoucher false.
        mSubmitBookingB.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submitBooking();
            }
        });

        mQuoteRL = (RelativeLayout) this.findViewById(R.id.quoteLL);
        mQuoteTV = (UbiTextView) this.findViewById(R.id.quote);
        mTermsAndConditionsTV = (UbiTextView) this.findViewById(R.id.terms);
        mTermsAndConditionsTV.setVisibility(View.INVISIBLE);

        // The fare-extra box appears only when the fare_extra_information string resource is
        // non-empty.
        if_FareExtraInfoIsAvailable_Then_DisplayThat();

        // For the "metered" fare type no quote is requested: the fare message and submit button
        // are shown and the screen is revealed at once. Otherwise getQuote hides the screen behind
        // a progress bar until the response arrives.
        if (isHailingEnabled()) {
            showQuote();
            showScreenElementsHidingProgress();
        } else {
            getQuote();
        }
        // The profile action stays hidden during the initial load;
        // showScreenElementsHidingProgress shows it again once content is visible.
        hideProfileButton();
    }

    /**
     * Either moves a confirmed booking on to the bookings list or redraws the summary. It requests
     * a new quote only when it is safe and useful to do so.
     */
    @Override
    protected void onResume() {

        super.onResume();

        mActive = true;

        // After a successful submission the screen is left for the bookings list and no reload
        // takes place.
        if (mBookingConfirmed) {
            Intent intent = new Intent(this, BookingsList.class);
            startActivity(intent);
            finish();
        } else {
            if (!mDoNotReload) {
                // Requests a quote only when both cities are non-empty, no submission is in
                // flight, and this is not the first resume (or the screen came from the map).
                // Example: first resume after opening from the map with both cities set calls
                // loadData(true). First resume of a screen opened elsewhere calls loadData(false),
                // because onCreate already quoted.
                if (((mFirstLoad && mFromMap) || !mFirstLoad) && mBooking.getFrom().getCity() != null && !mBooking.getFrom().getCity().equals("") && mBooking.getTo().getCity() != null
                        && !mBooking.getTo().getCity().equals("") && !mBookingNow)
                    loadData(true);
                else
                    loadData(false);
            }
            // The one-shot skip is used up here, whether or not it applied.
            mDoNotReload = false;
        }

        mFirstLoad = false;
        UbiAnalytics.getInstance().trackScreen("Booking Summary");
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Clearing mActive ends the quote-text rotation chain at its next tick.
        mActive = false;
        // Analytics collected on this screen are committed each time it leaves the foreground.
        UbiAnalytics.getInstance().commit();
    }

    /**
     * Dispatches each child result. An OK result updates state and either redraws or calls
     * submitBooking again. The bare requestCode branches come after their OK counterparts, so they
     * catch every other result code for ACTIVITY_CARD, ACTIVITY_TOPUP and SECURITY_CHECK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ACTIVITY_PLACE_EDIT && resultCode == RESULT_OK) {
            // Place editing returns a whole new booking whose route may have changed, so the
            // summary is redrawn with a new quote.
            BookingData booking = data.getParcelableExtra(BookingData.class.getName());
            if (booking != null) {
                mBooking = booking;
                loadData(true);
            } else
                Logger.LOG("UbiC/Summary", "onActivityResult: booking could not be obtained, ACTIVITY_PLACE_EDIT / PARCEL_BOOKING_DATA");
        } else if (requestCode == ACTIVITY_COMMENTS && resultCode == RESULT_OK) {
            // Only the optional journey data changes here, so the rows are redrawn without a new
            // quote.
            JourneyOptionalData dataJ = data.getParcelableExtra(JourneyOptionalData.class.getName());
            if (dataJ != null) {
                mBooking.setJourneyOptionalData(dataJ);
                loadData(false);
            } else
                Logger.LOG("UbiC/Summary", "onActivityResult: booking could not be obtained, ACTIVITY_COMMENTS / PARCEL_JOURNEY_OPTIONAL_DATA");
        } else if (requestCode == ACTIVITY_LOGIN && resultCode == RESULT_OK) {
            // After login the lead-passenger row is refreshed and the submission that asked for
            // login goes on.
            mDoNotReload = true;
            showLeadPassengerDetails();
            submitBooking();
        } else if (requestCode == ACTIVITY_CARD && resultCode == RESULT_OK) {
            try {
                // A missing or unreadable extra is only logged. mCard may then stay null, in which
                // case submitBooking opens the card list again.
                mCard = data.getParcelableExtra(PaymentData.class.getName());
            } catch (Exception e) {
                Logger.LOG("Summary", "No Payment Data intent data in onActivityResult");
            }

            mDoNotReload = true;
            // forceVoucher true skips the voucher prompts, which the submission that opened the
            // card list had already passed.
            submitBooking(true);
        } else if (requestCode == ACTIVITY_CARD) {
            // Card selection left without OK: request a new quote, delete the stored CVV, then
            // forget the card. removeStoredCVV reads mCard, so the order matters.
            loadData(true);
            removeStoredCVV();
            mCard = null;
        } else if (requestCode == ACTIVITY_TOPUP && resultCode == RESULT_OK) {
            // Top-up succeeded: rebuild the prepaid label with the new balance. The top text is
            // set first because setTextBottom adds to whatever text the button currently has.
            if (mPrepaidButton != null) {
                mPrepaidButton.setText(this.getResources().getString(R.string.b_su_prepaid_top));
                String balance = this.getResources().getString(R.string.b_su_prepaid_bottom) + Customer.getCustomerBalanceFormatted();
                setTextBottom(mPrepaidButton, balance);
            }

            try {
                // Stored for SubmitBookingTask, which sends it as the partial-payment transaction
                // id.
                mTransactionId = data.getStringExtra("transactionId");
            } catch (Exception e) {
                Logger.LOG("Summary", "No transaction id intent data in onActivityResult");
            }

            mDoNotReload = true;
            submitBooking(true);
        } else if (requestCode == ACTIVITY_TOPUP) {
            // Top-up left without OK: redraw with a new quote and do not submit.
            loadData(true);
        } else if (requestCode == ACTIVITY_PASSENGER && resultCode == RESULT_OK) {
            // Lead-passenger editing returns a whole booking. Only who is travelling changes, so
            // no new quote is requested.
            BookingData booking = data.getParcelableExtra(BookingData.class.getName());
            if (booking != null) {
                mBooking = booking;
                loadData(false);
            } else
                Logger.LOG("UbiC/Summary", "onActivityResult: booking could not be obtained, ACTIVITY_PASSENGER / PARCEL_BOOKING_DATA");
        } else if (requestCode == Validation.ACTIVITY_CHANGE_NUMBER && resultCode == RESULT_OK) {
            // Phone number verified: the submission that asked for verification goes on.
            mDoNotReload = true;
            this.submitBooking();
        } else if (requestCode == SECURITY_CHECK && resultCode == RESULT_OK) {
            // Security check passed: SubmitBookingTask will now send the secured transaction id
            // and securityChecked true.
            mSecurityChecked = true;
            mDoNotReload = true;
            submitBooking();
        } else if (requestCode == SECURITY_CHECK) {
            // Security check failed or was cancelled: drop the card and the security state, and
            // request a new quote so the user can choose again.
            mSecurityChecked = false;
            mCard = null;
            loadData(true);
        }
    }

    /**
     * Redraws every summary row from mBooking. With needQuote, and unless the fare is metered, it
     * first checks the vehicle's notice time and then requests a quote; otherwise it redraws the
     * current quote.
     */
    private void loadData(boolean needQuote) {

        // All payment buttons are hidden first; showQuote shows only the ones that apply to this
        // booking.
        initPaymentButtons();

        if (needQuote && !isHailingEnabled()) {
            Date now = new Date();
            if (mBooking.getDate() == null)
                mBooking.setDateF(now);
            // Whole minutes until pickup, truncated. Example: a pickup 45.5 minutes ahead gives
            // 45; a past date gives a negative value.
            int minutesAhead = (int) ((mBooking.getDate().getTime() - now.getTime()) / (1000 * 60));
            // Example: notice 60 and pickup 20 minutes ahead gives 60 > 20, so the notice dialog
            // opens instead of a quote. A notice of 0 never triggers because of the second test.
            if (mBooking.getVehicleType().getNotice() > minutesAhead && mBooking.getVehicleType().getNotice() > 0)
                showNoticeDialog(mBooking.getVehicleType().getNotice());
            else
                getQuote();
        } else
            showQuote();

        // Rows are redrawn whether or not a quote was requested, so edits made in child activities
        // appear at once.
        showLeadPassengerDetails();
        showTitle();
        showPickUp();
        showDropOff();
        showTime();
        showVehicle();
        showPassengers();
        showComments();
        showVoucher();
        showFlightNoRow();

    }

    /**
     * Receives, in order, the updated booking (which replaces mBooking), the Quote and the raw
     * HTTP response. It then picks a single outcome: priced quote, redirect, booking-centre case,
     * or error.
     */
    private NetworkCommandResponseInterface mGetQuoteResponseHandler = new NetworkCommandResponseInterface() {

        @Override
        public void onNetworkCommandCompletedExecution(int withStatus, Object... andResponseParamsIfAny) {
            mBooking = (BookingData) andResponseParamsIfAny[0];
            Quote quote = (Quote) andResponseParamsIfAny[1];
            MyHttpResponse result = (MyHttpResponse) andResponseParamsIfAny[2];

            // Checked in this order: a quote id above 0 with status 200 shows the quote; code Q301
            // loads the redirect page; codes Q401 to Q404 go to the booking-centre handling;
            // anything else shows the error popup and reveals the screen.
            if (isQuoteAvailable(result))
                showQuote();
            else if (isBookingRedirectRequired(quote, result))
                handleBookingRedirect(quote.getRedirectUrlFromResponseParams());
            else if (shouldBookingCenterBeDisplayed(quote, result))
                handleDisplayBookingCentre(quote, result);
            else {
                showErrorMessageFromResponse(result);
                showScreenElementsHidingProgress();
            }

            // The flight-number row depends on the booking just returned, so it is refreshed after
            // every response.
            showFlightNoRow();
            // Clearing the flag stops the quoting-text rotation; the quoting text and spinner are
            // then hidden.
            mIsGettingQuote = false;
            hideGettingQuote();
        }
    };

    /**
     * Hides the summary behind a progress bar and starts the rotating "quoting" text. It then
     * fixes the pickup time and passenger count and sends a new quote request, cancelling any
     * earlier one. The result arrives in mGetQuoteResponseHandler.
     */
    private void getQuote() {

        hideScreenElementsShowingProgress();

        mIsGettingQuote = true;
        showGettingQuote();
        // Example: with no default_eta extra the fallback is 10 minutes, so at 12:00 the fallback
        // pickup time is 12:10.
        int defaultMinutesETA = getIntent().getIntExtra("default_eta", 10);
        Date date = new Date();
        date.setTime(date.getTime() + defaultMinutesETA * 60 * 1000);
        // The booking's date is replaced by that fallback when BookingData rejects it or when it
        // is marked as ASAP.
        if (!BookingData.isDateAcceptable(mBooking.getDate()) || DateDisplay.isDateASAP(mBooking.getDate()))
            mBooking.setDateF(date);
        // The passenger count is copied into the booking before sending, because the quote is
        // computed from the booking object.
        mBooking.setJourneyPassengers(mPassengers);

        mGetQuoteNetworkCommand.cancel();
        mGetQuoteNetworkCommand.execute(this, mGetQuoteResponseHandler, mBooking);
    }

    /**
     * Tells the user the vehicle needs this many minutes of notice. Confirming moves pickup to now
     * plus notice plus 2 minutes, redraws the time row and requests a new quote. Example: notice
     * 30 at 12:00 gives 12:32. Cancelling hides the quote and submit button and shows the notice
     * message.
     */
    private void showNoticeDialog(final int notice) {

        DialogUtils.showTwoButtonDialog(this, getResources().getString(R.string.b_m_notice_title),
                getResources().getString(R.string.b_m_notice_message1) + " " + notice + " " + getResources().getString(R.string.b_m_notice_message2) + " " + notice + " "
                        + getResources().getString(R.string.b_m_notice_message3), new DialogResponseHandlerInterface() {

                    @Override
                    public void onConfirmationSelection(Object value) {

                        Date now = new Date();
                        long newTime = now.getTime() + (notice + 2) * 60000;
                        mBooking.setDateF(new Date(newTime));
                        showTime();
                        getQuote();
                    }

                    @Override
                    public void onCancellationSelection() {

                        showNoQuote();
                        showNoQuoteNoticeTimeMessage(notice);
                    }
                });
    }

    private void showNoQuoteNoticeTimeMessage(int notice) {
        // Shows the notice message in the quoting text and hides the quote block and submit
        // button.
        UbiTextView quoting = (UbiTextView) findViewById(R.id.quoting);
        quoting.setVisibility(View.VISIBLE);
        quoting.setText(getResources().getString(R.string.b_su_quoting_notcovered_notice));
        mQuoteRL.setVisibility(View.GONE);
        mSubmitBookingB.setVisibility(View.GONE);

    }

    /**
     * The picker opens on the customer's service level normally, or on the booking's vehicle
     * service level when the screen came from the map.
     */
    private void setUpNavigation() {
        mVehiclePicker = (VehiclePicker) findViewById(R.id.vehiclePickerView);
        if (!mFromMap) {
            mVehiclePicker.setActiveTab(Customer.getServiceLevelId());
        } else {
            mVehiclePicker.setActiveTab(mBooking.getVehicleType().getServiceLevelId());
        }

    }

    /**
     * For a logged-in customer the row shows a name line, then the b_bdt_plus string, country code
     * and phone number. The customer's own details are used unless the booking is for another
     * customer. A logged-out user sees "tap to set".
     */
    private void showLeadPassengerDetails() {
        boolean shouldBookForFriend = ApplicationConfiguration.getInstance().getFunctionality().isBookForFriend();
        UbiColouredTextView details = (UbiColouredTextView) findViewById(R.id.titleLeadPassenger);
        if (Customer.isLoggedIn()) {
            String leadPassenger;
            String firstName, lastName, phone, phoneNumberCode;
            if (!mBooking.isForOtherCustomer()) {
                firstName = Customer.getDisplayName();
                phone = Customer.getPhoneNumber();
                phoneNumberCode = Customer.getPhoneNumberCountryCode();
                // If both name and phone are null, the row keeps whatever text it already had.
                if (firstName != null || phone != null) {
                    leadPassenger = firstName + "\n" + getString(R.string.b_bdt_plus) + phoneNumberCode + phone;
                    details.setText(leadPassenger);
                }
            } else {
                firstName = mBooking.getOtherCustomerFirstName();
                lastName = mBooking.getOtherCustomerLastName();
                phone = mBooking.getOtherCustomerPhone();
                phoneNumberCode = mBooking.getOtherCustomerPhoneCode();
                leadPassenger = firstName + " " + lastName + "\n" + getString(R.string.b_bdt_plus) + phoneNumberCode + phone;
                details.setText(leadPassenger);
            }
        } else {
            details.setText(getString(R.string.tapToSet));
        }

        RelativeLayout pickup = (RelativeLayout) findViewById(R.id.leadPassengerRL);
        pickup.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logged in: the lead-passenger editor opens for result only when book-for-friend
                // is enabled. Logged out: the login screen opens without a result, so this screen
                // does not go on with a submission afterwards.
                if (Customer.isLoggedIn()) {
                    if (shouldBookForFriend) {
                        Intent intent = new Intent(Summary.this, LeadPassengerDetails.class);
                        intent.putExtra(BookingData.class.getName(), mBooking);
                        startActivityForResult(intent, ACTIVITY_PASSENGER);
                    }
                } else {
                    Intent login = new Intent(Summary.this, LoginRegisterV2Activity.class);
                    login.putExtra("menu_hide_back_show", true);
                    startActivity(login);
                }
            }
        });
    }

    private void showTitle() {
    }


    /**
     * Draws the pickup row. A missing pickup or city is replaced by an empty PlaceData and shown
     * highlighted as "tap to set". Tapping opens Map for result with isStart true, and the
     * local-time check runs afterwards.
     */
    private void showPickUp() {

        final RelativeLayout pickup = (RelativeLayout) this.findViewById(R.id.fromRL);
        UbiTextView title = (UbiTextView) this.findViewById(R.id.titleFrom);

        if (mBooking.getFrom() != null && mBooking.getFrom().getCity() != null) {
            title.setText(mBooking.getFrom().getFullAddress());
            pickup.setBackgroundColor(this.getResources().getColor(R.color.transparent));
        } else {
            // The empty PlaceData keeps later getFrom() calls from returning null, while its null
            // city still marks the pickup as unset.
            mBooking.setFrom(new PlaceData());
            title.setText(this.getResources().getString(R.string.b_su_taptoset));
            pickup.setBackgroundColor(this.getResources().getColor(R.color.button_yellow_top));
        }

        pickup.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Summary.this, Map.class);
                intent.putExtra(BookingData.class.getName(), mBooking);
                intent.putExtra("for_result", true);
                intent.putExtra("isStart", true);
                startActivityForResult(intent, ACTIVITY_PLACE_EDIT);
            }
        });

        // Only tints the row while it is pressed. Returning false leaves the event unconsumed, so
        // the click listener still fires.
        pickup.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    pickup.setBackgroundColor(Summary.this.getResources().getColor(R.color.blue));
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    pickup.setBackgroundColor(Summary.this.getResources().getColor(R.color.white));
                return false;
            }
        });

        // Runs after the pickup is settled, because the check compares the pickup's country with
        // the device's location country.
        checkLocalTime();

    }

    /**
     * Same pattern as showPickUp for the drop-off: an empty PlaceData placeholder, "tap to set"
     * highlighting, and Map for result with isStart false.
     */
    private void showDropOff() {

        final RelativeLayout dropoff = (RelativeLayout) this.findViewById(R.id.toRL);
        UbiTextView title = (UbiTextView) this.findViewById(R.id.titleTo);

        if (mBooking.getTo() != null && mBooking.getTo().getCity() != null) {
            title.setText(mBooking.getTo().getFullAddress());
            dropoff.setBackgroundColor(this.getResources().getColor(R.color.transparent));
        } else {
            mBooking.setTo(new PlaceData());
            title.setText(this.getResources().getString(R.string.b_su_taptoset));
            dropoff.setBackgroundColor(this.getResources().getColor(R.color.button_yellow_top));
        }

        dropoff.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Summary.this, Map.class);
                intent.putExtra(BookingData.class.getName(), mBooking);
                intent.putExtra("for_result", true);
                intent.putExtra("isStart", false);
                startActivityForResult(intent, ACTIVITY_PLACE_EDIT);
            }
        });

        dropoff.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    dropoff.setBackgroundColor(Summary.this.getResources().getColor(R.color.blue));
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    dropoff.setBackgroundColor(Summary.this.getResources().getColor(R.color.white));
                return false;
            }
        });
    }

    /**
     * Redraws the pickup time and attaches the pressed-state tint to the time row.
     */
    private void showTime() {

        showSelectedTime();

        final RelativeLayout time = (RelativeLayout) this.findViewById(R.id.timeRL);

        time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        time.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    time.setBackgroundColor(Summary.this.getResources().getColor(R.color.blue));
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    time.setBackgroundColor(Summary.this.getResources().getColor(R.color.white));
                return false;
            }
        });
    }

    /**
     * Resets mVehicleTypes to hold only the booking's current vehicle, marked selected, so
     * showSelectedVehicle keeps it. An unnamed vehicle leaves the list empty and the row reads
     * "tap to set". Tapping needs a pickup city, then runs a full search that opens the picker
     * when no background search is pending.
     */
    private void showVehicle() {

        mVehicleTypes = new ArrayList<VehicleTypeData>();
        if (mBooking.getVehicleType() != null && !mBooking.getVehicleType().getName().equals("")) {
            mBooking.getVehicleType().setSelected(true);
            mVehicleTypes.add(mBooking.getVehicleType());
        }

        showSelectedVehicle();

        final RelativeLayout vehicle = (RelativeLayout) this.findViewById(R.id.vehicleRL);

        vehicle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBooking.getFrom() == null || mBooking.getFrom().getCity() == null) {
                    // Without a pickup city the coverage request has no location, so the user is
                    // told to set the pickup first.
                    showMessageToUser(getResources().getString(R.string.b_su_getting_vehicle_pickup_title), getResources().getString(R.string.b_su_getting_vehicle_pickup), true,
                            false);
                } else {
                    mShowVehiclesSearch = true;
                    AsyncTaskExecutor.execute(new GetAvailableVehicleTypeTask(), new Void[0]);
                }
            }
        });

        vehicle.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    vehicle.setBackgroundColor(Summary.this.getResources().getColor(R.color.blue));
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    vehicle.setBackgroundColor(Summary.this.getResources().getColor(R.color.white));
                return false;
            }
        });
    }

    /**
     * Draws a star bar sized to the vehicle's passenger capacity, or 4 without a vehicle, and
     * clamps the count to it. Example: capacity 4 with 6 passengers stored gives 4. mNoRating is
     * held true during setRating(0) and setRating(mPassengers), so those calls do not reach
     * mPassengers.
     */
    private void showPassengers_old() {

        RatingBar pass = (RatingBar) this.findViewById(R.id.pass);
        mNoRating = true;
        pass.setNumStars(mBooking.getVehicleType() != null ? mBooking.getVehicleType().getPassengersCapacity() : 4);
        pass.setStepSize(1);
        if (mPassengers > pass.getNumStars())
            mPassengers = pass.getNumStars();
        pass.setRating(0);
        pass.setRating(mPassengers);
        pass.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                if (!mNoRating)
                    mPassengers = (int) rating;
            }
        });
        pass.invalidate();

        mNoRating = false;
    }

    /**
     * The booking is the source of truth for the passenger count; this copies it back into
     * mPassengers.
     */
    private void showPassengers() {
        mPassengers = mBooking.getJourneyPassengers();
    }

    /**
     * Builds the comments row from journey optional data: a flight line (label, number, newline)
     * when a flight number is set, then the comments. Example: flight AB1 and comments "gate" give
     * the label, "AB1", a newline, then "gate". Empty data shows "tap to set". Tapping opens
     * Comments for result.
     */
    private void showComments() {

        UbiColouredTextView description = (UbiColouredTextView) this.findViewById(R.id.descriptionComments);

        if (mBooking.getJourneyOptionalData() != null) {
            String data = "";
            if (mBooking.getJourneyOptionalData().getFlightNo() != null && !mBooking.getJourneyOptionalData().getFlightNo().equals(""))
                data = data + getResources().getString(R.string.b_su_flight) + " " + mBooking.getJourneyOptionalData().getFlightNo() + "\n";
            if (mBooking.getJourneyOptionalData().getComments() != null)
                data = data + mBooking.getJourneyOptionalData().getComments();
            if (data.equals(""))
                data = getResources().getString(R.string.b_su_taptoset);
            description.setText(data);
        } else {
            // A missing optional-data object is replaced with an empty one, so later code and the
            // Comments screen always receive a non-null object.
            mBooking.setJourneyOptionalData(new JourneyOptionalData());
            description.setText(getResources().getString(R.string.b_su_taptoset));
        }

        final RelativeLayout comments = (RelativeLayout) this.findViewById(R.id.commentsRL);

        comments.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Summary.this, Comments.class);
                if (mBooking.getJourneyOptionalData() == null)
                    mBooking.setJourneyOptionalData(new JourneyOptionalData());
                intent.putExtra(JourneyOptionalData.class.getName(), mBooking.getJourneyOptionalData());
                startActivityForResult(intent, ACTIVITY_COMMENTS);
            }
        });

        comments.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    comments.setBackgroundColor(Summary.this.getResources().getColor(R.color.blue));
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    comments.setBackgroundColor(Summary.this.getResources().getColor(R.color.white));
                return false;
            }
        });
    }

    /**
     * The voucher row is shown only when voucher codes are enabled in the app configuration. It
     * shows the current code or "tap to set", and tapping opens the voucher dialog.
     */
    private void showVoucher() {

        final RelativeLayout voucherRL = (RelativeLayout) this.findViewById(R.id.voucherRL);

        if (ApplicationConfiguration.getInstance().getFunctionality().isVoucherCodesEnabled())
            voucherRL.setVisibility(View.VISIBLE);
        else
            voucherRL.setVisibility(View.GONE);

        UbiColouredTextView voucher = (UbiColouredTextView) this.findViewById(R.id.voucher);

        if (mBooking.getVoucherCode() != null && mBooking.getVoucherCode().length() > 0) {
            voucher.setText(mBooking.getVoucherCode());
        } else {
            voucher.setText(getResources().getString(R.string.b_su_taptoset));
        }

        voucherRL.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showVoucherCodeDialog();
            }
        });

        voucherRL.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    voucherRL.setBackgroundColor(Summary.this.getResources().getColor(R.color.blue));
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    voucherRL.setBackgroundColor(Summary.this.getResources().getColor(R.color.white));
                }
                return false;
            }
        });
    }

    /**
     * Confirming stores the entered code; cancelling clears any existing code. Either way a new
     * quote is requested, because discounts come back with the quote.
     */
    private void showVoucherCodeDialog() {
        DialogUtils.showVoucherCodeDialog(this, mBooking.getVoucherCode(), new DialogResponseHandlerInterface() {

            @Override
            public void onConfirmationSelection(Object code) {
                mBooking.setVoucherCode((String) code);
                loadData(true);
            }

            @Override
            public void onCancellationSelection() {
                mBooking.setVoucherCode("");
                loadData(true);
            }
        });
    }

    private void showSelectedTime() {
        // A missing date is set to now, so the formatter always receives a date.
        if (mBooking.getDate() == null)
            mBooking.setDateF(new Date());

        UbiTextView time = (UbiTextView) this.findViewById(R.id.time);
        time.setText(DateDisplay.getFormattedDateOneLine(mBooking.getDate(), this));
    }

    /**
     * Opens the picker only when a non-empty list is available. The summary body is hidden, the
     * picker is put on the booking vehicle's service-level tab, and tab labels and vehicles are
     * filled. The info button appears when enabled in the configuration, and the profile button is
     * hidden.
     */
    private void showVehiclePicker() {
        if (mVehicleTypes != null && mVehicleTypes.size() != 0) {
            setVehiclePickerActionBarTitle();
            ((LinearLayout) (findViewById(R.id.bodyLL))).setVisibility(View.GONE);
            if (mBooking.getVehicleType() != null) {
                mVehiclePicker.setActiveTab(mBooking.getVehicleType().getServiceLevelId());
            }
            mVehiclePicker.showTabsLabels(mServiceLevelsInfo);
            mVehiclePicker.showAvailableVehicles(mVehicleTypes);
            if(ApplicationConfiguration.getInstance().getFunctionality().isVehicleInfoButton()){
                showInfoButton();
            }
            hideProfileButton();


        }
    }

    private void showServiceLevelInfoDialog() {
        DialogUtils.showServiceLevelInfoDialog(this, mServiceLevelsInfo);
    }

    /**
     * Public. Closes the picker and shows the summary body again. It writes the picked vehicle
     * into the booking and requests a new quote, because the vehicle's notice and price can
     * differ. The action button switches back to profile and the summary title returns.
     */
    public void hideVehiclePicker() {
        mVehiclePicker.hide();
        ((LinearLayout) this.findViewById(R.id.bodyLL)).setVisibility(View.VISIBLE);
        showSelectedVehicle();
        loadData(true);
        hideInfoButton();
        showProfileButton();
        setSummaryActionBarTitle();
    }

    /**
     * Makes the first selected entry in mVehicleTypes the booking's vehicle. Example: for [A, B
     * selected, C selected], B is used. With no selected entry the row falls back to "tap to set".
     */
    private void showSelectedVehicle() {

        if (mBooking.getVehicleType() == null) {
            showNoSetVehicle();
        }
        boolean vehicleFound = false;
        for (int i = 0; i < mVehicleTypes.size(); i++) {
            if (mVehicleTypes.get(i).isSelected()) {
                mBooking.setVehicleType(mVehicleTypes.get(i));
                vehicleFound = true;
                break;
            }
        }

        if (!vehicleFound)
            showNoSetVehicle();
        else {
            showPassengers();
            UbiColouredTextView title = (UbiColouredTextView) this.findViewById(R.id.titleVehicle);
            if (mBooking.getVehicleType() != null)
                title.setText(mBooking.getVehicleType().getName());
            else
                showNoSetVehicle();
        }
    }

    /**
     * Puts a fresh VehicleTypeData into the booking and shows "tap to set" on the vehicle row.
     */
    private void showNoSetVehicle() {

        UbiTextView title = (UbiTextView) this.findViewById(R.id.titleVehicle);
        mBooking.setVehicleType(new VehicleTypeData());
        title.setText(this.getResources().getString(R.string.b_su_taptoset));
    }

    /**
     * Shows the first of four quoting messages, hides the quote block and submit button, and shows
     * the spinner. The first rotation is scheduled QUOTE_TEXT_ROTATE_TIME later and runs only if a
     * quote is still pending.
     */
    private void showGettingQuote() {

        final String textToShow[] = {
                getResources().getString(R.string.b_su_quoting1),
                getResources().getString(R.string.b_su_quoting2),
                getResources().getString(R.string.b_su_quoting3),
                getResources().getString(R.string.b_su_quoting4)
        };

        UbiTextView quoting = (UbiTextView) this.findViewById(R.id.quoting);
        quoting.setText(textToShow[0]);
        quoting.setVisibility(View.VISIBLE);
        mQuoteRL.setVisibility(View.GONE);
        mSubmitBookingB.setVisibility(View.GONE);

        Handler h = new Handler();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (mIsGettingQuote)
                    updateShowGettingQuote(textToShow);
            }
        };
        h.postDelayed(r, QUOTE_TEXT_ROTATE_TIME);

        ProgressBar spin = (ProgressBar) this.findViewById(R.id.progressBar);
        spin.setVisibility(View.VISIBLE);
    }

    private void hideGettingQuote() {

        UbiTextView quoting = (UbiTextView) this.findViewById(R.id.quoting);
        quoting.setVisibility(View.GONE);

        ProgressBar spin = (ProgressBar) this.findViewById(R.id.progressBar);
        spin.setVisibility(View.GONE);
    }

    /**
     * Advances the quoting text to the next message and schedules itself again. Example: showing
     * message index 3 wraps to 0; text that matches no message leaves index 0, so index 1 is shown
     * next.
     */
    private void updateShowGettingQuote(final String[] textToShow) {

        mTimeQuoteRotate = System.currentTimeMillis();
        UbiTextView quoting = (UbiTextView) this.findViewById(R.id.quoting);

        int index = 0;
        int thisIndex;
        for (thisIndex = 0; thisIndex < textToShow.length; thisIndex++)
            if (quoting.getText().equals(textToShow[thisIndex])) {
                index = thisIndex;
                break;
            }

        int indexToShow = (index + 1);
        if (indexToShow >= textToShow.length)
            indexToShow = 0;
        quoting.setText(textToShow[indexToShow]);

        Handler h = new Handler();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // The chain continues only while a quote is pending and the screen is active. A
                // callback that fires less than 2990 ms after the latest rotation ends its own
                // chain, so extra chains started by repeated quotes die out.
                if (mIsGettingQuote && mActive && System.currentTimeMillis() - mTimeQuoteRotate > QUOTE_TEXT_ROTATE_TIME - 10)
                    updateShowGettingQuote(textToShow);
            }
        };
        h.postDelayed(r, QUOTE_TEXT_ROTATE_TIME);
    }

    /**
     * Shows the discounted price for the selected payment method, with a line giving the saving
     * against the maximum price. Example: max 40 and cash discount 32 show 32 and a saving of 8.
     * If the selected method has no discount, the full quote is shown with that method's "no
     * discount" text. Any payment type other than cash or card is treated as prepaid.
     */
    private void showDiscountQuote() {

        hideDiscountQuote();
        if ((mBooking != null && mBooking.getCashDiscount() != null && mBooking.getCashDiscount() >= 0)
                || (mBooking.getCardDiscount() != null && mBooking.getCardDiscount() >= 0)
                || (mBooking.getPrepaidDiscount() != null && mBooking.getPrepaidDiscount() >= 0)) {
            LinearLayout quoteDiscountLL = (LinearLayout) this.findViewById(R.id.quoteDiscountLL);
            UbiTextView quoteDiscount = (UbiTextView) this.findViewById(R.id.quoteDiscount);
            UbiColouredTextView discount = (UbiColouredTextView) this.findViewById(R.id.discount);

            mQuoteTV.setVisibility(View.INVISIBLE);
            quoteDiscountLL.setVisibility(View.VISIBLE);
            quoteDiscount.setVisibility(View.VISIBLE);
            discount.setVisibility(View.VISIBLE);

            if (mPaymentType == PAYMENT_CASH)
                if (mBooking.getCashDiscount() != null && mBooking.getCashDiscount() >= 0) {
                    quoteDiscount.setText(mBooking.getFormattedPrice(mBooking.getCashDiscount()));
                    discount.setText(getResources().getString(R.string.b_su_discount) + mBooking.getFormattedPrice((mBooking.getMaxPrice() - mBooking.getCashDiscount())));
                } else {
                    quoteDiscount.setText(mBooking.getFormattedQuote());
                    discount.setText(getResources().getString(R.string.b_su_discount_no_cash));
                }
            else if (mPaymentType == PAYMENT_CARD)
                if (mBooking.getCardDiscount() != null && mBooking.getCardDiscount() >= 0) {
                    quoteDiscount.setText(mBooking.getFormattedPrice(mBooking.getCardDiscount()));
                    discount.setText(getResources().getString(R.string.b_su_discount) + mBooking.getFormattedPrice((mBooking.getMaxPrice() - mBooking.getCardDiscount())));
                } else {
                    quoteDiscount.setText(mBooking.getFormattedQuote());
                    discount.setText(getResources().getString(R.string.b_su_discount_no_card));
                }
            else if (mBooking.getPrepaidDiscount() != null && mBooking.getPrepaidDiscount() >= 0) {
                quoteDiscount.setText(mBooking.getFormattedPrice(mBooking.getPrepaidDiscount()));
                discount.setText(getResources().getString(R.string.b_su_discount) + mBooking.getFormattedPrice(((double) mBooking.getMaxPrice() - mBooking.getPrepaidDiscount())));
            } else {
                quoteDiscount.setText(mBooking.getFormattedQuote());
                discount.setText(getResources().getString(R.string.b_su_discount_no_prepaid));
            }
            mSubmitBookingB.setVisibility(View.VISIBLE);

            // Tapping the discounted price opens the terms screen, as the plain quote does.
            quoteDiscount.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {

                    Intent intent = new Intent(Summary.this, Terms.class);
                    Summary.this.startActivity(intent);
                }
            });
            mQuoteRL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also hides quoteError, so an error from an earlier quote does not stay next to a new price.
     */
    private void hideDiscountQuote() {

        LinearLayout quoteDiscountLL = (LinearLayout) this.findViewById(R.id.quoteDiscountLL);
        UbiTextView quoteError = (UbiTextView) this.findViewById(R.id.quoteError);
        UbiTextView quoteDiscount = (UbiTextView) this.findViewById(R.id.quoteDiscount);
        UbiTextView discount = (UbiTextView) this.findViewById(R.id.discount);

        quoteDiscountLL.setVisibility(View.GONE);
        quoteError.setVisibility(View.GONE);
        quoteDiscount.setVisibility(View.GONE);
        discount.setVisibility(View.GONE);
    }


    /**
     * Draws the quote area. A metered fare shows a fixed message; a null minimum price shows a
     * no-price message but still allows booking. Otherwise the payment buttons are set up for the
     * booking and configuration, and the plain or discounted price, or a not-covered or error
     * state, is shown.
     */
    private void showQuote() {

        if (isHailingEnabled()) {
            displayHailingMessageAsQuote();
            showSubmitBookingButton();
        } else {
            if (mBooking.getMinPrice() == null) {
                showNoQuoteButAllowBookingMessage();
            } else {
                mTermsAndConditionsTV.setVisibility(View.VISIBLE);
                // The prepaid button's bottom line shows the balance for logged-in customers and a
                // generic prompt otherwise. The top text is reset first because setTextBottom
                // builds on the current text.
                String balance = Customer.getCustomerBalanceFormatted();
                mPrepaidButton.setText(this.getResources().getString(R.string.b_su_prepaid_top));
                if (!Customer.isLoggedIn()) {
                    setTextBottom(mPrepaidButton, this.getResources().getString(R.string.b_su_prepaid_bottom));
                } else {
                    setTextBottom(mPrepaidButton, this.getResources().getString(R.string.b_su_prepaid_balance) + " " + balance);
                }

                // Neither card nor account allowed: only cash is shown, styled as a fixed label
                // and neither clickable nor enabled.
                if (!isCreditCardPaymentAllowed() && !isPrepaidAccountPaymentAllowed()) {
                    mCashButton.setVisibility(View.VISIBLE);
                    mPrepaidButton.setVisibility(View.GONE);
                    mCardButton.setVisibility(View.GONE);
                    mCashButton.setBackgroundColor(DynamicColors.getScreenBackgroundColor(this.getResources()));
                    mCashButton.setTextColor(DynamicColors.getDarkerTextColor(getResources()));
                    mCashButton.setSelected(true);
                    mCashButton.setClickable(false);
                    if (mPaymentType == 0)
                        mPaymentType = PAYMENT_CASH;
                    mCashButton.setEnabled(false);
                } else if (!mBooking.hasCash() && !isPrepaidAccountPaymentAllowed()) {
                    mCashButton.setVisibility(View.GONE);
                    mPrepaidButton.setVisibility(View.GONE);
                    mCardButton.setVisibility(View.VISIBLE);
                    mCardButton.setBackgroundColor(DynamicColors.getScreenBackgroundColor(this.getResources()));
                    mCardButton.setTextColor(DynamicColors.getDarkerTextColor(getResources()));
                    mCardButton.setSelected(true);
                    mCardButton.setClickable(false);
                    if (mPaymentType == PAYMENT_CASH)
                        mPaymentType = PAYMENT_CARD;
                    mCardButton.setEnabled(false);
                } else if (!mBooking.hasCash() && !isCreditCardPaymentAllowed()) {
                    mCashButton.setVisibility(View.GONE);
                    mPrepaidButton.setVisibility(View.VISIBLE);
                    mCardButton.setVisibility(View.GONE);
                    mPrepaidButton.setBackgroundColor(DynamicColors.getScreenBackgroundColor(this.getResources()));
                    mPrepaidButton.setTextColor(DynamicColors.getDarkerTextColor(getResources()));
                    mPrepaidButton.setSelected(true);
                    mPrepaidButton.setClickable(false);
                    if (mPaymentType == PAYMENT_CASH)
                        mPaymentType = PAYMENT_PREPAID;
                    mPrepaidButton.setEnabled(false);
                } else if (mBooking.hasCash() && isCreditCardPaymentAllowed() && !isPrepaidAccountPaymentAllowed()) {
                    mCashButton.setVisibility(View.VISIBLE);
                    mPrepaidButton.setVisibility(View.GONE);
                    mCardButton.setVisibility(View.VISIBLE);
                    mCashButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(this.getResources()));
                    mCardButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(this.getResources()));
                    mCashButton.setSelected(true);
                    mCashButton.setClickable(true);
                    mCardButton.setSelected(false);
                    mCardButton.setClickable(true);
                    if (mPaymentType == PAYMENT_CASH)
                        mPaymentType = PAYMENT_CASH;
                } else if (mBooking.hasCash() && isPrepaidAccountPaymentAllowed() && !isCreditCardPaymentAllowed()) {
                    mCashButton.setVisibility(View.VISIBLE);
                    mPrepaidButton.setVisibility(View.VISIBLE);
                    mCardButton.setVisibility(View.GONE);
                    mCashButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(this.getResources()));
                    mPrepaidButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(this.getResources()));
                    mCashButton.setSelected(true);
                    mCashButton.setClickable(true);
                    mPrepaidButton.setSelected(false);
                    mPrepaidButton.setClickable(true);
                    if (mPaymentType == PAYMENT_CASH)
                        mPaymentType = PAYMENT_CASH;
                } else if (isCreditCardPaymentAllowed() && isPrepaidAccountPaymentAllowed() && !mBooking.hasCash()) {
                    mCashButton.setVisibility(View.GONE);
                    mPrepaidButton.setVisibility(View.VISIBLE);
                    mCardButton.setVisibility(View.VISIBLE);
                    mPrepaidButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(this.getResources()));
                    mCardButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(this.getResources()));
                    mPrepaidButton.setSelected(true);
                    mPrepaidButton.setClickable(true);
                    mCardButton.setSelected(false);
                    mCardButton.setClickable(true);
                    if (mPaymentType == PAYMENT_CASH)
                        mPaymentType = PAYMENT_PREPAID;
                } else {
                    mCashButton.setVisibility(View.VISIBLE);
                    mPrepaidButton.setVisibility(View.VISIBLE);
                    mCardButton.setVisibility(View.VISIBLE);
                    mCashButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(this.getResources()));
                    mPrepaidButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonMiddleBackground(this.getResources()));
                    mCardButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(this.getResources()));
                    mCashButton.setSelected(true);
                    mCashButton.setClickable(true);
                    mPrepaidButton.setSelected(false);
                    mPrepaidButton.setClickable(true);
                    mCardButton.setSelected(false);
                    mCardButton.setClickable(true);
                    if (mPaymentType == PAYMENT_CASH)
                        mPaymentType = PAYMENT_CASH;
                }

                // Each payment button selects itself, deselects the other two, stores its type and
                // redraws the discount for that method. The chosen button gets the action colour
                // and the others the disabled colour.
                mCashButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        mCashButton.setSelected(true);
                        mPrepaidButton.setSelected(false);
                        mCardButton.setSelected(false);
                        mPaymentType = PAYMENT_CASH;
                        showDiscountQuote();
                        mCashButton.setTextColor(DynamicColors.getActionButtonTextAndIconColor(getResources()));
                        mPrepaidButton.setTextColor(DynamicColors.getDisabledButtonTitleColor(getResources()));
                        mCardButton.setTextColor(DynamicColors.getDisabledButtonTitleColor(getResources()));
                    }
                });

                mPrepaidButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        mCashButton.setSelected(false);
                        mPrepaidButton.setSelected(true);
                        mCardButton.setSelected(false);

                        mPaymentType = PAYMENT_PREPAID;
                        showDiscountQuote();
                        mCashButton.setTextColor(DynamicColors.getDisabledButtonTitleColor(getResources()));
                        mPrepaidButton.setTextColor(DynamicColors.getActionButtonTextAndIconColor(getResources()));
                        mCardButton.setTextColor(DynamicColors.getDisabledButtonTitleColor(getResources()));
                    }
                });

                mCardButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        mCashButton.setSelected(false);
                        mPrepaidButton.setSelected(false);
                        mCardButton.setSelected(true);
                        mPaymentType = PAYMENT_CARD;
                        showDiscountQuote();
                        mCashButton.setTextColor(DynamicColors.getDisabledButtonTitleColor(getResources()));
                        mPrepaidButton.setTextColor(DynamicColors.getDisabledButtonTitleColor(getResources()));
                        mCardButton.setTextColor(DynamicColors.getActionButtonTextAndIconColor(getResources()));
                    }
                });

                // The selection is re-applied from mPaymentType, so a choice made before this
                // redraw wins over the highlight each branch above set by default.
                if (mPaymentType == PAYMENT_CASH) {
                    mCashButton.setSelected(true);
                    mPrepaidButton.setSelected(false);
                    mCardButton.setSelected(false);
                } else if (mPaymentType == PAYMENT_PREPAID) {
                    mCashButton.setSelected(false);
                    mPrepaidButton.setSelected(true);
                    mCardButton.setSelected(false);
                } else if (mPaymentType == PAYMENT_CARD) {
                    mCashButton.setSelected(false);
                    mPrepaidButton.setSelected(false);
                    mCardButton.setSelected(true);
                }
                // For a logged-out user the prepaid listener is replaced: selecting prepaid still
                // sets the payment type, but it opens the login-or-register dialog instead of
                // redrawing the discount.
                if (!Customer.isLoggedIn()) {
                    mPrepaidButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            mCashButton.setSelected(false);
                            mPrepaidButton.setSelected(true);
                            mCardButton.setSelected(false);
                            mPaymentType = PAYMENT_PREPAID;
                            showLoginForAccountDialog();
                        }
                    });
                }

                UbiTextView quoteError = (UbiTextView) this.findViewById(R.id.quoteError);
                // For fare type "fixed_point_to_point" with any non-negative discount, the
                // discount view is shown. Otherwise the minimum price chooses the state: -1.0
                // shows the not-covered message, 0.0 shows the quote error, and any other value
                // shows the price.
                if ((mBooking.getFareType().equalsIgnoreCase("fixed_point_to_point"))
                        && ((mBooking.getCashDiscount() != null && mBooking.getCashDiscount() >= 0) || (mBooking.getCardDiscount() != null && mBooking.getCardDiscount() >= 0) || (mBooking
                        .getPrepaidDiscount() != null && mBooking.getPrepaidDiscount() >= 0))) {

                    showDiscountQuote();
                    mQuoteTV.setVisibility(View.INVISIBLE);
                } else {
                    hideDiscountQuote();
                    mQuoteTV.setVisibility(View.VISIBLE);
                    if (mBooking.getMinPrice() ==-1.0)
                        showNoQuoteMessage();
                    else if (mBooking.getMinPrice() ==0.0)
                        showErrorQuoteMessage();
                    else if (mBooking.getMinPrice() != -1.0) {
                        // An error message returned with a priced quote is shown, and the voucher
                        // is cleared and redrawn. The price itself is still shown and can be
                        // booked.
                        if (mBooking.getErrorMessage() != null && !mBooking.getErrorMessage().equals("")) {
                            quoteError.setText(mBooking.getErrorMessage());
                            quoteError.setVisibility(View.VISIBLE);
                            mBooking.setVoucherCode("");
                            showVoucher();
                        }
                        mSubmitBookingB.setVisibility(View.VISIBLE);
                        mQuoteRL.setVisibility(View.VISIBLE);
                        mQuoteTV.setText(mBooking.getFormattedQuote());
                    }
                }

                mQuoteTV.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(Summary.this, Terms.class);
                        startActivity(intent);
                    }
                });
                // The summary becomes visible again now that the quote area is settled.
                showScreenElementsHidingProgress();
            }
        }
    }

    /**
     * Replaces the quote with the quoting-error text and removes the ability to submit.
     */
    private void showErrorQuoteMessage() {
        UbiTextView quoting = (UbiTextView) findViewById(R.id.quoting);
        quoting.setVisibility(View.VISIBLE);
        quoting.setText(getResources().getString(R.string.b_su_quoting_error));
        mQuoteRL.setVisibility(View.GONE);
        mSubmitBookingB.setVisibility(View.GONE);
    }

    /**
     * Replaces the quote with the not-covered text and removes the ability to submit.
     */
    private void showNoQuoteMessage() {
        UbiTextView quoting = (UbiTextView) findViewById(R.id.quoting);
        quoting.setVisibility(View.VISIBLE);
        quoting.setText(getResources().getString(R.string.b_su_quoting_notcovered));
        mQuoteRL.setVisibility(View.GONE);
        mSubmitBookingB.setVisibility(View.GONE);
    }

    /**
     * Hides the quoting text as well as the quote and submit button, while still setting the
     * not-covered text on the hidden view.
     */
    private void showNoQuote() {
        UbiTextView quoting = (UbiTextView) findViewById(R.id.quoting);
        quoting.setVisibility(View.GONE);
        quoting.setText(getResources().getString(R.string.b_su_quoting_notcovered));
        mQuoteRL.setVisibility(View.GONE);
        mSubmitBookingB.setVisibility(View.GONE);

    }

    /**
     * No price is available, but the submit button stays visible so the booking can still be
     * placed.
     */
    private void showNoQuoteButAllowBookingMessage() {
        UbiTextView quoting = (UbiTextView) findViewById(R.id.quoting);
        quoting.setVisibility(View.VISIBLE);
        quoting.setText(PlaceHolderString.getString(getResources(), R.string.b_su_quoting_no_price_format));
        mQuoteRL.setVisibility(View.GONE);
        mSubmitBookingB.setVisibility(View.VISIBLE);
    }

    /**
     * Error popup whose confirm button retries the quote; cancelling leaves the error state on
     * screen.
     */
    private void showErrorGettingQuotePopup() {

        showErrorQuoteMessage();
        DialogUtils.showTwoButtonDialog(this, getResources().getString(R.string.b_su_quoting_error_title), getResources().getString(R.string.b_su_quoting_error_message),
                new DialogResponseHandlerInterface() {

                    @Override
                    public void onConfirmationSelection(Object value) {

                        getQuote();
                    }

                    @Override
                    public void onCancellationSelection() {

                    }
                });
    }

    /**
     * Shows the server's own error text in a plain dialog with no retry.
     */
    private void showErrorGettingQuotePopup(String message) {
        showErrorQuoteMessage();
        DialogUtils.showMessageDialog(this, getResources().getString(R.string.b_su_quoting_error_title), message);
    }

    /**
     * Not-covered popup. Confirming opens the FindCompany screen; cancelling restores the
     * not-covered state on the summary.
     */
    private void showNoQuotePopup() {

        showNoQuoteMessage();
        mSubmitBookingB.setVisibility(View.GONE);
        DialogUtils.showTwoTallButtonDialog(this, getResources().getString(R.string.b_su_quoting_notcovered_journey_title),
                getResources().getString(R.string.b_su_quoting_notcovered_journey_message), getResources().getString(R.string.b_su_quoting_notcovered_journey_no),
                getResources().getString(R.string.b_su_quoting_notcovered_journey_yes), new DialogResponseHandlerInterface() {

                    @Override
                    public void onConfirmationSelection(Object value) {

                        Intent intent = new Intent(Summary.this, FindCompany.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancellationSelection() {

                        showNoQuote();
                        showNoQuoteMessage();
                    }
                });
    }

    /**
     * Shown when a voucher gives no discount for the chosen payment method, where type is that
     * method's localised name. The cancellation callback clears the voucher, redraws its row and
     * resubmits with forceVoucher true, so the prompt is not shown again.
     */
    private void showVoucherPrompt(String type) {
        DialogUtils.showTwoButtonDialogWithCustomButtonTitles(this, getResources().getString(R.string.b_su_discount_warning_title), getResources().getString(R.string.b_su_discount_warning_message1)
                + " " + type + " " + getResources().getString(R.string.b_su_discount_warning_message2), getResources().getString(R.string.b_su_discount_warning_book), getResources().getString(
                R.string.cancel), new DialogResponseHandlerInterface() {

                    @Override
                    public void onConfirmationSelection(Object value) {

                    }

                    @Override
                    public void onCancellationSelection() {

                        mBooking.setVoucherCode("");
                        showVoucher();
                        submitBooking(true);
                    }
                });
    }

    /**
     * Offers the account when a card booking is made by a customer with a positive balance.
     * Example: balance 20 with a prepaid price of 15 uses the enough-funds message. Choosing the
     * account switches to prepaid and resubmits, where the balance checks may still open top-up.
     * The other choice keeps the card and resubmits, which opens the card list. Both set
     * mPaymentTypeCheckDone so the prompt appears once.
     */
    private void showAccountPaymentPrompt(boolean enoughFunds) {

        String message;
        if (enoughFunds)
            message = getResources().getString(R.string.b_su_card_prompt_message1);
        else
            message = getResources().getString(R.string.b_su_card_prompt_message2);

        DialogUtils.showTwoButtonDialogWithCustomButtonTitles(this, getResources().getString(R.string.b_su_card_prompt_title), message, getResources().getString(R.string.b_su_card_prompt_card),
                getResources().getString(R.string.b_su_card_prompt_account), new DialogResponseHandlerInterface() {

                    @Override
                    public void onConfirmationSelection(Object value) {

                        mPaymentTypeCheckDone = true;

                        Summary.this.mPaymentType = PAYMENT_PREPAID;
                        mCardButton.setSelected(false);
                        mCashButton.setSelected(false);
                        mPrepaidButton.setSelected(true);
                        mCashButton.setTextColor(DynamicColors.getDisabledButtonTitleColor(getResources()));
                        mPrepaidButton.setTextColor(DynamicColors.getActionButtonTextAndIconColor(getResources()));
                        mCardButton.setTextColor(DynamicColors.getDisabledButtonTitleColor(getResources()));

                        submitBooking();
                    }

                    @Override
                    public void onCancellationSelection() {

                        mPaymentTypeCheckDone = true;
                        submitBooking(true);
                    }
                });
    }

    /**
     * Dialog for a logged-out user who chose prepaid. Cancel redraws the quote. The new-user and
     * login buttons open the register or login tab of the payment screens, not for result, so
     * submission does not go on automatically afterwards.
     */
    private void showLoginForAccountDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.setTitle(this.getResources().getString(R.string.b_su_prepaid_login_title));
        dialog.setContentView(R.layout.b_account_login);

        UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
        messageTV.setText(PlaceHolderString.getString(getResources(), R.string.b_su_prepaid_login_message_format));

        ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor(getResources()));

        UbiStandardButton cancel = (UbiStandardButton) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                showQuote();
            }
        });

        UbiActionButton newUser = (UbiActionButton) dialog.findViewById(R.id.newUser);
        newUser.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                Intent intent = new Intent(Summary.this, TopUpAccount.class);
                intent.putExtra("register_tab", true);
                intent.putExtra("quote_button", true);
                startActivity(intent);
            }
        });

        UbiActionButton login = (UbiActionButton) dialog.findViewById(R.id.login);
        login.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                Intent intent = new Intent(Summary.this, PaymentsProfile.class);
                intent.putExtra("login_tab", true);
                intent.putExtra("quote_button", true);
                startActivity(intent);
            }
        });

        dialog.show();
    }

    /**
     * Entry point used by the submit button and by most result handlers; voucher prompts stay
     * active.
     */
    public void submitBooking() {
        submitBooking(false);
    }

    /**
     * Runs the pre-booking checks in order, and only the first that applies acts: login, phone
     * verification, voucher with no discount for the chosen method, card-versus-account prompt,
     * card selection, account top-up, and forced flight number. forceVoucher true skips the three
     * voucher checks. If every check passes, a confirmation dialog starts the actual submission.
     */
    public void submitBooking(boolean forceVoucher) {

        // ASAP bookings are sent with a concrete pickup time
        if (DateDisplay.isDateASAP(mBooking.getDate())) {
            // The default_eta extra falls back to 10 minutes here, as it does in getQuote.
            int defaultMinutesETA = getIntent().getIntExtra("default_eta", 10);
            mBooking.setDateF(DateDisplay.getASAPDate(defaultMinutesETA));
        }
        // The login result comes back as ACTIVITY_LOGIN, whose handler calls submitBooking again.
        if (!Customer.isLoggedIn()) {
            Intent intent = new Intent(this, LoginRegisterV2Activity.class);
            startActivityForResult(intent, ACTIVITY_LOGIN);
        } else if (Customer.requiresVerificationBeforeBooking() && !Customer.isPhoneNumberVerified()) {
            // Sends a verification code in the background through the shared Validation instance.
            // A later change-number result calls submitBooking again.
            AsyncTaskExecutor.execute(mValidation.new DoSendValidationCodeTask(), new String[]{""});
        } else if (!forceVoucher && mBooking.getVoucherCode() != null && !mBooking.getVoucherCode().equals("") && mPaymentType == PAYMENT_CASH && mBooking.getCashDiscount() != null && mBooking.getCashDiscount() == -1)
            showVoucherPrompt(getResources().getString(R.string.cash));
        else if (!forceVoucher && mBooking.getVoucherCode() != null && !mBooking.getVoucherCode().equals("") && mPaymentType == PAYMENT_CARD && mBooking.getCardDiscount() != null && mBooking.getCardDiscount() == -1)
            showVoucherPrompt(getResources().getString(R.string.card));
        else if (!forceVoucher && mBooking.getVoucherCode() != null && !mBooking.getVoucherCode().equals("") && mPaymentType == PAYMENT_PREPAID && mBooking.getPrepaidDiscount() != null && mBooking.getPrepaidDiscount() == -1)
            showVoucherPrompt(getResources().getString(R.string.prepaid));
        else if (mPaymentType == PAYMENT_CARD && Customer.getCustomerBalance() > 0 && mCard == null && !mPaymentTypeCheckDone && mBooking.hasPrepaid()) {
            // The balance is compared with the prepaid discount when one exists, otherwise with
            // the maximum price. Example: balance 20 and prepaid discount 15 give enough funds;
            // balance 20 and max price 25 with no discount do not.
            if (mBooking.getPrepaidDiscount() != null && mBooking.getPrepaidDiscount() >= 0) {
                showAccountPaymentPrompt(Customer.getCustomerBalance() >= mBooking.getPrepaidDiscount());
            } else {
                showAccountPaymentPrompt(Customer.getCustomerBalance() >= mBooking.getMaxPrice());
            }
        } else if (mPaymentType == PAYMENT_CARD && mCard == null) {
            // The card list gets the quote currency so it can filter or convert cards for it. The
            // selected card comes back as ACTIVITY_CARD.
            Intent intent = new Intent(this, PaymentCardsList.class);
            intent.putExtra("quoteCurrency", mBooking.getCurrency());
            startActivityForResult(intent, ACTIVITY_CARD);
        } else if (mPaymentType == PAYMENT_PREPAID && (mBooking.getPrepaidDiscount() == null || mBooking.getPrepaidDiscount() < 0) && Customer.getCustomerBalance() < mBooking.getMaxPrice().floatValue()) {
            // Prepaid without a usable discount and a balance below the maximum price: top up by
            // the difference. Example: max 30 and balance 12 ask for 18.
            Intent intent = new Intent(this, TopUpAccount.class);
            intent.putExtra("booking_topup", mBooking.getMaxPrice() - Customer.getCustomerBalance());
            startActivityForResult(intent, ACTIVITY_TOPUP);
        } else if (mPaymentType == PAYMENT_PREPAID && mBooking.getPrepaidDiscount() != null && mBooking.getPrepaidDiscount() > 0 && Customer.getCustomerBalance() < mBooking.getPrepaidDiscount().floatValue()) {
            // Prepaid with a positive discount above the balance: top up by that difference.
            // Example: discount 25 and balance 10 ask for 15.
            Intent intent = new Intent(this, TopUpAccount.class);
            intent.putExtra("booking_topup", mBooking.getPrepaidDiscount() - Customer.getCustomerBalance());
            startActivityForResult(intent, ACTIVITY_TOPUP);
        } else {
            // When the configuration forces flight numbers, an airport booking needs a non-empty
            // flight number field. The submission stops with a message if the field is empty.
            // Otherwise the number is stored in the journey optional data before confirming.
            if(ApplicationConfiguration.getInstance().getFunctionality().isForceFlightNumberCheckEnabled()){
                if(mBooking.isAirportBooking()) {
                    UbiEditText flightNoET = (UbiEditText) findViewById(R.id.b_su_flight_noET);
                    String flightNo = "" + flightNoET.getText();
                    if (flightNo == null || flightNo.equalsIgnoreCase("")) {
                        DialogUtils.showMessageDialog(this, ApplicationConfiguration.getInstance().getPublisher().getCompanyName(), getString(R.string.b_su_airport_booking_message));
                        return;
                    }

                    JourneyOptionalData optional = mBooking.getJourneyOptionalData();
                    optional.setFlightNo(flightNo);
                    mBooking.setJourneyOptionalData(optional);
                }

            }
            // The confirmation dialog's confirm button starts SubmitBookingTask; its cancel button
            // shows the submit button again.
            String message = formConfirmationMessage();
            showMessageToUser(getString(R.string.b_su_confirm_booking), message);
        }
    }

    /**
     * Posts the booking. The result is an empty string on success, the server's "text" on a
     * rejection, the security-check or no-internet resource string for those cases, or null on any
     * other failure. onPostExecute compares it with those strings to choose the next step.
     */
    public class SubmitBookingTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Stays true until this task finishes, so onResume does not re-quote while a
            // submission is in flight.
            mBookingNow = true;
            // Opens a non-cancellable progress dialog and hides the submit button, so the booking
            // cannot be sent twice.
            showSubmittingBooking();
        }

        @Override
        protected String doInBackground(Void... params) {

            String message = null;
            try {
                // A count of zero is sent as one passenger.
                if (mPassengers == 0)
                    mPassengers = 1;
                mBooking.setJourneyPassengers(mPassengers);
                JSONObject jObjParam = mBooking.toJsonForBooking();


                // submitBooking only reaches this task with card payment once mCard is set. The
                // card's profile id and CVV are sent with it.
                if (mPaymentType == PAYMENT_CARD && mCard != null) {
                    jObjParam.put("paymentTypeId", "card_or_epayment");
                    jObjParam.put("paymentProfileId", mCard.getProfileId());
                    jObjParam.put("cv2", mCard.getCVV());
                } else if (mPaymentType == PAYMENT_PREPAID)
                    jObjParam.put("paymentTypeId", "prepaid");
                else
                    jObjParam.put("paymentTypeId", "cash");

                // A top-up transaction id is attached when present. If it does not parse as an
                // integer it is only logged and the booking goes ahead without it.
                if (mTransactionId != null && !mTransactionId.equals("")) {
                    try {
                        jObjParam.put("partialPaymentTransactionId", Integer.parseInt(mTransactionId));
                    } catch (Exception e) {
                        Logger.LOG("UbiC/B.Summary", "SubmitBookingTask/doInBackground: " + e.toString());
                    }
                }
                // Present only after a passed security check, tying the booking to the secured
                // transaction.
                if (mSecurityChecked) {
                    jObjParam.put("paymentTransactionId", mSecuredTransactionId);
                    jObjParam.put("securityChecked", true);
                }

                jObjParam.put("fareTypeId", mBooking.getFareType());

                // Metered fares are sent with noPrice "true", all others with "false", both as
                // strings.
                if (isHailingEnabled()) {
                    jObjParam.put("noPrice", "true");
                } else {
                    jObjParam.put("noPrice", "false");
                }

                // the card security code is kept out of the log
                JSONObject logParam = new JSONObject(jObjParam.toString());
                // Removing cv2 from the reparsed copy leaves it in jObjParam, which is the object
                // that gets posted.
                logParam.remove("cv2");
                Logger.LOG_H("BOOK", logParam.toString());

                MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout("https://api.taxibooking.example/resources/book/", jObjParam.toString());

                Logger.LOG("booking result", "code: " + result.getStatusCode() + ", content: " + result.getContent());

                // Status 421 is turned into the security-check message, which onPostExecute
                // answers by creating a payment transaction.
                if (result != null && result.getStatusCode() == 421)
                    message = getString(R.string.b_su_need_security_check_before_booking);
                else if (result != null && !result.getContent().trim().equals("")) {
                    // A body with a "text" field is treated as a rejection message. Any other body
                    // is parsed as a booking, and its id, status and ASAP flag are copied into
                    // mBooking before the empty success marker is returned.
                    JSONObject jsonData = new JSONObject(result.getContent());
                    if (jsonData.has("text")) {
                        message = jsonData.getString("text").trim();
                    } else {
                        Booking booking = Booking.createFromJSON(result.getContent());
                        mBooking.setId(booking.getBookingId());
                        mBooking.setStatusId(booking.getStatusId());
                        mBooking.setAsap(booking.isAsap());
                        UbiAnalytics.getInstance().trackBooking(mBooking);
                        message = "";
                    }
                }

            } catch (ClientProtocolException e1) {
                // Protocol errors are reported and leave the message null, which onPostExecute
                // shows as the generic booking error.
                new SystemReport(Summary.this, e1, "B.Summary", SystemReport.WARNING);
                Logger.LOG("UbiC/B.Summary", "SubmitBookingTask/doInBackground: " + e1.toString());

            } catch (IOException e2) {
                // I/O failures return the no-internet string, which gets its own error dialog.
                Logger.LOG("UbiC/B.Summary", "SubmitBookingTask/doInBackground: " + e2.toString());
                message = getString(R.string.b_su_no_internet);

            } catch (Exception e3) {
                // Any other failure, including bad JSON, is reported and leaves the message null.
                new SystemReport(Summary.this, e3, "B.Summary", SystemReport.WARNING);
                Logger.LOG("UbiC/B.Summary", "SubmitBookingTask/doInBackground: " + e3.toString());

            }

            return message;
        }

        @Override
        protected void onPostExecute(String bookingMessage) {
            mBookingNow = false;
            try {
                mDoNotReload = true;
                mProgressDialog.dismiss();
            } catch (Exception e) {
            }
            if (bookingMessage != null && bookingMessage.equals(""))
                bookingSuccessfullySubmitted();
            else if (bookingMessage != null && bookingMessage.equals(getString(R.string.b_su_need_security_check_before_booking))) {
                // The server wants a security check, so a payment transaction is created for the
                // chosen card; its result leads to CardSecurityCheck.
                AsyncTaskExecutor.execute(new CreatePaymentTransactionForBookingTask(), new Void[0]);
                mDoNotReload = false;
            } else if (bookingMessage != null && bookingMessage.equals(getString(R.string.b_su_no_internet))) {
                showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), getResources().getString(R.string.b_su_booking_error), true, false);
                mDoNotReload = false;
            } else if (bookingMessage != null && bookingMessage.contains(getString(R.string.b_su_authenticated_users))) {
                showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), bookingMessage, false, false, true);
                mDoNotReload = false;
            } else if (bookingMessage != null) {
                // Any other server message is shown and the quote redrawn. The stored CVV is
                // deleted before mCard is cleared, because removeStoredCVV reads mCard.
                showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), bookingMessage, true, false);
                mDoNotReload = false;
                removeStoredCVV();
                mCard = null;
            } else {
                showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), getResources().getString(R.string.b_su_booking_error), true, false);
                mDoNotReload = false;
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user waits for the booking result.
     */
    private void showSubmittingBooking() {
        mProgressDialog = new MyProgressDialog(this);
        mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
        mProgressDialog.showMessage(getResources().getString(R.string.pdg_submit_booking));
        mProgressDialog.setNotCancellable();

        mSubmitBookingB.setVisibility(View.GONE);
    }

    /**
     * Progress dialog for the vehicle search, dismissed in the search task's onPostExecute.
     */
    private void showGettingVehicles() {

        mProgressDialog = new MyProgressDialog(this);
        mProgressDialog.showTitle(getResources().getString(R.string.waitWhileLoading));
        mProgressDialog.showMessage(getResources().getString(R.string.pdg_vehicles));
    }

    /**
     * Four-argument form of showMessageToUser, with the login path turned off.
     */
    private void showMessageToUser(String title, String message, final boolean showQuote, final boolean toConfirmed) {
        showMessageToUser(title, message, showQuote, toConfirmed, false);
    }

    /**
     * Message dialog with follow-up actions. On confirm, showQuote takes priority over going to
     * the bookings list, which takes priority over logout and login. On cancel, going to the
     * bookings list and redrawing the quote can both run, and the login path never does.
     */
    private void showMessageToUser(String title, String message, final boolean showQuote, final boolean toConfirmed, final boolean toLoginRegister) {
        DialogUtils.showMessageDialog(this, title, message, new DialogResponseHandlerInterface() {

            @Override
            public void onConfirmationSelection(Object value) {

                if (showQuote)
                    showQuote();
                else if (toConfirmed) {
                    Intent intent = new Intent(Summary.this, BookingsList.class);
                    startActivity(intent);
                    finish();
                } else if (toLoginRegister) {
                    Customer.logout();
                    Intent intent = new Intent(Summary.this, LoginRegisterV2Activity.class);
                    startActivityForResult(intent, ACTIVITY_LOGIN);
                }
            }

            @Override
            public void onCancellationSelection() {

                if (toConfirmed) {
                    Intent intent = new Intent(Summary.this, BookingsList.class);
                    startActivity(intent);
                    finish();
                }
                if (showQuote)
                    showQuote();
            }
        });
    }

    /**
     * Creates a payment transaction for the chosen card and returns a string array. Shapes: null
     * for an unexpected failure; ["1"] for a network failure; ["200", "1"] when the secure status
     * is missing or not OK; ["200", md, pareq, termUrl, acsUrl, udid] when a check can go ahead;
     * [status, body] for other statuses.
     */
    private class CreatePaymentTransactionForBookingTask extends AsyncTask<Void, Integer, String[]> {

        @Override
        protected void onPreExecute() {
            showAuthorisingTransaction();
        }

        @Override
        protected String[] doInBackground(Void... params) {

            String[] results = null;
            MyHttpResponse response = null;

            try {
                Logger.LOG("DEBUG", "Calling transaction API as security check is required");
                // Uses the same booking JSON as a booking request, plus the card profile and the
                // amount for the chosen payment method.
                JSONObject jObjParam = mBooking.toJsonForBooking();
                jObjParam.put("paymentProfileId", mCard.getProfileId());
                jObjParam.put("amount", getDiscountedPrice());

                response = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout("https://api.taxibooking.example/resources/paymentTransactions/", jObjParam.toString());

                Logger.LOG("Transaction result", "code: " + response.getStatusCode() + ", content: " + response.getContent());

                // Each field missing from a 200 response is left as an empty string.
                if (response.getStatusCode().intValue() == 200 && response.getContent() != null) {
                    JSONObject json = new JSONObject(response.getContent());
                    String pareq = "";
                    String md = "";
                    String termUrl = "";
                    String acsUrl = "";
                    String udid = "";

                    if (json.has("pareq"))
                        pareq = json.getString("pareq");

                    if (json.has("md"))
                        md = json.getString("md");

                    if (json.has("termUrl"))
                        termUrl = json.getString("termUrl");

                    if (json.has("acsurl"))
                        acsUrl = json.getString("acsurl");

                    if (json.has("udid"))
                        udid = json.getString("udid");

                    if (json.has("securestatus")) {
                        String securestatus = json.getString("securestatus");
                        // Only a securestatus of exactly "OK" leads to a check; the transaction id
                        // is kept for the check and for the booking that follows.
                        if (!securestatus.equals("OK"))
                            results = new String[]{"200", "1"};
                        else {
                            if (json.has("paymentTransactionId"))
                                mSecuredTransactionId = Integer.parseInt(json.getString("paymentTransactionId"));
                            results = new String[]{"200", md, pareq, termUrl, acsUrl, udid};
                        }
                    } else
                        results = new String[]{"200", "1"};

                } else
                    results = new String[]{response.getStatusCode() + "", response.getContent()};

            } catch (IOException e1) {
                // I/O failures produce the network-failure shape.
                Logger.LOG("UbiC/NewPaymentCard", "AuthorisePaymentProfileTask" + e1.toString());
                results = new String[]{"1"};

            } catch (Exception e) {
                // Any other failure is reported and produces null, which becomes the generic
                // server error.
                new SystemReport(Summary.this, e, "B.NewPaymentCard", SystemReport.SEVERE);
                Logger.LOG("UbiC/NewPaymentCard", "AuthorisePaymentProfileTask" + e.toString());
                results = null;
            }

            return results;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                mDoNotReload = true;
                mProgressDialog.dismiss();
            } catch (Exception e) {
            }

            if (result == null)
                showMellaBexServerError();
            else if (result[0].equals("1"))
                showInternetError();
            else if (result[0].equals("200"))
                if (result[1].equals("1"))
                    useAnotherCard();
                else {
                    // CardSecurityCheck receives the transaction fields, card profile and
                    // transaction id. Its result comes back as SECURITY_CHECK and either resubmits
                    // or drops the card.
                    Intent intent = new Intent(Summary.this, CardSecurityCheck.class);
                    intent.putExtra("MD", result[1]);
                    intent.putExtra("PaReq", result[2]);
                    intent.putExtra("TermUrl", result[3]);
                    intent.putExtra("acsurl", result[4]);
                    intent.putExtra("udid", result[5]);
                    intent.putExtra("profile", mCard.getProfileId() + "");
                    intent.putExtra("transactionId", mSecuredTransactionId);
                    startActivityForResult(intent, SECURITY_CHECK);
                }
            else if (result[0].equals("403")) {
                try {
                    JSONObject jobj = new JSONObject(result[1]);
                    if (jobj.has("text")) {
                        String message = jobj.getString("text");
                        showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), message, true, false);
                    } else
                        showMellaBexServerError();
                } catch (Exception e) {
                    new SystemReport(Summary.this, e, "P.NewPaymentCard", SystemReport.SEVERE);
                    Logger.LOG("UbiC/NewPaymentCard", "AuthorisePaymentProfileTask" + e.toString());
                    showMellaBexServerError();
                }
            } else
                showMellaBexServerError();
        }
    }

    /**
     * Progress dialog for transaction creation; the submit button is hidden until an error dialog
     * redraws the quote.
     */
    private void showAuthorisingTransaction() {
        mProgressDialog = new MyProgressDialog(this);
        mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
        mProgressDialog.showMessage(getResources().getString(R.string.pdg_authorising_transaction));
        mSubmitBookingB.setVisibility(View.GONE);
    }

    /**
     * Saves pickup and drop-off as favourite locations; a failure there is reported without
     * blocking the flow. It then marks the booking confirmed, refreshes customer details in the
     * background, and opens the post-booking screen with the booking before finishing.
     */
    private void bookingSuccessfullySubmitted() {
        try {
            DBHelper.getInstance(this).addToFavoriteLocation(this, mBooking.getFrom(), true);
            DBHelper.getInstance(this).addToFavoriteLocation(this, mBooking.getTo(), true);
        } catch (Exception e) {
            new SystemReport(this, e, "Map", SystemReport.SEVERE);
        }

        // Both flags stop onResume from reloading or re-quoting a booking that has already been
        // placed.
        mDoNotReload = true;
        mBookingConfirmed = true;
        AsyncTaskExecutor.execute(new DownloadCustomerDetailsTask(), new Void[0]);

        Intent intent = new Intent(this, BeforeThanksForBookingActivity.class);
        intent.putExtra(BookingData.class.getName(), mBooking);
        startActivity(intent);
        finish();
    }

    /**
     * Downloads customer details from the server after a booking; failures are only logged.
     */
    private class DownloadCustomerDetailsTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Customer.downloadCustomerDetailsFromServer();
            } catch (Exception e) {
                Logger.LOG("UbiC/Summary", "DownloadCustomerDetailsTask: " + e.toString());
            }
            return null;
        }
    }

    /**
     * The secure check could not go ahead: the card is dropped so the next submission opens the
     * card list again.
     */
    private void useAnotherCard() {

        mCard = null;
        mDoNotReload = false;

        showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), getResources().getString(R.string.b_su_security_error_message), true, false);
    }

    /**
     * Price for the transaction amount. A positive discount for the chosen payment method is used;
     * otherwise the maximum price. Example: card discount 0 with max 40 gives 40; card discount 35
     * gives 35.
     */
    private Double getDiscountedPrice() {

        if (mPaymentType == PAYMENT_CARD) {
            if (mBooking.getCardDiscount() != null && mBooking.getCardDiscount() > 0)
                return mBooking.getCardDiscount();
        } else if (mPaymentType == PAYMENT_PREPAID) {
            if (mBooking.getPrepaidDiscount() != null && mBooking.getPrepaidDiscount() > 0)
                return mBooking.getPrepaidDiscount();
        } else {
            if (mPaymentType == PAYMENT_CASH)
                if (mBooking.getCashDiscount() != null && mBooking.getCashDiscount() > 0)
                    return mBooking.getCashDiscount();
        }

        return mBooking.getMaxPrice();
    }

    private void showMellaBexServerError() {
        showMessageToUser(getResources().getString(R.string.err_mellabex_title), getResources().getString(R.string.err_mellabex), true, false);
    }

    private void showInternetError() {
        showMessageToUser(getResources().getString(R.string.err_no_connection_title), getResources().getString(R.string.err_no_connection), true, false);
    }

    /**
     * Deletes the stored CVV for mCard; any failure is reported and swallowed.
     */
    private void removeStoredCVV() {

        try {
            DBHelper.getInstance(this).deleteCVV(mCard);
        } catch (Exception e) {
            new SystemReport(this, e, "PaymentCardsList", SystemReport.SEVERE);
        }
    }

    /**
     * When the pickup country differs from the device's location country, the pickup's local time
     * is fetched in the background.
     */
    private void checkLocalTime() {

        if (mBooking != null && mBooking.getFrom() != null && mBooking.getFrom().getCountry() != null && MyLocation.getLocationCountry() != null
                && !mBooking.getFrom().getCountry().equals(MyLocation.getLocationCountry()))
            AsyncTaskExecutor.execute(new GetCurrentTimeAtPickupTask(), new Void[0]);
    }

    /**
     * Confirmation dialog shown before booking. Confirm starts SubmitBookingTask; cancel shows the
     * submit button again.
     */
    private void showMessageToUser(String title, String message) {
        DialogUtils.showTwoButtonDialogWithCustomButtonTitles(this, title, message, getString(R.string.error_no), getString(R.string.confirm), false, new DialogResponseHandlerInterface() {

            @Override
            public void onConfirmationSelection(Object value) {
                AsyncTaskExecutor.execute(new SubmitBookingTask(), new Void[0]);
            }

            @Override
            public void onCancellationSelection() {
                showSubmitBookingButton();
            }
        });
    }

    /**
     * Fetches the vehicle types that cover the pickup. It merges them into a copy of the current
     * list, keeping existing selections, removes types the server no longer offers, and leaves
     * exactly one type selected when the list is non-empty.
     */
    private class GetAvailableVehicleTypeTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Shadows the activity's field; inside this task the name refers to the working copy.
         */
        private List<VehicleTypeData> mVehicleTypes;

        @Override
        protected void onPreExecute() {
            // The search works on its own copy of the list, which onPostExecute hands back to the
            // activity.
            mVehicleTypes = Summary.this.mVehicleTypes == null ? new ArrayList<VehicleTypeData>() : new ArrayList<VehicleTypeData>(Summary.this.mVehicleTypes);
            // Only the searches that set mShowVehiclesSearch show a progress dialog.
            if (mShowVehiclesSearch)
                showGettingVehicles();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (mVehicleTypes == null)
                mVehicleTypes = new ArrayList<VehicleTypeData>();
            int i, j;

            List<int[]> vehicleTypesIds = new ArrayList<int[]>();
            boolean servicesKnown = false;
            // Service-level labels are collected only when none are known yet, so repeated
            // searches do not add duplicate tabs.
            if (mServiceLevelsInfo.size() > 0) {
                servicesKnown = true;
            }
            // Without a pickup the search fails and onPostExecute shows the vehicle error.
            if (mBooking.getFrom() == null)
                return false;
            try {
                // Minutes until pickup are sent as the notice, so the server can take each type's
                // notice time into account.
                int noticeTime = DateDisplay.getMinutesFromNow(mBooking.getDate());
                String url = "https://api.taxibooking.example/resources/coverage/forLocation/?lat=" + mBooking.getFrom().getLatitude() + "&lng=" + mBooking.getFrom().getLongitude() + "&sensor=true&notice="
                        + noticeTime;
                MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url, C.HTTP_HEADER_CONTENT_TYPE_JSON);
                // A non-200 status or an empty body counts as a failed search.
                if (response.getStatusCode() != 200 || response.getContent() == null || response.getContent().equals("")) {
                    Logger.LOG("UbiC/B.Summary", "Error retrieving available vehicles from server, status: " + response.getStatusCode() + ", content: " + response.getContent());
                    return false;
                }

                JSONObject topLevel = new JSONObject(response.getContent());
                // The service levels arrive as a JSON array read first as a string and then parsed
                // again.
                if (topLevel.has("serviceLevel")) {
                    String serviceLevelsStr = topLevel.getString("serviceLevel");
                    JSONArray serviceLevels = new JSONArray(serviceLevelsStr);
                    for (int k = 0; k < serviceLevels.length(); k++) {
                        JSONObject serviceLevel = serviceLevels.getJSONObject(k);
                        int serviceLevelId;
                        // A service level without an id is treated as id 1.
                        serviceLevelId = 1;
                        if (serviceLevel.has("id")) {
                            serviceLevelId = serviceLevel.getInt("id");
                        }
                        String serviceLevelName = ServiceLevelData.getServiceLevelNameFromId(serviceLevelId, getBaseContext());
                        String serviceLevelDescription = "";
                        if (serviceLevel.has("description")) {
                            serviceLevelDescription = serviceLevel.getString("description");
                        }
                        if (!servicesKnown) {
                            mServiceLevelsInfo.add(new String[]{serviceLevelName, serviceLevelDescription});
                        }
                        String vehicleCategoriesStr = "";
                        if (serviceLevel.has("vehicleCategories")) {
                            // vehicleCategory may be an array or a single object. The array form
                            // is tried first, and a JSONException falls through to the
                            // single-object form below.
                            JSONObject result1 = new JSONObject(serviceLevel.getString("vehicleCategories"));
                            if (result1.has("vehicleCategory")) {

                                vehicleCategoriesStr = result1.getString("vehicleCategory");
                                try {
                                    JSONArray vehicleTypes = new JSONArray(vehicleCategoriesStr);
                                    for (j = 0; j < vehicleTypes.length(); j++) {
                                        JSONObject vehicleType = vehicleTypes.getJSONObject(j);

                                        // Missing fields default to 0, empty name or false. A
                                        // category without "enabled" is therefore skipped.
                                        int capacityLargeLuggage = 0, capacitySmallLuggage = 0, capacityPassengers = 0, id = 0, requiredNoticeTime = 0;
                                        String name = "";
                                        boolean enabled = false, defaultCategoryForCountry = false;
                                        if (vehicleType.has("capacityLargeLuggage"))
                                            capacityLargeLuggage = vehicleType.getInt("capacityLargeLuggage");
                                        if (vehicleType.has("capacitySmallLuggage"))
                                            capacitySmallLuggage = vehicleType.getInt("capacitySmallLuggage");
                                        if (vehicleType.has("capacityPassengers"))
                                            capacityPassengers = vehicleType.getInt("capacityPassengers");
                                        if (vehicleType.has("id"))
                                            id = vehicleType.getInt("id");
                                        if (vehicleType.has("requiredNoticeTime"))
                                            requiredNoticeTime = vehicleType.getInt("requiredNoticeTime");
                                        if (vehicleType.has("name"))
                                            name = vehicleType.getString("name");
                                        if (vehicleType.has("enabled"))
                                            enabled = vehicleType.getBoolean("enabled");
                                        if (vehicleType.has("defaultCategoryForCountry"))
                                            defaultCategoryForCountry = vehicleType.getBoolean("defaultCategoryForCountry");
                                        if (enabled) {
                                            VehicleTypeData vehicleData = new VehicleTypeData(id, name, requiredNoticeTime, capacityPassengers, capacityLargeLuggage,
                                                    capacitySmallLuggage, defaultCategoryForCountry, serviceLevelId, serviceLevelName);
                                            // Every enabled type returned is recorded as an id and
                                            // service-level pair, so that entries absent from the
                                            // response can be pruned afterwards.
                                            vehicleTypesIds.add(new int[]{id, serviceLevelId});
                                            boolean newVehicle = true;
                                            boolean selectedExists = false;
                                            int position = -1;
                                            // Scans the working list for the same id and service
                                            // level, and notes whether anything is already
                                            // selected.
                                            for (i = 0; i < mVehicleTypes.size(); i++) {
                                                if (mVehicleTypes.get(i).getId() == id && mVehicleTypes.get(i).getServiceLevelId() == serviceLevelId) {
                                                    newVehicle = false;
                                                    position = i;
                                                }
                                                if (mVehicleTypes.get(i).isSelected()) {
                                                    selectedExists = true;
                                                }
                                            }

                                            // The type matching the booking's current named
                                            // vehicle, by id and service level, becomes selected.
                                            if ((mBooking.getVehicleType() != null) && (mBooking.getVehicleType().getName() != null) && (!mBooking.getVehicleType().getName().equals(""))
                                                    && (vehicleData.getId() == mBooking.getVehicleType().getId()) && (vehicleData.getServiceLevelId() == mBooking.getVehicleType().getServiceLevelId())) {
                                                vehicleData.setSelected(true);
                                                selectedExists = true;
                                            }
                                            // A new type is added, and a default one is selected
                                            // only when nothing is selected yet. A known type
                                            // keeps its selection and gets only its notice time
                                            // updated. Example: list [A selected], response gives
                                            // A and a default B, so B is added unselected.
                                            if (newVehicle) {
                                                if (!selectedExists && vehicleData.isDefault())
                                                    vehicleData.setSelected(true);
                                                mVehicleTypes.add(vehicleData);
                                            } else {
                                                mVehicleTypes.get(position).setNotice(vehicleData.getNotice());
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // a single category is sent as an object instead of an array
                                    JSONObject vehicleType = new JSONObject(vehicleCategoriesStr);
                                    // The same parse and merge rules as the array loop above, for
                                    // a response with a single category; a change to one should be
                                    // made in both.
                                    int capacityLargeLuggage = 0, capacitySmallLuggage = 0, capacityPassengers = 0, id = 0, requiredNoticeTime = 0;
                                    String name = "";
                                    boolean enabled = false, defaultCategoryForCountry = false;
                                    if (vehicleType.has("capacityLargeLuggage"))
                                        capacityLargeLuggage = vehicleType.getInt("capacityLargeLuggage");
                                    if (vehicleType.has("capacitySmallLuggage"))
                                        capacitySmallLuggage = vehicleType.getInt("capacitySmallLuggage");
                                    if (vehicleType.has("capacityPassengers"))
                                        capacityPassengers = vehicleType.getInt("capacityPassengers");
                                    if (vehicleType.has("id"))
                                        id = vehicleType.getInt("id");
                                    if (vehicleType.has("requiredNoticeTime"))
                                        requiredNoticeTime = vehicleType.getInt("requiredNoticeTime");
                                    if (vehicleType.has("name"))
                                        name = vehicleType.getString("name");
                                    if (vehicleType.has("enabled"))
                                        enabled = vehicleType.getBoolean("enabled");
                                    if (vehicleType.has("defaultCategoryForCountry"))
                                        defaultCategoryForCountry = vehicleType.getBoolean("defaultCategoryForCountry");
                                    if (enabled) {
                                        VehicleTypeData vehicleData = new VehicleTypeData(id, name, requiredNoticeTime, capacityPassengers, capacityLargeLuggage,
                                                capacitySmallLuggage, defaultCategoryForCountry, serviceLevelId, serviceLevelName);
                                        vehicleTypesIds.add(new int[]{id, serviceLevelId});
                                        boolean newVehicle = true;
                                        boolean selectedExists = false;
                                        int position = -1;
                                        for (i = 0; i < mVehicleTypes.size(); i++) {
                                            if (mVehicleTypes.get(i).getId() == id && mVehicleTypes.get(i).getServiceLevelId() == serviceLevelId) {
                                                newVehicle = false;
                                                position = i;
                                            }
                                            if (mVehicleTypes.get(i).isSelected()) {
                                                selectedExists = true;
                                            }
                                        }

                                        if ((mBooking.getVehicleType() != null) && (mBooking.getVehicleType().getName() != null) && (!mBooking.getVehicleType().getName().equals(""))
                                                && (vehicleData.getId() == mBooking.getVehicleType().getId()) && (vehicleData.getServiceLevelId() == mBooking.getVehicleType().getServiceLevelId())) {
                                            vehicleData.setSelected(true);
                                            selectedExists = true;
                                        }
                                        if (newVehicle) {
                                            if (!selectedExists && vehicleData.isDefault())
                                                vehicleData.setSelected(true);
                                            mVehicleTypes.add(vehicleData);
                                        } else {
                                            mVehicleTypes.get(position).setNotice(vehicleData.getNotice());
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                // Removes entries the response did not return. The i-- re-checks the index that
                // the next entry moved into. Example: [A, B, C] with only A and C returned removes
                // B, and C at index 1 is still checked.
                for (i = 0; i < mVehicleTypes.size(); i++) {
                    boolean found = false;
                    for (j = 0; j < vehicleTypesIds.size(); j++)
                        if (mVehicleTypes.get(i).getId() == vehicleTypesIds.get(j)[0]
                                && mVehicleTypes.get(i).getServiceLevelId() == vehicleTypesIds.get(j)[1]) {
                            found = true;
                            break;
                        }
                    if (!found) {
                        mVehicleTypes.remove(i);
                        i--;
                    }
                }

                // Keeps the first selected entry and clears any later ones.
                boolean selectedFound = false;
                for (i = 0; i < mVehicleTypes.size(); i++)
                    if (mVehicleTypes.get(i).isSelected())
                        if (selectedFound)
                            mVehicleTypes.get(i).setSelected(false);
                        else
                            selectedFound = true;
                // With nothing selected, the first default type is selected.
                if (!selectedFound) {
                    for (i = 0; i < mVehicleTypes.size(); i++)
                        if (mVehicleTypes.get(i).isDefault()) {
                            if (!selectedFound)
                                mVehicleTypes.get(i).setSelected(true);
                            selectedFound = true;
                            break;
                        }
                }

                // With no default either, the first entry is selected, so a non-empty list always
                // ends with exactly one selection.
                if (!selectedFound && mVehicleTypes.size() > 0)
                    mVehicleTypes.get(0).setSelected(true);

                return true;
            } catch (IOException e1) {
                // Any exception makes the search return false, with JSON and other errors also
                // reported.
                Logger.LOG("UbiC/B.Summary", "GetAvailableVehicleTypeTask/doInBackground: " + e1.toString());
            } catch (JSONException e2) {
                Logger.LOG("UbiC/B.Summary", "GetAvailableVehicleTypeTask/doInBackground: " + e2.toString());
                new SystemReport(Summary.this, e2, "Booking.Map", SystemReport.SEVERE);
            } catch (Exception e3) {
                Logger.LOG("UbiC/B.Summary", "GetAvailableVehicleTypeTask/doInBackground: " + e3.toString());
                new SystemReport(Summary.this, e3, "Booking.Map", SystemReport.WARNING);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
            }

            if (!result) {
                showMessageToUser(getResources().getString(R.string.b_su_getting_vehicle_error_title), getResources().getString(R.string.b_su_getting_vehicle_error), true, false);
            } else {
                // Publishing the copy here keeps the activity's list untouched if the search
                // fails.
                Summary.this.mVehicleTypes = mVehicleTypes;
                if (!mBackgroundVehicleSearch)
                    showVehiclePicker();
                else {
                    mBackgroundVehicleSearch = false;
                    showSelectedVehicle();
                    if (mShowVehiclesSearch)
                        loadData(true);
                }
            }
            // Reset after every outcome, so the next search shows progress only if the caller asks
            // again.
            mShowVehiclesSearch = false;
        }
    }

    /**
     * Looks up the current local time at the pickup location; it returns null when the pickup
     * lacks country or coordinates, or when the lookup throws.
     */
    private class GetCurrentTimeAtPickupTask extends AsyncTask<Void, Integer, Calendar> {

        @Override
        protected Calendar doInBackground(Void... params) {
            try {

                if (mBooking == null || mBooking.getFrom() == null || mBooking.getFrom().getCountry() == null || mBooking.getFrom().getLatitude() == null
                        || mBooking.getFrom().getLongitude() == null)
                    return null;
                else
                    return MellabexServerCommunications.getLocationLocalTime(mBooking.getFrom().getCountry(), mBooking.getFrom().getLatitude(), mBooking.getFrom().getLongitude());
            } catch (Exception e) {
                Logger.LOG("UbiC/B.Summary", "GetCurrentTimeAtPickupTask: " + e.toString());
                new SystemReport(Summary.this, e, "Booking.Summary", SystemReport.WARNING);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Calendar result) {
        }
    }

    /**
     * Builds the confirmation text: from, to (left out for metered fares), time and passengers.
     * Each part is followed by the b_su_newlines string. A passenger count of 0 is shown as 1.
     */
    private String formConfirmationMessage() {

        String summaryOfBooking = "";
        summaryOfBooking += getString(R.string.rb_from) + " : " + mBooking.getFrom().getFullAddressWithoutPostcodeAndCity();
        summaryOfBooking += getString(R.string.b_su_newlines);
        if (!isHailingEnabled()) {
            summaryOfBooking += getString(R.string.rb_to) + " : " + mBooking.getTo().getFullAddressWithoutPostcodeAndCity();
            summaryOfBooking += getString(R.string.b_su_newlines);
        }
        summaryOfBooking += getString(R.string.rb_time) + " : " + DateDisplay.getFormattedDateOneLine(mBooking.getDate(), this);
        summaryOfBooking += getString(R.string.b_su_newlines);
        int numPassengers = mBooking.getJourneyPassengers();
        if (numPassengers == 0) {
            numPassengers = 1;
        }
        summaryOfBooking += getString(R.string.b_su_no_of_passengers) + " : " + numPassengers;
        summaryOfBooking += getString(R.string.b_su_newlines);

        return summaryOfBooking;
    }

    /**
     * Rebuilds the button text as HTML: the current text between the big-font markers, a line
     * break, then the message between the small-font markers. Because it reads the current text,
     * callers set the top text first so bottom lines do not pile up.
     */
    private void setTextBottom(UbiButton whichPaymentButton, String testMessage) {

        if (whichPaymentButton != null) {
            whichPaymentButton.setText(Html.fromHtml(getString(R.string.b_su_big_font_start) + whichPaymentButton.getText() + getString(R.string.b_su_big_font_end)
                    + getString(R.string.b_su_linebreak) + getString(R.string.b_su_small_font_start) + testMessage + getString(R.string.b_su_small_font_end)));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem actionMenu = menu.findItem(R.id.action_action);
        actionMenu.setVisible(true);
        if (mShouldProfileButtonBeShown) {
            actionMenu.setTitle(R.string.b_su_profile);
            setUpActionButton(actionMenu, R.string.icon_font_user_profile);
        } else if (mShouldInfoButtonBeShown) {
            actionMenu.setTitle("");
            setUpActionButton(actionMenu, R.string.icon_font_info);
        } else {
            actionMenu.setVisible(false);
        }
        return true;

    }

    /**
     * Menu state flags, changed only through the show and hide methods, each of which also calls
     * invalidateOptionsMenu.
     */
    private boolean mShouldProfileButtonBeShown = true;
    private boolean mShouldInfoButtonBeShown = false;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_action) {
            if (mShouldProfileButtonBeShown) {
                if (Customer.isLoggedIn()) {
                    final Intent profile = new Intent(this, CustomerSummary.class);
                    profile.putExtra("menu_hide_back_show", true);
                    profile.putExtra("exit_on_complete", true);
                    startActivity(profile);
                } else {
                    final Intent login = new Intent(this, LoginRegisterV2Activity.class);
                    login.putExtra("menu_hide_back_show", true);
                    startActivity(login);
                }
            } else if (mShouldInfoButtonBeShown) {
                showServiceLevelInfoDialog();
            }
        } else if (item.getItemId() == android.R.id.home && mVehiclePicker.isVisible()) {
            hideVehiclePicker();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        final WebView webView = (WebView) findViewById(R.id.summaryWebView);
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            } else {
                finish();
            }
        } else {
            if (mVehiclePicker.isVisible()) {
                hideVehiclePicker();
                return;
            } else {
                finish();
            }
        }

        super.onBackPressed();
    }

    /**
     * Every menu flag change calls invalidateOptionsMenu, so onPrepareOptionsMenu runs again with
     * the new state.
     */
    private void showProfileButton() {
        mShouldProfileButtonBeShown = true;
        ActivityCompat.invalidateOptionsMenu(this);
    }

    private void hideProfileButton() {
        mShouldProfileButtonBeShown = false;
        ActivityCompat.invalidateOptionsMenu(this);
    }

    private void showInfoButton() {
        mShouldInfoButtonBeShown = true;
        ActivityCompat.invalidateOptionsMenu(this);
    }

    private void hideInfoButton() {
        mShouldInfoButtonBeShown = false;
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Tells the user the pickup address is outside the covered area.
     */
    private void showAreaNotCoveredDialog() {
        DialogUtils.showMessageDialog(this, getResources().getString(R.string.b_su_quoting_notcovered_journey_title), getResources().getString(R.string.b_su_quoting_notcovered_message1)
                + " " + mBooking.getFrom().getAddressStreetCityPostcode() + " .");
    }

    /**
     * Only the "metered" fare type, in any case, counts as hailing; a null fare type does not.
     */
    private boolean isHailingEnabled() {

        final String fareType = mBooking.getFareType();
        return fareType != null && fareType.equalsIgnoreCase("metered");
    }

    /**
     * Payment buttons start hidden on every redraw; showQuote shows the ones that apply.
     */
    private void initPaymentButtons() {
        hidePaymentButtons();
    }

    private void hidePaymentButtons() {
        mCashButton.setVisibility(View.GONE);
        mPrepaidButton.setVisibility(View.GONE);
        mCardButton.setVisibility(View.GONE);
    }

    /**
     * Metered fares show a fixed fare message in place of a price.
     */
    private void displayHailingMessageAsQuote() {
        mQuoteRL.setVisibility(View.VISIBLE);
        mQuoteTV.setText(getString(R.string.b_su_metered_fare));
    }

    private void showSubmitBookingButton() {
        mSubmitBookingB.setVisibility(View.VISIBLE);
    }

    /**
     * Card payment needs both the app-wide setting and the booking's own card option.
     */
    private boolean isCreditCardPaymentAllowed() {
        boolean creditCard = ApplicationConfiguration.getInstance().getFunctionality().isCreditCardPaymentsEnabled();
        return creditCard && mBooking.hasCard();

    }

    /**
     * Account payment needs both the app-wide setting and the booking's own prepaid option.
     */
    private boolean isPrepaidAccountPaymentAllowed() {
        boolean account = ApplicationConfiguration.getInstance().getFunctionality().isAccountPaymentsEnabled();
        return account && mBooking.hasPrepaid();

    }

    /**
     * The flight-number row shows only when the configuration forces flight numbers and the
     * booking is an airport booking. These are the same conditions under which submitBooking reads
     * the field.
     */
    private void showFlightNoRow() {
        if (ApplicationConfiguration.getInstance().getFunctionality().isForceFlightNumberCheckEnabled() && mBooking!=null && mBooking.isAirportBooking()) {
            RelativeLayout flightNoRL = (RelativeLayout) findViewById(R.id.b_su_flightNoRL);
            flightNoRL.setVisibility(View.VISIBLE);
            UbiTextView line = (UbiTextView) findViewById(R.id.flightNoSeparator);
            line.setVisibility(View.VISIBLE);
        } else {
            hideFlightNoRow();
        }
    }

    private void hideFlightNoRow() {
        RelativeLayout flightNoRL = (RelativeLayout) findViewById(R.id.b_su_flightNoRL);
        flightNoRL.setVisibility(View.GONE);
        UbiTextView line = (UbiTextView) findViewById(R.id.flightNoSeparator);
        line.setVisibility(View.GONE);
    }

    private void setSummaryActionBarTitle() {
        setActionBarTitle(getResources().getString(R.string.b_su_subtitle));
    }

    private void setVehiclePickerActionBarTitle() {
        setActionBarTitle(getResources().getString(R.string.b_m_action_vehicle));
    }

    /**
     * The fare-extra box is hidden when the fare_extra_information string resource is empty.
     * Otherwise it gets a bordered background and padding of 20 px on the left and 5 px elsewhere.
     * Hardware acceleration is turned off for this view before any of that.
     */
    private void if_FareExtraInfoIsAvailable_Then_DisplayThat() {
        final UbiTextView fareExtraInfoTV = (UbiTextView) findViewById(R.id.fareExtraInfoTV);
        UIUtils.disableHardwareAccelerationFor(fareExtraInfoTV);

        String fareExtraInfo = getString(R.string.fare_extra_information);
        if (fareExtraInfo == null || fareExtraInfo.equals(""))
            fareExtraInfoTV.setVisibility(View.GONE);
        else {
            fareExtraInfoTV.setBackgroundDrawable(DynamicDrawables.getBoxWhiteActionButtonBorder(getResources()));
            fareExtraInfoTV.setPadding(20, 5, 5, 5);
            fareExtraInfoTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The error is shown only when the quote says the booking centre is not to be displayed.
     */
    private void handleDisplayBookingCentre(final Quote quote, final MyHttpResponse response) {
        if (!quote.isDisplayBookingCentre())
            showErrorMessageFromResponse(response);
    }

    /**
     * Prefers the server's "text" message; without one, the generic retry popup is used.
     */
    private void showErrorMessageFromResponse(final MyHttpResponse response) {
        final String errorMessage = getErrorMessage(response);
        if (errorMessage != null && !errorMessage.equalsIgnoreCase(""))
            showErrorGettingQuotePopup(errorMessage);
        else
            showErrorGettingQuotePopup();
    }

    /**
     * Returns the response's "text" field, or an empty string when the response is null, its body
     * does not parse, or the field is missing.
     */
    private String getErrorMessage(final MyHttpResponse response) {
        String s = null;
        if (response == null)
            s = "";
        else
            try {
                s = "";
                JSONObject obj = new JSONObject(response.getContent());
                if (obj.has("text")) {
                    s = obj.getString("text");
                }
            } catch (Exception e) {
            }
        return s;
    }

    /**
     * True only for a status 200 response whose quote carries one of the codes Q401, Q402, Q403 or
     * Q404, compared ignoring case.
     */
    private boolean shouldBookingCenterBeDisplayed(final Quote quote, final MyHttpResponse response) {

        boolean shouldDisplay = false;

        if (quote != null && response != null && 200 == response.getStatusCode()) {
            final String quoteResponseCode = quote.getServerResponseCode();
            if (quoteResponseCode != null && (quoteResponseCode.equalsIgnoreCase("Q401") || quoteResponseCode.equalsIgnoreCase("Q402")
                    || quoteResponseCode.equalsIgnoreCase("Q403") || quoteResponseCode.equalsIgnoreCase("Q404"))) {
                shouldDisplay = true;
            }
        }
        return shouldDisplay;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void handleBookingRedirect(String redirectUrl) {
        if (redirectUrl != null && !redirectUrl.equals("")) {
            final WebView redirectWV = (WebView) findViewById(R.id.summaryWebView);
            redirectWV.setWebViewClient(new RedirectWebViewClient());
            redirectWV.setWebChromeClient(new WebChromeClient());
            WebSettings webSetting = redirectWV.getSettings();
            webSetting.setJavaScriptEnabled(true);
            redirectWV.loadUrl(redirectUrl + REDIRECT_URL_ANALYTICS);
        } else {
            showErrorGettingQuotePopup();
            showScreenElementsHidingProgress();
            new SystemReport(this, "Quote Response", SystemReport.SEVERE, "Quote response for code Q301 doesnt contain a redirect URL", "Quote response for code Q301 doesnt contain a redirect URL");
            Logger.LOG("UbiC/Summary", "Quote response for code Q301 doesnt contain a redirect URL");
        }
    }

    /**
     * Drives the redirect page: a progress bar while loading, the web view once loaded, and an
     * error popup on load errors. Every link opens in the same view, and the load is cancelled on
     * any SSL error.
     */
    private class RedirectWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            hideScreenElementsShowingProgress();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            showWebViewHidingProgress();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorGettingQuotePopup(description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    /**
     * True only for a status 200 response whose quote code is Q301, compared ignoring case.
     */
    private boolean isBookingRedirectRequired(final Quote quote, final MyHttpResponse response) {
        boolean redirectRequired = false;

        if (quote != null && response != null && 200 == response.getStatusCode()) {
            final String quoteResponseCode = quote.getServerResponseCode();
            if (quoteResponseCode != null && !quoteResponseCode.equals(""))
                if (quoteResponseCode.equalsIgnoreCase("Q301"))
                    redirectRequired = true;
        }
        return redirectRequired;
    }

    /**
     * A quote counts as available when the response has status 200 and the returned booking has a
     * quote id above 0.
     */
    private boolean isQuoteAvailable(final MyHttpResponse response) {
        return response != null && mBooking != null && 200 == response.getStatusCode() && mBooking.getQuoteId() > 0;

    }

    /**
     * Loading state: only the centre progress bar is visible, and the profile action is hidden.
     */
    private void hideScreenElementsShowingProgress() {
        LinearLayout footerLL = (LinearLayout) findViewById(R.id.footerLL);
        footerLL.setVisibility(View.GONE);
        ScrollView scrollView = (ScrollView) findViewById(R.id.summaryTopLevelSV);
        scrollView.setVisibility(View.GONE);
        final WebView webView = (WebView) findViewById(R.id.summaryWebView);
        webView.setVisibility(View.GONE);
        ProgressBar progress = (ProgressBar) findViewById(R.id.summaryLoadingCenterPB);
        progress.setVisibility(View.VISIBLE);
        hideProfileButton();
    }

    /**
     * Redirect state: only the web view is visible, and the profile action stays hidden.
     */
    private void showWebViewHidingProgress() {
        WebView webView = (WebView) findViewById(R.id.summaryWebView);
        webView.setVisibility(View.VISIBLE);
        LinearLayout footerLL = (LinearLayout) findViewById(R.id.footerLL);
        footerLL.setVisibility(View.GONE);
        ScrollView scrollView = (ScrollView) findViewById(R.id.summaryTopLevelSV);
        scrollView.setVisibility(View.GONE);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.summaryLoadingCenterPB);
        progress.setVisibility(View.GONE);
        hideProfileButton();
    }

    /**
     * Normal state: summary and footer visible, progress bar and web view hidden, profile action
     * shown.
     */
    private void showScreenElementsHidingProgress() {
        LinearLayout footerLL = (LinearLayout) findViewById(R.id.footerLL);
        footerLL.setVisibility(View.VISIBLE);
        ScrollView scrollView = (ScrollView) findViewById(R.id.summaryTopLevelSV);
        scrollView.setVisibility(View.VISIBLE);
        ProgressBar progress = (ProgressBar) findViewById(R.id.summaryLoadingCenterPB);
        progress.setVisibility(View.GONE);
        final WebView webView = (WebView) findViewById(R.id.summaryWebView);
        webView.setVisibility(View.GONE);
        showProfileButton();
    }

}
