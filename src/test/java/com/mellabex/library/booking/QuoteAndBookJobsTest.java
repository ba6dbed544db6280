package com.mellabex.library.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.booking.views.VehiclePicker;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.LoginNetworkCommand;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.model.appconfig.FunctionalityConfiguration;
import com.mellabex.library.payment.CardSecurityCheck;
import com.mellabex.library.payment.PaymentAddress;
import com.mellabex.library.payment.PaymentCardsList;
import com.mellabex.library.payment.PaymentsProfile;
import com.mellabex.library.payment.TopUpAccount;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.MessageBoard;
import com.renmezo.ltm.testing.AppTestRunner;
import com.renmezo.ltm.testing.StandInServers;
import com.renmezo.ltm.testing.Waits;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Bookings;

/**
 * T7 quote and book, T8 confirmation: Summary as the booking map opens it, against the stand-in
 * server, on to the waiting screen.
 */
@RunWith(AppTestRunner.class)
public class QuoteAndBookJobsTest {

	/**
	 * JUnit 4 makes a new instance of the test class for every test method, so each test gets its
	 * own rule instance. The assertions read bookings().get(0) as the booking made by the current
	 * test.
	 */
	@Rule
	public final StandInServers servers = new StandInServers();

	/**
	 * City, country code and country name are fixed to London, GB and United Kingdom. Only the
	 * name, street, postcode and coordinates differ between places, even for the Windsor and
	 * Oxford places used later.
	 */
	private static PlaceData place(String name, String street, String postcode, double lat, double lng) {
		PlaceData p = new PlaceData();
		p.setPOI(name);
		p.setStreet(street);
		p.setCity("London");
		p.setPostcode(postcode);
		p.setCountry("GB");
		p.setCountryFullName("United Kingdom");
		p.setLatitude(lat);
		p.setLongitude(lng);
		return p;
	}

	/** The booking as the map hands it on: both ends, the vehicle chosen from coverage, the time. */
	private static BookingData mapBooking() {
		// The default drop-off is the museum. Tests that need another fare or another area pass
		// their own destination.
		return mapBooking(place("British Museum", "Great Russell Street", "WC1B 3DG", 51.5194, -0.1270));
	}

	/**
	 * The pickup is Paddington unless a test calls setFrom afterwards. The pickup time is 30 ×
	 * 60000 = 1,800,000 ms, half an hour from now, so the booking is in the future when it is
	 * quoted.
	 */
	private static BookingData mapBooking(PlaceData to) {
		BookingData b = new BookingData();
		b.setFrom(place("Paddington Station", "Praed Street", "W2 1HQ", 51.5154, -0.1755));
		b.setTo(to);
		b.setVehicleType(new VehicleTypeData(1, "Saloon", 0, 4, 2, 2, true, 1, "Standard"));
		b.setDateF(new Date(System.currentTimeMillis() + 30 * 60000L));
		return b;
	}

	/** Summary as the map opens it. */
	private static Summary buildSummary(BookingData booking) {
		// The booking travels as an extra keyed by the BookingData class name, next to the
		// "from_map" flag. setup() takes the activity through create, start and resume, so the
		// quote request starts here.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Summary.class);
		intent.putExtra(BookingData.class.getName(), booking);
		intent.putExtra("from_map", true);
		return Robolectric.buildActivity(Summary.class, intent).setup().get();
	}

	/**
	 * The tests treat a visible submit button as the sign that the quote has arrived. buildSummary
	 * is used on its own only where no quote should arrive (the redirect and the refusal).
	 */
	private static Summary openSummary(BookingData booking) throws Exception {
		final Summary summary = buildSummary(booking);
		Waits.until("the quote", () -> summary.findViewById(R.id.submit).getVisibility() == View.VISIBLE);
		return summary;
	}

	/**
	 * The status starts at -1, a value that means "no answer yet". The wait ends once the callback
	 * stores any status, and the assertion then requires success. The session is set up outside
	 * the summary's own login flow.
	 */
	private static void logIn(Context on, String user, String password) throws Exception {
		final AtomicInteger status = new AtomicInteger(-1);
		new LoginNetworkCommand().execute(on, new NetworkCommandResponseInterface() {
			@Override
			public void onNetworkCommandCompletedExecution(int withStatus, Object... params) {
				status.set(withStatus);
			}
		}, user, password);
		Waits.until("the log in", () -> status.get() != -1);
		assertEquals(LoginNetworkCommand.STATUS_SUCCESSFUL, status.get());
	}

