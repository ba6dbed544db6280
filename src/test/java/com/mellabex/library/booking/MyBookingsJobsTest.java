package com.mellabex.library.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.R;
import com.mellabex.library.booking.fragments.DriverInfov2;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.model.appconfig.FunctionalityConfiguration;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.CancelBookingNetworkCommand;
import com.mellabex.library.networkutils.commands.LoginNetworkCommand;
import com.mellabex.library.otheractivities.FavouriteJourneyDetails;
import com.mellabex.library.otheractivities.Favourites;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.renmezo.ltm.testing.AppTestRunner;
import com.renmezo.ltm.testing.StandInServers;
import com.renmezo.ltm.testing.Waits;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Bookings;

/**
 * T9 my bookings, T10 driver tracking, T11 rating: the screens as the program opens them, the
 * customer's bookings in the stand-in server's state, read by the app through its own calls.
 */
@RunWith(AppTestRunner.class)
public class MyBookingsJobsTest {

	private static final long MINUTE = 60000L;
	/**
	 * Times are in milliseconds: DAY is 24 × 60 × 60000 = 86,400,000. MINUTE is a long, so the
	 * product is computed in long arithmetic. A negative offset such as -2 * DAY puts a pick-up in
	 * the past.
	 */
	private static final long DAY = 24 * 60 * MINUTE;

	@Rule
	public final StandInServers servers = new StandInServers();

	/** The library keeps its Application in statics set once per process; each test has its own. */
	@Before
	public void libraryOnThisTestsApplication() {
		// Clearing app before initialize makes the library bind to this test's Application.
		// Without this, the Application left in the statics by an earlier test would stay.
		MellabexLib.app = null;
		MellabexLib.initialize(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a London place in GB. Its POI "Paddington Station" is the text the list rows and
	 * favourites are later checked against.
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

	/** A Saloon journey from Paddington to the British Museum, as the app posts it to book/. */
	private static JsonObject journey() throws Exception {
		BookingData b = new BookingData();
		b.setFrom(place("Paddington Station", "Praed Street", "W2 1HQ", 51.5154, -0.1755));
		b.setTo(place("British Museum", "Great Russell Street", "WC1B 3DG", 51.5194, -0.1270));
		b.setVehicleType(new VehicleTypeData(1, "Saloon", 0, 4, 2, 2, true, 1, "Standard"));
		return JsonParser.parseString(b.toJsonForBooking().toString()).getAsJsonObject();
	}

	/** A booking of the seed customer Alice, made in the server's state. */
	private Bookings.Booking booking(long pickupFromNow, int status) throws Exception {
		// The pick-up time is the current time plus the offset, so booking(DAY, …) is due in 24
		// hours. The returned Booking is the server's own entry: tests read its id and statusId,
		// and they set or read its rating field.
		return servers.backend().bookings().add(1001, journey(), System.currentTimeMillis() + pickupFromNow, status);
	}

	/**
	 * Logs in with the seed credentials so that the later list, details and cancel calls run as
	 * Alice.
	 */
	private static void logIn() throws Exception {
		// -1 means no answer yet. The wait ends on any other status, and the assert then demands
		// success.
		final AtomicInteger status = new AtomicInteger(-1);
		new LoginNetworkCommand().execute(RuntimeEnvironment.getApplication(), new NetworkCommandResponseInterface() {
			@Override
			public void onNetworkCommandCompletedExecution(int withStatus, Object... params) {
				status.set(withStatus);
			}
		}, "alice@mail.example", "secret1");
		Waits.until("the log in", () -> status.get() != -1);
		assertEquals(LoginNetworkCommand.STATUS_SUCCESSFUL, status.get());
	}

	/**
	 * Runs every task already due on the paused main looper without moving its clock. Delayed
	 * tasks stay queued until idleFor advances time.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Throws if the id is missing from root or is not a TextView, so a layout change shows up as
	 * an exception rather than an assertion.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** My bookings as the menu opens it, once its rows are shown. */
	private static BookingsList openList() throws Exception {
		Intent fromMenu = new Intent(RuntimeEnvironment.getApplication(), BookingsList.class);
		// The "menu_on" extra opens the list the way the menu does, which is the entry point these
		// tests model.
		fromMenu.putExtra("menu_on", true);
		final BookingsList list = Robolectric.buildActivity(BookingsList.class, fromMenu).setup().get();
		// Visibility of the list view is the sign that the fetch has come back and rows are bound;
		// before that the adapter may be empty.
		Waits.until("the bookings", () -> list.findViewById(R.id.lstSearch).getVisibility() == View.VISIBLE);
		return list;
	}

	@Test
	public void myBookingsListsEachBookingWithItsStatus() throws Exception {
		logIn();
		Bookings.Booking confirmed = booking(2 * DAY, Bookings.CONFIRMED);
		booking(DAY, Bookings.CANCELLED);
		booking(-2 * DAY, Bookings.COMPLETED);

		BookingsList list = openList();
		ListView rows = (ListView) list.findViewById(R.id.lstSearch);
		// One row per booking the server holds for Alice: the three added above.
		assertEquals(3, rows.getAdapter().getCount());
		// Newest booking first: finished, cancelled, confirmed.
		String[] expected = { list.getString(R.string.rmbl_completed), list.getString(R.string.rmbl_cancelled), list.getString(R.string.rmbl_confirmed) };
		for (int i = 0; i < 3; i++) {
			// A null convertView makes the adapter inflate a fresh row for each position.
			View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(expected[i], text(row, R.id.txtStatus));
			assertEquals("Paddington Station", text(row, R.id.fromAddress));
		}

		// The confirmed booking's details: status, reference and the plate of the car that comes.
		shadowOf(rows).performItemClick(2);
		// The list starts the details for a result. The intent it built carries the tapped
		// booking, so the details are built from exactly that intent.
		Intent toDetails = shadowOf(list).getNextStartedActivityForResult().intent;
		final View page = Robolectric.buildActivity(BookingDetailsv2.class, toDetails).setup().get().getWindow().getDecorView();
		// The plate comes from a later server answer, not from the booking in the intent, so the
		// test waits for it before reading the other fields.
		Waits.until("the plate", () -> text(page, R.id.b_bdt_registration_tv).equals("LB19 KHN"));
		assertEquals(list.getString(R.string.bd_status_booked), text(page, R.id.b_bdt_bookingStatusTV));
		// The subtitle is the reference label, one space, then the booking's server id, e.g.
		// "<label> 7" for id 7.
		assertEquals(list.getString(R.string.b_bdt_ref_id) + " " + confirmed.id, text(page, R.id.b_bdt_txtSubTitle));
	}

	/** The details of a booking as a tap on its row of My bookings opens them. */
	private static BookingDetailsv2 openFromList(int position) throws Exception {
		BookingsList list = openList();
		// Rows run newest booking first, so position 0 is the booking added last.
		shadowOf((ListView) list.findViewById(R.id.lstSearch)).performItemClick(position);
		Intent details = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(BookingDetailsv2.class, details).setup().get();
	}

	@Test
	public void aConfirmedBookingIsCancelledFromItsDetails() throws Exception {
		// ApplicationConfiguration is a singleton shared by every test in the process. The old
		// value is kept here and put back in finally even when an assertion fails.
		FunctionalityConfiguration config = ApplicationConfiguration.getInstance().getFunctionality();
		boolean configured = config.isNewBookingDetailsEnabled();
		config.setNewBookingDetailsEnabled(false);
		try {
			logIn();
			Bookings.Booking confirmed = booking(DAY, Bookings.CONFIRMED);
			// With one booking for Alice, row 0 is the confirmed one.
			final BookingDetailsv2 details = openFromList(0);
			idle();
			// With the new details turned off, the page uses txtBookingStatus, txtSubTitle and the
			// R.string.Bid label rather than the b_bdt_ ids used in the first test.
			assertEquals(details.getString(R.string.bd_status_booked), text(details.getWindow().getDecorView(), R.id.txtBookingStatus));
			assertEquals(details.getString(R.string.Bid) + " " + confirmed.id, text(details.getWindow().getDecorView(), R.id.txtSubTitle));

			// The cancel button opens a confirmation dialog; idle() lets it show before its yes
			// button is clicked.
			details.findViewById(R.id.b_bookinginfo_cancel_b).performClick();
			idle();
			ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
			// The toast is the sign that the cancel call has answered; the server's state is
			// checked only after it appears.
			Waits.until("the cancel", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("Your booking has been cancelled.", ShadowToast.getTextOfLatestToast());
			// Index 0 of the backend's list is the only booking, so its statusId shows that the
			// app's call reached the server.
			assertEquals(Bookings.CANCELLED, servers.backend().bookings().bookings().get(0).statusId);
			idle();
			// After the cancel the page shows the cancelled-by-user text and hides the cancel
			// button, so the booking cannot be cancelled twice.
			assertEquals(details.getString(R.string.bd_status_cancelled_by_user), text(details.getWindow().getDecorView(), R.id.txtBookingStatus));
			assertEquals(View.GONE, details.findViewById(R.id.b_bookinginfo_cancel_b).getVisibility());
		} finally {
			config.setNewBookingDetailsEnabled(configured);
		}
	}

	@Test
	public void theDriverOfALiveBookingIsTrackedOnTheMap() throws Exception {
		logIn();
		// A live booking with pick-up due in 10 minutes is the case in which the details show the
		// driver.
		booking(10 * MINUTE, Bookings.LIVE);
		final BookingDetailsv2 details = openFromList(0);
		// Navigation item 1 is the tab that holds the driver tracking views checked below.
		details.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		final View page = details.getWindow().getDecorView();
		// The name, ETA and photo come from separate answers. The wait covers all three so the
		// assertions below do not race them.
		Waits.until("the driver", () -> text(page, R.id.driverName).length() > 0 && text(page, R.id.eta).length() > 0
				&& page.findViewById(R.id.driverImage).getVisibility() == View.VISIBLE);
		assertEquals("Amir Khan", text(page, R.id.driverName));
		// The vehicle line is colour and make, then model, then the plate in brackets.
		assertEquals("Silver TOYOTA Prius (LB19 KHN)", text(page, R.id.vehicleMake));
		// Passing the text as the message shows the actual ETA line when the prefix check fails.
		assertTrue(text(page, R.id.eta), text(page, R.id.eta).startsWith(details.getString(R.string.tmd_eta_1)));

		// The markers go on the map a second after the position came.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// After the 1500 ms advance, the location info line has been filled.
		assertTrue(text(page, R.id.infoLocation).startsWith(details.getString(R.string.tmd_info_location)));
		// Keeps the last DriverInfov2 among the attached fragments. If none is attached, tracking
		// stays null and the reflective read below throws.
		DriverInfov2 tracking = null;
		for (Fragment f : details.getSupportFragmentManager().getFragments()) {
			if (f instanceof DriverInfov2) {
				tracking = (DriverInfov2) f;
			}
		}
		// The marker is read through reflection from the private field mDriverMarker. Renaming
		// that field breaks this test at getDeclaredField.
		Field marker = DriverInfov2.class.getDeclaredField("mDriverMarker");
		marker.setAccessible(true);
		LatLng at = ((Marker) marker.get(tracking)).getPosition();
		// On its way from the company (Praed Street) to the pick-up at Paddington.
		assertEquals(51.516, at.latitude, 0.001);
		assertEquals(-0.17, at.longitude, 0.006);
	}

	/** Names the journey in the favourite dialog of the booking details. */
	private static void addToFavourites(BookingDetailsv2 details, String name) {
		// The favourite button opens an AlertDialog with a name field. idle() lets it show so that
		// getLatestAlertDialog returns it.
		details.findViewById(R.id.btnFavorate).performClick();
		idle();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.edtName)).setText(name);
		// The positive button saves the name; the trailing idle() runs whatever the save posts to
		// the main looper.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aFavouriteJourneyStartsANewBooking() throws Exception {
		FunctionalityConfiguration config = ApplicationConfiguration.getInstance().getFunctionality();
		boolean configured = config.isNewBookingDetailsEnabled();
		config.setNewBookingDetailsEnabled(false);
		try {
			logIn();
			// An empty rating is set on this completed booking. The rating test shows that opening
			// an unrated completed booking starts RateBooking from its details.
			booking(-DAY, Bookings.COMPLETED).rating = new JsonObject();
			BookingDetailsv2 details = openFromList(0);
			idle();
			addToFavourites(details, "Museum trip");
			// Once the journey is saved, the favourite button is hidden, so it cannot be saved
			// twice from the same page.
			assertEquals(View.GONE, details.findViewById(R.id.btnFavorate).getVisibility());
		} finally {
			config.setNewBookingDetailsEnabled(configured);
		}

		// Favourites is opened after the configuration is restored; it reads the saved journey,
		// not the server.
		Intent fromMenu = new Intent(RuntimeEnvironment.getApplication(), Favourites.class);
		fromMenu.putExtra("menu_on", true);
		Favourites favourites = Robolectric.buildActivity(Favourites.class, fromMenu).setup().get();
		ListView rows = (ListView) favourites.findViewById(R.id.o_fav_lv);
		assertEquals("Museum trip", text(rows.getAdapter().getView(0, null, rows), R.id.o_fav_row_name_tv));
		shadowOf(rows).performItemClick(0);
		// Favourites starts the journey details with a plain startActivity, not for a result.
		Intent toDetails = shadowOf(favourites).getNextStartedActivity();
		FavouriteJourneyDetails journey = Robolectric.buildActivity(FavouriteJourneyDetails.class, toDetails).setup().get();
		assertTrue(text(journey.getWindow().getDecorView(), R.id.txtOrigin).startsWith("Paddington Station"));

		// The action menu item starts a new booking on Map, the booking package's activity, with
		// the saved journey parcelled under BookingData's class name.
		shadowOf(journey).clickMenuItem(R.id.action_action);
		Intent newBooking = shadowOf(journey).getNextStartedActivity();
		assertEquals(Map.class.getName(), newBooking.getComponent().getClassName());
		BookingData again = newBooking.getParcelableExtra(BookingData.class.getName());
		assertEquals("Paddington Station", again.getFrom().getPOI());
		assertEquals("British Museum", again.getTo().getPOI());
		// The journey built in journey() is expected back with one passenger.
		assertEquals(1, again.getJourneyPassengers());
	}

	@Test
	public void aFinishedBookingIsRatedAndTheAppShared() throws Exception {
		logIn();
		Bookings.Booking finished = booking(-DAY, Bookings.COMPLETED);
		BookingDetailsv2 details = openFromList(0);
		// Opening a completed booking that has no rating starts RateBooking at once, with no tap.
		Intent toRate = shadowOf(details).getNextStartedActivity();
		assertEquals(RateBooking.class.getName(), toRate.getComponent().getClassName());
		RateBooking rate = Robolectric.buildActivity(RateBooking.class, toRate).setup().get();
		assertEquals("Capital Cars", text(rate.getWindow().getDecorView(), R.id.company));
		((RatingBar) rate.findViewById(R.id.ratingOne)).setRating(4);
		((RatingBar) rate.findViewById(R.id.ratingTwo)).setRating(5);
		((RatingBar) rate.findViewById(R.id.ratingThree)).setRating(4);
		((EditText) rate.findViewById(R.id.comments)).setText("Friendly driver");
		rate.findViewById(R.id.submit).performClick();
		// The rating is set on the server's Booking only when the app's submit reaches it. The
		// dialog with shareLL is the positive answer, so both are awaited together.
		Waits.until("the answer", () -> finished.rating != null && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.shareLL) != null);
		Dialog answer = ShadowDialog.getLatestDialog();
		assertEquals(rate.getString(R.string.rb_confirm_pos), ((TextView) answer.findViewById(R.id.message)).getText().toString());
		assertEquals("Friendly driver", finished.rating.get("comments").getAsString());
		assertEquals(4, finished.rating.get("mainValue").getAsInt());

		// Share wraps an ACTION_SEND intent in a chooser, started from the rating activity.
		answer.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(rate).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// OK closes the answer and finishes RateBooking.
		answer.findViewById(R.id.ok).performClick();
		assertTrue(rate.isFinishing());
	}