	/**
	 * Idling the main looper after the click runs the work the click posted (dialog dismissals,
	 * follow-up requests), so the next assertion sees its effects.
	 */
	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A new RoboMenu is filled through the activity's own create and prepare callbacks. The item's
	 * visibility and title therefore reflect the screen's state at the moment of the call.
	 */
	private static MenuItem actionItem(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.action_action);
	}

	/**
	 * A null code presses the dialog's "no" button instead of "ok". The price-range test shows
	 * that this removes the voucher: the label returns to its tap-to-set text.
	 */
	private static void enterVoucher(Summary summary, String code) {
		summary.findViewById(R.id.voucherRL).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.code2)).setText(code);
		click(dialog, code == null ? R.id.no : R.id.ok);
	}

	/**
	 * Requiring the loading spinner to be gone, as well as submit to be visible, means a requote
	 * still in progress after a voucher change does not count as finished.
	 */
	private static void waitForQuote(final Summary summary) throws Exception {
		Waits.until("the quote", () -> summary.findViewById(R.id.summaryLoadingCenterPB).getVisibility() == View.GONE
				&& summary.findViewById(R.id.submit).getVisibility() == View.VISIBLE);
	}

	/**
	 * Each visible method adds its word. With all three shown the result is "cash prepaid card".
	 * Without the card it is "cash prepaid ", with a trailing space, so the assertions keep those
	 * spaces.
	 */
	private static String shown(Summary summary) {
		return (summary.findViewById(R.id.cash).getVisibility() == View.VISIBLE ? "cash " : "")
				+ (summary.findViewById(R.id.prepaid).getVisibility() == View.VISIBLE ? "prepaid " : "")
				+ (summary.findViewById(R.id.card).getVisibility() == View.VISIBLE ? "card" : "");
	}

	/** Opens the 3-D Secure screen, presses the bank page's Confirm and closes the success message. */
	private static CardSecurityCheck passCardCheck(Intent checkIntent) throws Exception {
		// The bank page arrives through loadDataWithBaseURL, so the wait polls that record.
		final CardSecurityCheck check = Robolectric.buildActivity(CardSecurityCheck.class, checkIntent).setup().get();
		final WebView page = (WebView) check.findViewById(R.id.webview1);
		Waits.until("the bank's page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		// The page's Confirm button hands PaRes and MD to the "android" interface.
		Matcher m = Pattern.compile("android\\.myCallback\\('([^']*)', '([^']*)'\\)").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertTrue(m.find());
		((CardSecurityCheck.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("android")).myCallback(m.group(1), m.group(2));
		// The answer comes back asynchronously. Success is only accepted once the success text is
		// the message of a showing dialog.
		Waits.until("the check's answer", () -> check.getString(R.string.p_csc_message_success).equals(dialogMessage()));
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		// The screen must be finishing after the message is closed. Its result code and intent are
		// then ready for returnResult.
		assertTrue(check.isFinishing());
		return check;
	}

	/** Opens the card list started for a result, picks its first card and gives the card's CVV. */
	private static PaymentCardsList chooseFirstCard(Intent cardsIntent, String code) throws Exception {
		// The adapter is set only once the card list has loaded, so clicking position 0 before
		// that would find no row.
		final PaymentCardsList cards = Robolectric.buildActivity(PaymentCardsList.class, cardsIntent).setup().get();
		final ListView list = (ListView) cards.findViewById(R.id.p_cl_lv);
		Waits.until("the cards", () -> list.getAdapter() != null);
		shadowOf(list).performItemClick(0);
		// Picking a card opens a CVV dialog. The caller still has to pass the list's result back
		// with returnResult.
		Dialog cvv = ShadowDialog.getLatestDialog();
		((EditText) cvv.findViewById(R.id.code)).setText(code);
		click(cvv, R.id.ok);
		return cards;
	}

	/**
	 * It returns null both when no dialog exists and when the latest dialog has been dismissed.
	 * Waits loops can therefore compare its value directly and keep polling.
	 */
	private static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.message)).getText().toString();
	}

	/** Hands the result of a finished screen back to the one that started it for a result. */
	private static void returnResult(Activity from, Activity to, Intent started) {
		// The result code and intent are whatever the finished screen set. The original started
		// intent is what ties the result to the request the receiving screen made, and idling runs
		// the work its onActivityResult posts.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent nextForResult(Activity a) {
		// startActivityForResult is recorded in both of Robolectric's queues. Popping the plain
		// one as well keeps them in step, so a later peekNextStartedActivity does not return this
		// intent instead of the next one.
		shadowOf(a).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** The waiting screen for a booking of Alice's that the server holds with this status (-1: one it does not know). */
	private ActivityController<BeforeThanksForBookingActivity> waitingFor(int statusId) throws Exception {
		// A zero or positive status stores the booking on the server for customer 1001, the id the
		// cash test shows for the alice account. The booking's JSON is parsed back into a Gson
		// JsonObject, and the id the server assigns is put on the booking the screen gets.
		BookingData booking = mapBooking();
		if (statusId >= 0) {
			booking.setId(servers.backend().bookings().add(1001, JsonParser.parseString(booking.toJsonForBooking().toString()).getAsJsonObject(),
					booking.getDate().getTime(), statusId).id);
		} else {
			booking.setId(99999);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeforeThanksForBookingActivity.class);
		intent.putExtra(BookingData.class.getName(), booking);
		return Robolectric.buildActivity(BeforeThanksForBookingActivity.class, intent).setup();
	}

	/**
	 * The clock is not advanced here. This is only for states the screen reaches without a timed
	 * poll: its first poll or a push message.
	 */
	private static void waitForHeader(final BeforeThanksForBookingActivity waiting, int header) throws Exception {
		Waits.until(waiting.getString(header), () -> waiting.getString(header).equals(text(waiting, R.id.b_btfb_headerTV)));
	}

	/** Lets the waiting screen's 15 s polls come round until its header shows the text. */
	private static void pollUntil(final BeforeThanksForBookingActivity waiting, int header) throws Exception {
		// Each check moves the main looper's fake clock on 15 s so the next scheduled poll runs.
		// Waits keeps repeating until the header matches.
		Waits.until(waiting.getString(header), () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			return waiting.getString(header).equals(text(waiting, R.id.b_btfb_headerTV));
		});
	}

	@Test
	public void cashBookingIsConfirmedOnTheWaitingScreen() throws Exception {
		// Logging out first makes submit go through the login path. The other tests log in before
		// booking.
		Customer.logout();
		Summary summary = openSummary(mapBooking());
		// The quote text is the failure message, so a wrong format shows what was displayed.
		assertTrue(text(summary, R.id.quote), text(summary, R.id.quote).startsWith("£"));

		// Logged out, submitting asks for the log in and goes on once it succeeded.
		summary.findViewById(R.id.submit).performClick();
		Intent login = nextForResult(summary);
		assertEquals(LoginRegisterV2Activity.class.getName(), login.getComponent().getClassName());
		// The test logs in directly instead of using the login screen, then reports RESULT_OK with
		// no data as if that screen had finished.
		logIn(summary, "alice@mail.example", "secret1");
		shadowOf(summary).receiveResult(login, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// After the login result a confirmation dialog is showing, and "yes" sends the booking.
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		Waits.until("the booking", () -> shadowOf(summary).peekNextStartedActivity() != null);

		Intent next = shadowOf(summary).getNextStartedActivity();
		assertEquals(BeforeThanksForBookingActivity.class.getName(), next.getComponent().getClassName());
		// The server keeps the booking it received: it was booked as cash and for customer 1001.
		Bookings.Booking booked = servers.backend().bookings().bookings().get(0);
		assertEquals("cash", booked.paymentType);
		assertEquals(1001, booked.customerId);

		// The server confirms it 2 s after it was made; the screen sees it at its next poll, 15 s on.
		ActivityController<BeforeThanksForBookingActivity> controller = Robolectric.buildActivity(BeforeThanksForBookingActivity.class, next).setup();
		BeforeThanksForBookingActivity waiting = controller.get();
		// The server's 2 s delay passes in real time, while the screen's polls run on the fake
		// looper clock. Waiting for the server first means a fast-forwarded poll can find the
		// confirmed status.
		Waits.until("the server's confirmation", () -> servers.backend().bookings().bookings().get(0).statusId == Bookings.CONFIRMED);
		pollUntil(waiting, R.string.b_btfb_taxi_confirmed);

		waiting.findViewById(R.id.b_btfb_booking_detailsB).performClick();
		Intent details = shadowOf(waiting).getNextStartedActivity();
		assertEquals(BookingDetailsv2.class.getName(), details.getComponent().getClassName());
		// The details screen must get the same booking id that the server stored.
		assertEquals(booked.id, ((BookingData) details.getParcelableExtra(BookingData.class.getName())).getId());
		controller.destroy();
	}

	@Test
	public void cardBookingPassesTheCardCheckAndIsBooked() throws Exception {
		// This test does not log out. It logs in after the quote has been shown.
		Summary summary = openSummary(mapBooking());
		logIn(summary, "alice@mail.example", "secret1");
		// The card is chosen before submit, so submit leads to the account question and then the
		// card list.
		summary.findViewById(R.id.card).performClick();
		summary.findViewById(R.id.submit).performClick();
		// Alice has money on her account: she is asked whether to pay from it; she keeps the card.
		click(ShadowDialog.getLatestDialog(), R.id.no);
		Intent cardsIntent = nextForResult(summary);
		assertEquals(PaymentCardsList.class.getName(), cardsIntent.getComponent().getClassName());

		// CVV "123" is given for the first card listed for the alice account.
		PaymentCardsList cards = chooseFirstCard(cardsIntent, "123");
		returnResult(cards, summary, cardsIntent);
		// Once the card is back, a confirmation dialog asks before booking.
		click(ShadowDialog.getLatestDialog(), R.id.yes);

		// The server asks for the card check (421): the payment is set up and its 3-D Secure page opened.
		Waits.until("the card check", () -> shadowOf(summary).peekNextStartedActivity() != null);
		Intent checkIntent = nextForResult(summary);
		assertEquals(CardSecurityCheck.class.getName(), checkIntent.getComponent().getClassName());
		// The finished card check's result goes to the summary, which then shows one more
		// confirmation before booking.
		returnResult(passCardCheck(checkIntent), summary, checkIntent);
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		Waits.until("the booking", () -> shadowOf(summary).peekNextStartedActivity() != null);
		assertEquals(BeforeThanksForBookingActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
		Bookings.Booking booked = servers.backend().bookings().bookings().get(0);
		assertEquals("card_or_epayment", booked.paymentType);
		assertTrue(servers.backend().bookings().transactions().get(0).authorised);
		// paymentTransactionId is a boxed Integer, so the transaction id is boxed as well. The
		// booking must point at the authorised transaction.
		assertEquals(Integer.valueOf(servers.backend().bookings().transactions().get(0).id), booked.paymentTransactionId);
	}

	@Test
	public void bookingIsCancelledFromTheWaitingScreen() throws Exception {
		Summary summary = openSummary(mapBooking());
		logIn(summary, "alice@mail.example", "secret1");
		// Account payment is chosen. The booking's price is taken from the balance when it is
		// booked.
		summary.findViewById(R.id.prepaid).performClick();
		summary.findViewById(R.id.submit).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		Waits.until("the booking", () -> shadowOf(summary).peekNextStartedActivity() != null);
		Bookings.Booking booked = servers.backend().bookings().bookings().get(0);
		assertEquals("prepaid", booked.paymentType);
		// The balance is 20.0 minus the fare, so the account held 20.0 beforehand. The 0.001 delta
		// absorbs floating-point rounding.
		assertEquals(20.0 - booked.price, servers.backend().customer("alice@mail.example").balance, 0.001);

		ActivityController<BeforeThanksForBookingActivity> controller = Robolectric.buildActivity(BeforeThanksForBookingActivity.class,
				shadowOf(summary).getNextStartedActivity()).setup();
		final BeforeThanksForBookingActivity waiting = controller.get();
		// On the waiting screen the action item is the cancel action, and it opens a confirmation
		// that is accepted next.
		shadowOf(waiting).clickMenuItem(R.id.action_action);
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		Waits.until("the cancel", () -> shadowOf(waiting).peekNextStartedActivity() != null);
		Intent details = shadowOf(waiting).getNextStartedActivity();
		assertEquals(BookingDetailsv2.class.getName(), details.getComponent().getClassName());
		// After the cancel the screen opens the details with status id 4. getStatusId returns an
		// Integer, hence the boxed expected value.
		assertEquals(Integer.valueOf(4), ((BookingData) details.getParcelableExtra(BookingData.class.getName())).getStatusId());
		assertEquals(Bookings.CANCELLED, servers.backend().bookings().bookings().get(0).statusId);
		// The balance is back to 20.0: cancelling returned the fare to the account.
		assertEquals(20.0, servers.backend().customer("alice@mail.example").balance, 0.001);
		controller.destroy();
	}

	@Test
	public void accountBookingIsToppedUpWithANewCard() throws Exception {
		// The fare to Victoria (12.20) is one a float balance of 12.20 falls just short of.
		final Summary summary = openSummary(mapBooking(place("Victoria Station", "Terminus Place", "SW1V 1JU", 51.4952, -0.1441)));
		logIn(summary, "bob@mail.example", "hunter22");
		// With a balance short of the fare, submitting account payment starts the top-up screen
		// for a result. For example, 12.2f widened to double is about 12.1999998, below 12.20.
		summary.findViewById(R.id.prepaid).performClick();
		summary.findViewById(R.id.submit).performClick();
		Intent topUpIntent = nextForResult(summary);
		TopUpAccount topUp = Robolectric.buildActivity(TopUpAccount.class, topUpIntent).setup().get();
		// The pay button starts the card list for a result, so the top-up can be paid by card.
		topUp.findViewById(R.id.p_tu_pay_b).performClick();

		// Bob has no card yet: he adds one, with its billing address and its 3-D Secure check.
		Intent cardsIntent = nextForResult(topUp);
		final PaymentCardsList cards = Robolectric.buildActivity(PaymentCardsList.class, cardsIntent).setup().get();
		// With no stored card the list shows its message view instead of rows.
		Waits.until("no cards", () -> cards.findViewById(R.id.p_cl_message_tv).getVisibility() == View.VISIBLE);
		cards.findViewById(R.id.p_cl_add_card_b).performClick();
		Intent profileIntent = nextForResult(cards);
		PaymentsProfile profile = Robolectric.buildActivity(PaymentsProfile.class, profileIntent).setup().get();
		((EditText) profile.findViewById(R.id.p_pp_holder_et)).setText("Bob Singh");
		((EditText) profile.findViewById(R.id.p_pp_number_et)).setText("4111 1111 1111 1111");
		((EditText) profile.findViewById(R.id.p_pp_expiry_et)).setText("12/30");
		((EditText) profile.findViewById(R.id.p_pp_cvv_et)).setText("321");
		// Adding the card first starts the billing address screen for a result.
		profile.findViewById(R.id.p_pp_add_card_b).performClick();
		Intent addressIntent = nextForResult(profile);
		PaymentAddress address = Robolectric.buildActivity(PaymentAddress.class, addressIntent).setup().get();
		((EditText) address.findViewById(R.id.firstLine)).setText("1 Praed Street");
		((EditText) address.findViewById(R.id.cityLine)).setText("London");
		((EditText) address.findViewById(R.id.postcodeLine)).setText("W2 1HQ");
		address.findViewById(R.id.submit).performClick();
		// Once the address is back, the profile screen goes on to the card check, which it starts
		// for a result.
		returnResult(address, profile, addressIntent);
		Waits.until("the card check", () -> shadowOf(profile).peekNextStartedActivity() != null);
		Intent checkIntent = nextForResult(profile);
		returnResult(passCardCheck(checkIntent), profile, checkIntent);
		// After the check the server marks the new card as checked.
		assertTrue(servers.backend().customer("bob@mail.example").cards.get(0).checked);
		// Back on the profile screen sets the result that the card list then receives, which makes
		// it reload.
		profile.onBackPressed();
		returnResult(profile, cards, profileIntent);

		final ListView list = (ListView) cards.findViewById(R.id.p_cl_lv);
		// The count must be exactly 1. The adapter can already exist before the new card is in it.
		Waits.until("the new card", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		Dialog cvv = ShadowDialog.getLatestDialog();
		((EditText) cvv.findViewById(R.id.code)).setText("321");
		click(cvv, R.id.ok);
		// With the card chosen, the top-up screen gets the result and makes the payment. It then
		// shows a message that starts with the done text.
		returnResult(cards, topUp, cardsIntent);
		Waits.until("the top-up", () -> dialogMessage() != null && dialogMessage().startsWith(topUp.getString(R.string.sc_tu_done_message)));
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		// The top-up's result goes back to the summary, which then asks for confirmation of the
		// booking.
		returnResult(topUp, summary, topUpIntent);

		click(ShadowDialog.getLatestDialog(), R.id.yes);
		Waits.until("the booking", () -> shadowOf(summary).peekNextStartedActivity() != null);
		assertEquals(BeforeThanksForBookingActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
		Bookings.Booking booked = servers.backend().bookings().bookings().get(0);
		assertEquals("prepaid", booked.paymentType);
		// The balance ends at zero: the top-up plus the earlier balance paid exactly the fare.
		assertEquals(0.0, servers.backend().customer("bob@mail.example").balance, 0.001);
	}

	@Test
	public void topUpKeepsItsAmountWhenTheScreenIsRecreated() throws Exception {
		// No summary is involved. The session is set up on the application context so the top-up
		// screen finds a logged-in customer.
		logIn(RuntimeEnvironment.getApplication(), "alice@mail.example", "secret1");
		double before = servers.backend().customer("alice@mail.example").balance;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopUpAccount.class);
		// The amount to top up comes in as the "booking_topup" extra, 5.0 here.
		intent.putExtra("booking_topup", 5.0);
		ActivityController<TopUpAccount> controller = Robolectric.buildActivity(TopUpAccount.class, intent).setup();
		controller.get().findViewById(R.id.p_tu_pay_b).performClick();
		Intent cardsIntent = nextForResult(controller.get());
		PaymentCardsList cards = chooseFirstCard(cardsIntent, "123");
		// The top-up screen is built again, as on a rotation, while the card list is open.
		final TopUpAccount topUp = controller.recreate().get();
		// The result goes to the new instance. The balance rising by exactly 5 shows that the
		// amount survived the rebuild.
		returnResult(cards, topUp, cardsIntent);
		Waits.until("the top-up", () -> dialogMessage() != null && dialogMessage().startsWith(topUp.getString(R.string.sc_tu_done_message)));
		assertEquals(before + 5, servers.backend().customer("alice@mail.example").balance, 0.001);
	}

	@Test
	public void commentsAndLeadPassengerGoWithTheBookingAfterThePhoneCheck() throws Exception {
		// The flag is set on the server before login, so the booking request runs into the phone
		// check.
		servers.backend().customer("bob@mail.example").verificationRequiredBeforeBooking = true;
		final Summary summary = openSummary(mapBooking());
		logIn(summary, "bob@mail.example", "hunter22");

		summary.findViewById(R.id.commentsRL).performClick();
		Intent commentsIntent = nextForResult(summary);
		Comments comments = Robolectric.buildActivity(Comments.class, commentsIntent).setup().get();
		((EditText) comments.findViewById(R.id.flight)).setText("BA123");
		((EditText) comments.findViewById(R.id.comments)).setText("Ring the bell");
		// Back on the comments screen hands its fields back as the result.
		comments.onBackPressed();
		returnResult(comments, summary, commentsIntent);
		// The summary joins the flight label, a space and the flight number, then a newline and
		// the comments.
		assertEquals(summary.getString(R.string.b_su_flight) + " BA123\nRing the bell", text(summary, R.id.descriptionComments));

		summary.findViewById(R.id.leadPassengerRL).performClick();
		Intent passengerIntent = nextForResult(summary);
		LeadPassengerDetails passenger = Robolectric.buildActivity(LeadPassengerDetails.class, passengerIntent).setup().get();
		((RadioButton) passenger.findViewById(R.id.b_lp_other_rb)).setChecked(true);
		((EditText) passenger.findViewById(R.id.b_lp_first_name_et)).setText("Carol");
		((EditText) passenger.findViewById(R.id.b_lp_last_name_et)).setText("Jones");
		((EditText) passenger.findViewById(R.id.b_lp_phone_et)).setText("7700900123");
		passenger.findViewById(R.id.b_lp_done_b).performClick();
		returnResult(passenger, summary, passengerIntent);
		// The title starts with the name followed by a newline, with further details after it.
		assertTrue(text(summary, R.id.titleLeadPassenger).startsWith("Carol Jones\n"));

		// Bob's phone must be verified first: the code sent by SMS is asked for, then the booking goes on.
		summary.findViewById(R.id.submit).performClick();
		// ProgressDialog extends AlertDialog, so a progress spinner shown during the request would
		// also count as the latest alert dialog. It is excluded to reach the code prompt.
		Waits.until("the code prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		View code = shadowOf(prompt).getView();
		// The prompt's custom view is walked down through first children until the EditText is
		// reached.
		while (!(code instanceof EditText)) {
			code = ((ViewGroup) code).getChildAt(0);
		}
		((EditText) code).setText(servers.backend().customer("bob@mail.example").validationCode);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Once the code is accepted the booking confirmation shows, and its message includes the
		// pickup name.
		Waits.until("the confirmation", () -> dialogMessage() != null && dialogMessage().contains("Paddington Station"));
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		Waits.until("the booking", () -> shadowOf(summary).peekNextStartedActivity() != null);
		// The journey JSON that reached the server must carry the comments, the flight number and
		// the other passenger's first name.
		JsonObject journey = servers.backend().bookings().bookings().get(0).journey;
		assertEquals("Ring the bell", journey.get("comments").getAsString());
		assertEquals("BA123", journey.get("flightNumber").getAsString());
		assertEquals("Carol", journey.getAsJsonObject("otherCustomer").get("firstName").getAsString());
	}

	@Test
	public void vehiclePickerRequotesAndBackOnlyClosesIt() throws Exception {
		final Summary summary = openSummary(mapBooking());
		// The Saloon's quote is kept so it can be compared with the Estate's requote.
		String saloonPrice = text(summary, R.id.quote);
		summary.findViewById(R.id.vehicleRL).performClick();
		final VehiclePicker picker = (VehiclePicker) summary.findViewById(R.id.vehiclePickerView);
		Waits.until("the vehicles", () -> picker.isVisible());
		// While the picker is open, the summary body is hidden.
		assertEquals(View.GONE, summary.findViewById(R.id.bodyLL).getVisibility());
		// The configuration shows the service level info action in the picker.
		assertTrue(actionItem(summary).isVisible());
		shadowOf(summary).clickMenuItem(R.id.action_action);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// Back closes the picker only.
		summary.onBackPressed();
		assertFalse(picker.isVisible());
		assertFalse(summary.isFinishing());
		assertEquals(View.VISIBLE, summary.findViewById(R.id.bodyLL).getVisibility());

		summary.findViewById(R.id.vehicleRL).performClick();
		Waits.until("the vehicles", () -> picker.isVisible());
		ListView list = (ListView) picker.findViewById(R.id.vehicleTypesList);
		// Position 1 of the picker's list is the Estate.
		assertEquals("Estate", ((VehicleTypeData) list.getAdapter().getItem(1)).getName());
		shadowOf(list).performItemClick(1);
		// Choosing a vehicle closes the picker at once. The new quote then brings submit back.
		assertFalse(picker.isVisible());
		Waits.until("the new quote", () -> summary.findViewById(R.id.submit).getVisibility() == View.VISIBLE);
		assertEquals("Estate", text(summary, R.id.titleVehicle));
		assertFalse(saloonPrice.equals(text(summary, R.id.quote)));
		// With the picker closed, the action item is titled with the profile text again.
		assertEquals(summary.getString(R.string.b_su_profile), actionItem(summary).getTitle());
	}

	@Test
	public void quoteShowsThePriceRangeAndTheVoucherPricePerPaymentMethod() throws Exception {
		final Summary summary = openSummary(mapBooking());
		logIn(summary, "alice@mail.example", "secret1");
		// matches() needs the whole text to be the range. For example, "£12.40-15.80" gives min
		// 12.40 and max 15.80, and the max must exceed the min.
		Matcher range = Pattern.compile("£(\\d+\\.\\d\\d)-(\\d+\\.\\d\\d)").matcher(text(summary, R.id.quote));
		assertTrue(text(summary, R.id.quote), range.matches());
		double max = Double.parseDouble(range.group(2));
		assertTrue(max > Double.parseDouble(range.group(1)));

		// RIDE5 takes 5.00 off card and account payments, not cash.
		enterVoucher(summary, "RIDE5");
		waitForQuote(summary);
		assertEquals(View.VISIBLE, summary.findViewById(R.id.quoteDiscountLL).getVisibility());
		// The discount line shows the no-cash text until the card is chosen.
		assertEquals(summary.getString(R.string.b_su_discount_no_cash), text(summary, R.id.discount));
		summary.findViewById(R.id.card).performClick();
		// The discounted price is the range's maximum minus 5. For example, 15.80 shows as "£
		// 10.80". Locale.UK makes the decimal separator a dot.
		assertEquals(String.format(Locale.UK, "£ %.2f", max - 5), text(summary, R.id.quoteDiscount));
		assertEquals(summary.getString(R.string.b_su_discount) + "£ 5.00", text(summary, R.id.discount));

		// Paying cash with it asks first.
		summary.findViewById(R.id.cash).performClick();
		summary.findViewById(R.id.submit).performClick();
		// Cash with a voucher opens a warning titled with the discount warning text. It is
		// dismissed, so nothing is booked.
		assertEquals(summary.getString(R.string.b_su_discount_warning_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		ShadowDialog.getLatestDialog().dismiss();

		// Without the voucher the plain price is back.
		enterVoucher(summary, null);
		waitForQuote(summary);
		assertEquals(View.GONE, summary.findViewById(R.id.quoteDiscountLL).getVisibility());
		assertEquals(View.VISIBLE, summary.findViewById(R.id.quote).getVisibility());
		assertEquals(summary.getString(R.string.b_su_taptoset), text(summary, R.id.voucher));

		// A metered fare has no price; a voucher entered for it does not stop the booking.
		BookingData booking = mapBooking();
		// Vehicle type 4 is quoted as a metered fare, with no price.
		booking.setVehicleType(new VehicleTypeData(4, "Black Cab", 0, 5, 2, 3, false, 2, "Premium"));
		final Summary metered = openSummary(booking);
		assertEquals(metered.getString(R.string.b_su_metered_fare), text(metered, R.id.quote));
		// The cash button is hidden for the metered fare.
		assertEquals(View.GONE, metered.findViewById(R.id.cash).getVisibility());
		enterVoucher(metered, "RIDE5");
		metered.findViewById(R.id.submit).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		Waits.until("the booking", () -> shadowOf(metered).peekNextStartedActivity() != null);
		Bookings.Booking booked = servers.backend().bookings().bookings().get(0);
		// The booking goes through with the voucher. The server stores category id 4 and no price.
		assertEquals(4, booked.quote.category.get("id").getAsInt());
		assertEquals(null, booked.price);
	}

	@Test
	public void paymentMethodsFollowTheConfiguration() throws Exception {
		// The singleton's flags are read by every summary opened afterwards. Changing them here
		// affects the later openSummary calls.
		FunctionalityConfiguration config = ApplicationConfiguration.getInstance().getFunctionality();
		Customer.logout();
		Summary summary = openSummary(mapBooking());
		assertEquals("cash prepaid card", shown(summary));
		// Logged out, the account offers to log in or register.
		summary.findViewById(R.id.prepaid).performClick();
		// Logged out, the account choice opens a dialog that shows the new-user option.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.newUser).isShown());
		ShadowDialog.getLatestDialog().dismiss();
		try {
			config.setCreditCardPaymentsEnabled(false);
			// The card is switched off first, leaving cash and account.
			assertEquals("cash prepaid ", shown(openSummary(mapBooking())));
			config.setAccountPaymentsEnabled(false);
			summary = openSummary(mapBooking());
			assertEquals("cash ", shown(summary));
			// With cash as the only method left, its button is shown but not enabled.
			assertFalse(summary.findViewById(R.id.cash).isEnabled());
		} finally {
			// The flags are restored in finally because the singleton outlives this test. Other
			// tests expect all three methods.
			config.setCreditCardPaymentsEnabled(true);
			config.setAccountPaymentsEnabled(true);
		}
	}

	@Test
	public void serverAnswerCodesTakeTheirPaths() throws Exception {
		// Q301: journeys from Windsor are booked on the partner's site, inside the summary.
		BookingData windsor = mapBooking(place("Eton College", "High Street", "SL4 6DW", 51.4927, -0.6085));
		windsor.setFrom(place("Windsor Castle", "Castle Hill", "SL4 1NJ", 51.4839, -0.6044));
		final Summary redirected = buildSummary(windsor);
		// For this area the summary loads the partner's page in its own web view instead of
		// quoting.
		final WebView web = (WebView) redirected.findViewById(R.id.summaryWebView);
		Waits.until("the partner's page", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("https://www.taxiapp.example/partner/windsor?area=windsor&utm_source=TaxiBookingApp&utm_medium=Android&utm_campaign=InResort",
				shadowOf(web).getLastLoadedUrl());

		// Q401: no online bookings outside the covered areas; the server's reason is shown.
		BookingData oxford = mapBooking(place("Oxford Station", "Park End Street", "OX1 1HS", 51.7535, -1.2700));
		oxford.setFrom(place("Carfax Tower", "Queen Street", "OX1 1ET", 51.7520, -1.2577));
		final Summary refused = buildSummary(oxford);
		// The refusal text is the server's own reason, shown in a dialog, and submit stays hidden.
		Waits.until("the refusal", () -> "We cannot take bookings online for this pick-up address.".equals(dialogMessage()));
		assertEquals(View.GONE, refused.findViewById(R.id.submit).getVisibility());

		// book/ 403: the refusal is shown and the summary stays.
		BookingData five = mapBooking();
		// Five passengers exceed what the server accepts for the Saloon, so book/ answers 403.
		five.setJourneyPassengers(5);
		final Summary summary = openSummary(five);
		logIn(summary, "alice@mail.example", "secret1");
		summary.findViewById(R.id.submit).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		Waits.until("the refusal", () -> "A Saloon takes at most 4 passengers.".equals(dialogMessage()));
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		assertEquals(View.VISIBLE, summary.findViewById(R.id.submit).getVisibility());
		// After the 403 the server holds no booking, and the summary is still there to try again.
		assertTrue(servers.backend().bookings().bookings().isEmpty());

		// book/ 401: a customer the server no longer knows is logged out and asked to log in.
		servers.backend().customer("alice@mail.example").password = "changed";
		summary.findViewById(R.id.submit).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		Waits.until("the refusal", () -> dialogMessage() != null && dialogMessage().contains("authenticated users"));
		click(ShadowDialog.getLatestDialog(), R.id.yes);
		assertFalse(Customer.isLoggedIn());
		// After the message the session is gone and the login screen is started for a result.
		assertEquals(LoginRegisterV2Activity.class.getName(), nextForResult(summary).getComponent().getClassName());

		// A payment answer without the bank's address: the card check fails, and Back on its
		// message does not pass it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardSecurityCheck.class);
		// Only MD and the transaction id are given. The bank address the check needs is missing,
		// so the error message shows at once.
		intent.putExtra(CardSecurityCheck.MD, "T1");
		intent.putExtra(CardSecurityCheck.TRANSACTION_ID, 80001);
		CardSecurityCheck check = Robolectric.buildActivity(CardSecurityCheck.class, intent).setup().get();
		assertEquals(check.getString(R.string.err_sage), dialogMessage());
		// cancel() acts like Back on the dialog. The screen must still finish with
		// RESULT_CANCELED, not pass the check.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(check.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
	}

	@Test
	public void aBookingWhoseAnswerTimesOutIsNotSentAgain() throws Exception {
		// A server that takes the request and never answers: the read times out after 20 s.
		final ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final AtomicInteger received = new AtomicInteger();
		Thread server = new Thread(() -> {
			// The accepted sockets are kept in a list so each connection stays open. The client
			// then waits for an answer until its read times out.
			List<Socket> open = new ArrayList<Socket>();
			try {
				while (true) {
					open.add(silent.accept());
					received.incrementAndGet();
				}
			} catch (IOException closed) {
				// the test is over
			}
		});
		server.start();
		try {
			HTTPUtils.doHTTPPostRequestWithTokenLongTimeout("http://127.0.0.1:" + silent.getLocalPort() + "/resources/book/", "{}");
			// The assertion error is thrown only if the post returns normally.
			throw new AssertionError("the post was answered");
		} catch (SocketTimeoutException expected) {
			// Exactly one accepted connection shows the client gave up after the timeout and did
			// not send the post again.
			assertEquals(1, received.get());
		} finally {
			silent.close();
		}
	}

	@Test
	public void waitingScreenFollowsTheBookingStatus() throws Exception {
		// The session is set up on the application context because the waiting screen is opened
		// directly.
		logIn(RuntimeEnvironment.getApplication(), "alice@mail.example", "secret1");
		// A poll the server refuses is followed by the next one, 15 s later.
		servers.backend().customer("alice@mail.example").password = "changed";
		ActivityController<BeforeThanksForBookingActivity> controller = waitingFor(Bookings.NEW);
		final BeforeThanksForBookingActivity waiting = controller.get();
		// A status id appearing on the screen's booking marks that the first, refused poll has
		// run.
		Waits.until("the refused poll", () -> waiting.mCurrentBooking.getStatusId() != null);
		// With the password restored, the next 15 s poll succeeds and can see the confirmation.
		servers.backend().customer("alice@mail.example").password = "secret1";
		Waits.until("the server's confirmation", () -> servers.backend().bookings().bookings().get(0).statusId == Bookings.CONFIRMED);
		pollUntil(waiting, R.string.b_btfb_taxi_confirmed);
		controller.destroy();

		// The push message confirms it without waiting for the next poll.
		controller = waitingFor(-1);
		final BeforeThanksForBookingActivity pushed = controller.get();
		Waits.until("the first poll", () -> pushed.mCurrentBooking.getStatusId() != null);
		// The message board delivers the confirmation text straight to the open screen.
		MessageBoard.getInstance().postMessage("Your taxi is confirmed.", 0);
		waitForHeader(pushed, R.string.b_btfb_taxi_confirmed);
		controller.destroy();

		controller = waitingFor(Bookings.EXPIRED);
		// Expired and company-cancelled bookings each show their header after the first poll,
		// without the clock being advanced.
		waitForHeader(controller.get(), R.string.b_btfb_taxi_expired_title);
		controller.destroy();
		// 45: cancelled by the company.
		controller = waitingFor(45);
		waitForHeader(controller.get(), R.string.b_btfb_taxi_cancelled_title);
		controller.destroy();
		// A booking already completed goes straight to its details.
		controller = waitingFor(Bookings.COMPLETED);
		final BeforeThanksForBookingActivity completed = controller.get();
		// For a completed booking the screen finishes itself and starts the details screen instead
		// of waiting.
		Waits.until("the details", () -> completed.isFinishing());
		assertEquals(BookingDetailsv2.class.getName(), shadowOf(completed).getNextStartedActivity().getComponent().getClassName());
		controller.destroy();
	}
}