	// ---- rules the jobs rest on

	/** A booking of the list answer in the server's shape. */
	private static String listEntry(int id, int status, String date) {
		// One booking in the list answer's shape. The date is a parameter so a test can pass one
		// that does not parse.
		return "{\"id\":" + id + ",\"statusId\":" + status + ",\"date\":\"" + date + "\",\"fareTypeId\":\"fixed_point_to_point\","
				+ "\"origin\":{\"poi\":\"Paddington Station\",\"city\":\"London\",\"latitude\":51.5154,\"longitude\":-0.1755},"
				+ "\"destination\":{\"poi\":\"British Museum\",\"city\":\"London\",\"latitude\":51.5194,\"longitude\":-0.127}}";
	}

	@Test
	public void listRowsShowEachStatusInItsTextAndColour() throws Exception {
		// Each status code lines up by index with texts[i] and colours[i]; for example, 44 at
		// index 4 expects the cancelled text in DarkRed.
		int[] statuses = { 0, 1, 2, 3, 44, 4, 5, 6, 31, 45, 46, 71, 72, 73, 74 };
		StringBuilder json = new StringBuilder("{\"booking\":[");
		for (int i = 0; i < statuses.length; i++) {
			// Every entry gets its own id, 30001 + i, and the same date, so only the status
			// differs between rows.
			json.append(i > 0 ? "," : "").append(listEntry(30001 + i, statuses[i], "2030-01-01T10:00:00Z"));
		}
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<BookingData> bookings = BookingUtils.parseBookingListResponse(screen, json.append("]}").toString());
		// The adapter is given the parsed list directly; no network call is involved.
		CustomFavoriteBookingAdapter adapter = new CustomFavoriteBookingAdapter(screen, bookings);
		String allocating = screen.getString(R.string.rmbl_allocating), confirmed = screen.getString(R.string.rmbl_confirmed);
		String completed = screen.getString(R.string.rmbl_completed), cancelled = screen.getString(R.string.rmbl_cancelled);
		String expired = screen.getString(R.string.rmbl_expired), refunded = screen.getString(R.string.rmbl_refunded);
		String[] texts = { allocating, confirmed, confirmed, completed, cancelled, cancelled, expired, completed, cancelled, cancelled, cancelled,
				refunded, refunded, completed, completed };
		int[] colours = { R.color.allocating, R.color.LightGreen, R.color.LightGreen, R.color.LightGreen, R.color.DarkRed, R.color.DarkRed,
				R.color.DarkRed, R.color.LightGreen, R.color.DarkRed, R.color.DarkRed, R.color.DarkRed, R.color.LightGreen, R.color.LightGreen,
				R.color.LightGreen, R.color.LightGreen };
		View row = null;
		for (int i = 0; i < statuses.length; i++) {
			// As a list does, each row reuses the view of the one before.
			row = adapter.getView(i, row, null);
			TextView status = (TextView) row.findViewById(R.id.txtStatus);
			assertEquals("status " + statuses[i], texts[i], status.getText().toString());
			// The message names the status code, so a failure points at the one mapping that is
			// wrong.
			assertEquals("status " + statuses[i], screen.getResources().getColor(colours[i]), status.getCurrentTextColor());
		}
	}

	@Test
	public void bookingListAnswersAreReadWholeOrNotAtAll() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// A single object under "booking", not an array, still yields one booking with id, status
		// and origin read.
		ArrayList<BookingData> one = BookingUtils.parseBookingListResponse(screen, "{\"booking\":" + listEntry(30005, 2, "2030-01-01T10:00:00Z") + "}");
		assertEquals(1, one.size());
		assertEquals(30005, one.get(0).getId());
		assertEquals(2, (int) one.get(0).getStatusId());
		assertEquals("Paddington Station", one.get(0).getFrom().getPOI());
		// One entry whose date does not parse ("next Tuesday") empties the whole result; the valid
		// first entry is not kept.
		assertEquals(0, BookingUtils.parseBookingListResponse(screen, "{\"booking\":[" + listEntry(30001, 1, "2030-01-01T10:00:00Z") + ","
				+ listEntry(30002, 1, "next Tuesday") + "]}").size());
		// A wrong key gives an empty list, while an empty string gives null, so callers can tell
		// an unreadable answer from one with no bookings.
		assertEquals(0, BookingUtils.parseBookingListResponse(screen, "{\"bookings\":[]}").size());
		assertNull(BookingUtils.parseBookingListResponse(screen, ""));
	}

	@Test
	public void theDriverIsTrackedOnlyInsideTheBookingsWindow() throws Exception {
		logIn();
		booking(20 * MINUTE, Bookings.CONFIRMED);
		booking(14 * MINUTE, Bookings.CONFIRMED);
		booking(-30 * MINUTE, Bookings.COMPLETED).rating = new JsonObject();
		booking(5 * MINUTE, Bookings.CANCELLED);
		// Fetches Alice's list on the test thread; the result is in the same newest-first order as
		// the rows.
		ArrayList<BookingData> bookings = MellabexServerCommunications.getjourneyListASync(RuntimeEnvironment.getApplication());
		// Newest first: cancelled, finished, in 14 minutes, in 20 minutes.
		boolean[] tracked = { false, false, true, false };
		for (int i = 0; i < 4; i++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailsv2.class);
			// Each booking goes straight into the details intent, skipping the list screen.
			intent.putExtra(BookingData.class.getName(), bookings.get(i));
			final View page = Robolectric.buildActivity(BookingDetailsv2.class, intent).setup().get().getWindow().getDecorView();
			idle();
			if (tracked[i]) {
				Waits.until("the driver", () -> text(page, R.id.driverName).length() > 0);
			} else {
				// Outside the window, the location line shows the no-tracking text and the driver
				// block is gone.
				assertEquals(page.getContext().getString(R.string.b_dit_no_tracking), text(page, R.id.infoLocation));
				assertEquals(View.GONE, page.findViewById(R.id.driverRL).getVisibility());
			}
		}
	}

	@Test
	public void theSavedListIsShownAgainOnceFetched() throws Exception {
		logIn();
		Bookings.Booking b = booking(DAY, Bookings.CONFIRMED);
		// A cancel marks the saved list as out of date; opening My bookings fetches it again.
		BookingData cancel = new BookingData();
		cancel.setId(b.id);
		final AtomicInteger cancelled = new AtomicInteger(-1);
		new CancelBookingNetworkCommand().execute(RuntimeEnvironment.getApplication(), new NetworkCommandResponseInterface() {
			@Override
			public void onNetworkCommandCompletedExecution(int withStatus, Object... params) {
				cancelled.set(withStatus);
			}
		}, cancel);
		// Only STATUS_CANCELLED ends this wait; any other status keeps it polling.
		Waits.until("the cancel", () -> cancelled.get() == CancelBookingNetworkCommand.STATUS_CANCELLED);
		// Opening the list refetches it after the cancel; the details page is closed at once,
		// since only the fetch matters.
		openFromList(0).finish();

		// Later, with no connection, My bookings from the menu shows the saved list.
		Waits.until("five seconds after the log in", () -> Customer.getTimeLoggedIn() <= System.currentTimeMillis() - 5000);
		// With the server stopped, the list can only come from what the app saved.
		servers.server().stop();
		BookingsList list = openList();
		ListView rows = (ListView) list.findViewById(R.id.lstSearch);
		// Row 0 shows cancelled, so the saved list holds the status fetched after the cancel, not
		// the confirmed one from before.
		assertEquals(list.getString(R.string.rmbl_cancelled), text(rows.getAdapter().getView(0, null, rows), R.id.txtStatus));
	}

	@Test
	public void aFavouriteNamedAgainKeepsItsBooking() throws Exception {
		FunctionalityConfiguration config = ApplicationConfiguration.getInstance().getFunctionality();
		boolean configured = config.isNewBookingDetailsEnabled();
		config.setNewBookingDetailsEnabled(false);
		try {
			logIn();
			Bookings.Booking first = booking(-2 * DAY, Bookings.COMPLETED);
			first.rating = new JsonObject();
			Bookings.Booking second = booking(-DAY, Bookings.COMPLETED);
			second.rating = new JsonObject();
			// Row 1 is the older booking, first, which takes the name "Museum"; row 0 is second.
			addToFavourites(openFromList(1), "Museum");
			BookingDetailsv2 details = openFromList(0);
			idle();
			addToFavourites(details, "Museum");
			// The name is taken: OK asks again, and the journey is kept under another name.
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// After OK on a name that is taken, a new dialog asks again; it is read once idle()
			// has let it show.
			idle();
			AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			((EditText) again.findViewById(R.id.edtName)).setText("Museum again");
			again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// The page still holds the second booking, and the database lists that booking as a
			// favourite under its new name.
			assertEquals(second.id, details.mData.getId());
			assertTrue(DBHelper.getInstance(details).isBookingInFavourite(second.id));
		} finally {
			config.setNewBookingDetailsEnabled(configured);
		}
	}
}
