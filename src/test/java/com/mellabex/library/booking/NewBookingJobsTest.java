package com.mellabex.library.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.R;
import com.mellabex.library.booking.views.VehiclePicker;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.UbiDatePicker;
import com.mellabex.library.viewsutils.UbiTimePicker;
import com.renmezo.ltm.testing.AppTestRunner;
import com.renmezo.ltm.testing.StandInServers;
import com.renmezo.ltm.testing.Waits;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * T3 new booking on the map and T4 place search, from the booking screen that
 * MellabexLib.launchApp opens, against the stand-in server; then the rules they rest on.
 */
@RunWith(AppTestRunner.class)
public class NewBookingJobsTest {
	@Rule public final StandInServers servers = new StandInServers();

	/**
	 * Each pair is latitude, then longitude, in the order report() reads them. The first test
	 * shows Trafalgar Square inside coverage and Brighton Pier outside it.
	 */
	private static final double[] TRAFALGAR_SQUARE = { 51.5080, -0.1281 };
	private static final double[] BRIGHTON_PIER = { 50.8157, -0.1372 };

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() {
		// Robolectric keeps static fields from test to test; the library sets its own once a process.
		MellabexLib.app = null;
		// Binding the library again to this test's Application stops statics from an earlier test
		// from leaking in.
		MellabexLib.initialize(app);
	}

	@Test
	public void newBookingOnTheMap() throws Exception {
		// A first launch: the guide asks for the time, then the vehicle, then the pick-up.
		Map map = launch(TRAFALGAR_SQUARE, 20);
		// The popup shows the address the server gives for the reported fix; later steps depend on
		// that place being set.
		Waits.until("the address of the fix", () -> text(map, R.id.popupText).contains("Trafalgar Square"));

		// The time bar opens the date and time picker as a dialog.
		map.findViewById(R.id.timeInfoLL).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((UbiDatePicker) picker.findViewById(R.id.b_timerpicker_datepicker)).setValue(1);
		// Date value 1 with hour 10 and minute value 6 is expected to read 10:30 on the time bar,
		// and tomorrow's date at the Summary below.
		UbiTimePicker time = (UbiTimePicker) picker.findViewById(R.id.b_timerpicker_timerpicker);
		time.setHour(10);
		time.setMinute(6);
		picker.findViewById(R.id.yes).performClick();
		// The 700 ms advance lets the delayed update of the time bar run before it is read.
		idle(700);
		assertTrue(text(map, R.id.timeTxt), text(map, R.id.timeTxt).endsWith("\n10:30"));

		VehiclePicker vehicles = (VehiclePicker) map.findViewById(R.id.vehiclePickerView);
		// The picker opens once the coverage lookup for the new time has come back.
		Waits.until("the vehicle picker", () -> {
			// The vehicle bar is clicked again on each poll while the picker is hidden, because a
			// click before the coverage answer arrives does not open it.
			if (!vehicles.isVisible()) {
				map.findViewById(R.id.vehicleInfoLL).performClick();
			}
			return vehicles.isVisible();
		});
		idle(700);
		// Position 1 in the picker is the Estate; the bar then reads its name, a newline, and its
		// capacity.
		vehicles.getListView().performItemClick(null, 1, 1);
		idle(700);
		assertFalse(vehicles.isVisible());
		assertEquals("Estate\n4 people", text(map, R.id.vehicleText));
		assertEquals(app.getString(R.string.b_m_action_pickup), text(map, R.id.actionButtonTxt));

		// Confirming the pick-up starts Map again for the drop-off stage (isStart false) and
		// finishes this one, so Back cannot return to it.
		map.findViewById(R.id.actionLL).performClick();
		Intent dropOffStage = shadowOf(map).getNextStartedActivity();
		assertFalse(dropOffStage.getBooleanExtra("isStart", true));
		assertTrue(map.isFinishing());

		// The drop-off stage starts centred on the pick-up place, hence the same address at first.
		Map dropOff = Robolectric.buildActivity(Map.class, dropOffStage).setup().get();
		Waits.until("the drop-off address", () -> text(dropOff, R.id.popupText).contains("Trafalgar Square"));
		// Dragging 100 px up and to the left from the map's centre moves the centre, which then
		// geocodes to the London Eye.
		drag(dropOff.findViewById(R.id.mapView), -100, -100);
		idle(300);
		Waits.until("the address of the new centre", () -> text(dropOff, R.id.popupText).contains("London Eye"));
		assertEquals(app.getString(R.string.b_m_action_dropoff), text(dropOff, R.id.actionButtonTxt));
		dropOff.findViewById(R.id.actionLL).performClick();

		// Confirming the drop-off starts Summary with the whole booking parcelled.
		Intent summary = shadowOf(dropOff).getNextStartedActivity();
		assertEquals(Summary.class.getName(), summary.getComponent().getClassName());
		BookingData booking = summary.getParcelableExtra(BookingData.class.getName());
		assertEquals("Trafalgar Square", booking.getFrom().getBuildingDetails());
		assertEquals("London Eye", booking.getTo().getBuildingDetails());
		assertEquals("Estate", booking.getVehicleType().getName());
		Calendar pickUp = Calendar.getInstance();
		pickUp.setTime(booking.getDate());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// Only the day of the year is compared. Both Calendars come from the same clock, so a
		// pick-up tomorrow on 1 January still matches.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), pickUp.get(Calendar.DAY_OF_YEAR));
		assertEquals(10, pickUp.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, pickUp.get(Calendar.MINUTE));

		// Back on the drop-off stage returns to the pick-up stage with the booking.
		dropOff.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back is dispatched as a key down only, and it restarts the pick-up stage with the
		// drop-off already set.
		Intent pickUpStage = shadowOf(dropOff).getNextStartedActivity();
		assertTrue(pickUpStage.getBooleanExtra("isStart", false));
		assertEquals("London Eye", ((BookingData) pickUpStage.getParcelableExtra(BookingData.class.getName())).getTo().getBuildingDetails());
	}

	@Test
	public void uncoveredPickUpOffersNotifyMe() throws Exception {
		// A count of 1 becomes 2 in launchApp, so this launch skips the guide.
		launches(1);
		Map map = launch(BRIGHTON_PIER, 20);
		// A pick-up outside coverage shows the area banner instead of allowing a booking.
		Waits.until("the not-covered banner", () -> map.findViewById(R.id.messageRL).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.b_m_message_area), text(map, R.id.message));
		Waits.until("the address", () -> text(map, R.id.popupText).contains("Brighton Palace Pier"));

		// On an uncovered pick-up the action asks whether to send a notify-me mail; yes starts a
		// chooser around ACTION_SEND.
		map.findViewById(R.id.actionLL).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		Intent chooser = shadowOf(map).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Please notify me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body carries the street of the uncovered fix. The map stays open, so the
		// customer can still move the pick-up.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Madeira Drive"));
		assertFalse(map.isFinishing());
	}

	@Test
	public void placeSearchFromThePopup() throws Exception {
		launches(1);
		Map map = launch(TRAFALGAR_SQUARE, 20);
		Waits.until("the address", () -> text(map, R.id.popupText).contains("Trafalgar Square"));

		// The search button starts Search for a result; the request is kept so its answer can be
		// handed back below.
		map.findViewById(R.id.toSearch).performClick();
		ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
		Search search = Robolectric.buildActivity(Search.class, request.intent).setup().get();
		// The tabs: My Location, then (not logged in, so no My Places) the public places' categories.
		Waits.until("the category tabs", () -> tabs(search).equals(Arrays.asList(0, 2, 3, 4)));
		// The SearchView is found by type in the window's views, the first in depth-first order.
		SearchView query = (SearchView) find(search.getWindow().getDecorView(), SearchView.class);

		// A query with no matches must show the empty-results view.
		query.setQuery("Qwxzv", false);
		// The 1100 ms advance lets delayed search work run before the wait starts polling.
		idle(1100);
		Waits.until("no results", () -> search.findViewById(R.id.noResultsLL).isShown());

		query.setQuery("Paddington", false);
		idle(1100);
		ListView list = (ListView) search.findViewById(R.id.searchList);
		// The lambda cannot assign a local variable, so the found row is kept in a one-element
		// array.
		View[] row = new View[1];
		// Row titles are the name, a comma and the street.
		Waits.until("Paddington Station listed", () -> (row[0] = row(list, "Paddington Station, Praed Street")) != null);
		assertFalse(search.findViewById(R.id.noResultsLL).isShown());
		row[0].performClick();

		assertTrue(search.isFinishing());
		// Robolectric does not pass a finished activity's result back, so it is handed to the map
		// by hand with the request's intent.
		shadowOf(map).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		// The chosen place moves the pick-up, and the vehicle falls back to the default Saloon.
		Waits.until("the place on the map", () -> text(map, R.id.popupText).contains("Praed Street")
				&& text(map, R.id.vehicleText).startsWith("Saloon"));
		assertEquals(app.getString(R.string.b_m_action_pickup), text(map, R.id.actionButtonTxt));
	}

	// ---- rules

	@Test
	public void coverageSelectsOneVehicleAndForResultReturnsTheBooking() throws Exception {
		// Summary (after a first booking) opens the pick-up stage for a result with the booking: the
		// booking's vehicle stays selected although the country's default comes first in the reply.
		launches(2);
		BookingData booking = new BookingData();
		booking.setFrom(place(51.5034, -0.1276, "10", "Downing Street", "Westminster"));
		booking.setVehicleType(new VehicleTypeData(2, "Estate", 0, 4, 4, 3, false, 1, "Standard"));
		// The for_result extra makes the pick-up stage hand back the booking rather than start the
		// drop-off stage.
		Intent edit = new Intent(app, Map.class).putExtra(BookingData.class.getName(), booking)
				.putExtra("isStart", true).putExtra("for_result", true);
		Map forResult = Robolectric.buildActivity(Map.class, edit).setup().get();
		VehiclePicker vehicles = (VehiclePicker) forResult.findViewById(R.id.vehiclePickerView);
		Waits.until("the picker", () -> {
			if (!vehicles.isVisible()) {
				forResult.findViewById(R.id.vehicleInfoLL).performClick();
			}
			return vehicles.isVisible();
		});
		idle(700);
		// Names are collected from every picker row whose vehicle is selected; exactly one, the
		// booking's Estate, must be.
		List<String> ticked = new ArrayList<String>();
		for (int i = 0; i < vehicles.getListView().getAdapter().getCount(); i++) {
			VehicleTypeData v = (VehicleTypeData) vehicles.getListView().getAdapter().getItem(i);
			if (v.isSelected()) {
				ticked.add(v.getName());
			}
		}
		assertEquals(Arrays.asList("Estate"), ticked);
		// A second tap on the vehicle bar closes the picker, keeping the selection.
		forResult.findViewById(R.id.vehicleInfoLL).performClick();
		idle(700);
		assertEquals("Estate\n4 people", text(forResult, R.id.vehicleText));

		// The action then finishes with RESULT_OK and the booking, the street and vehicle intact.
		forResult.findViewById(R.id.actionLL).performClick();
		assertTrue(forResult.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(forResult).getResultCode());
		BookingData returned = shadowOf(forResult).getResultIntent().getParcelableExtra(BookingData.class.getName());
		assertEquals("Downing Street", returned.getFrom().getStreet());
		assertEquals("Estate", returned.getVehicleType().getName());

		// Vehicles only in a service level without a tab: the picker lists none instead of recursing.
		List<VehicleTypeData> other = new ArrayList<VehicleTypeData>();
		other.add(new VehicleTypeData(9, "Limousine", 0, 6, 4, 4, false, 4, "Luxury"));
		vehicles.showAvailableVehicles(other);
		// The Luxury level has no tab, so the picker shows no rows.
		assertEquals(0, vehicles.getListView().getAdapter().getCount());
	}

	@Test
	public void zoomDecidesBetweenZoomAndConfirm() throws Exception {
		launches(1);
		Map map = launch(TRAFALGAR_SQUARE, 20);
		Waits.until("the address", () -> text(map, R.id.popupText).contains("Trafalgar Square"));
		String zoom = app.getString(R.string.b_m_action_zoom);
		// Pick-up needs zoom 17: below it the action zooms in instead of confirming.
		assertEquals(app.getString(R.string.b_m_action_pickup), text(map, R.id.actionButtonTxt));
		// One zoom-out from the pick-up view drops below level 17, so the action turns into Zoom.
		map.findViewById(R.id.zoomOut).performClick();
		assertEquals(zoom, text(map, R.id.actionButtonTxt));
		// Pressing Zoom goes back to level 17 and the action reads pick-up again.
		map.findViewById(R.id.actionLL).performClick();
		assertEquals(app.getString(R.string.b_m_action_pickup), text(map, R.id.actionButtonTxt));
		assertEquals(17, ((MapView) map.findViewById(R.id.mapView)).getZoomLevel());

		// A fix less accurate than 1100 m puts the pick-up one level out, so it asks to zoom again.
		idle(5000);
		// An accuracy of 1500 m is over the 1100 m limit, so the pick-up is placed at level 16,
		// one below 17, and asks for a zoom again.
		report(TRAFALGAR_SQUARE, 1500);
		map.findViewById(R.id.myLocation).performClick();
		Waits.until("the address", () -> text(map, R.id.popupText).contains("Trafalgar Square"));
		assertEquals(zoom, text(map, R.id.actionButtonTxt));
		assertEquals(16, ((MapView) map.findViewById(R.id.mapView)).getZoomLevel());

		// Drop-off needs zoom 15.
		BookingData booking = new BookingData();
		booking.setFrom(place(51.5034, -0.1276, "10", "Downing Street", "Westminster"));
		booking.setTo(place(51.5113, -0.1412, "25", "Savile Row", "Mayfair"));
		// Building the drop-off stage straight from a booking, with isStart false, skips the
		// pick-up stage.
		Map dropOff = Robolectric.buildActivity(Map.class, new Intent(app, Map.class)
				.putExtra(BookingData.class.getName(), booking).putExtra("isStart", false)).setup().get();
		assertEquals(app.getString(R.string.b_m_action_dropoff), text(dropOff, R.id.actionButtonTxt));
		// One zoom-out from the drop-off start falls below the level it needs, so the action reads
		// Zoom.
		dropOff.findViewById(R.id.zoomOut).performClick();
		assertEquals(zoom, text(dropOff, R.id.actionButtonTxt));
	}

	@Test
	public void dateDisplayOfThePickUpTime() {
		// No date, or one due in 9 minutes, shows as ASAP.
		assertEquals("ASAP", DateDisplay.getFormattedDateTwoLines(null, app));
		assertEquals("ASAP", DateDisplay.getFormattedDateTwoLines(new Date(System.currentTimeMillis() + 9 * 60000), app));
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_YEAR, 3);
		later.set(Calendar.HOUR_OF_DAY, 7);
		later.set(Calendar.MINUTE, 5);
		// Three days ahead shows the weekday, day and month in UK English, then a newline, then
		// the time as 07:05.
		assertEquals(new SimpleDateFormat("EEEE d MMMM", Locale.UK).format(later.getTime()) + "\n07:05",
				DateDisplay.getFormattedDateTwoLines(later.getTime(), app));
		// Today's day of the year, a year ahead, is not today.
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);
		// The label has no year, so a date a year ahead on today's day of the year must still show
		// the day and date, not the today form.
		nextYear.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		nextYear.set(Calendar.HOUR_OF_DAY, 7);
		nextYear.set(Calendar.MINUTE, 5);
		assertEquals(new SimpleDateFormat("EEEE d MMMM", Locale.UK).format(nextYear.getTime()) + "\n07:05",
				DateDisplay.getFormattedDateTwoLines(nextYear.getTime(), app));
		// 45.5 minutes ahead counts as 45; a time in the past counts as 0.
		assertEquals(45, DateDisplay.getMinutesFromNow(new Date(System.currentTimeMillis() + 45 * 60000 + 30000)));
		assertEquals(0, DateDisplay.getMinutesFromNow(new Date(System.currentTimeMillis() - 60000)));
	}

	@Test
	public void placeDataFromAGeocodingReply() throws Exception {
		JSONObject reply = new JSONObject("{\"status\":\"OK\",\"results\":["
				+ "{\"address_components\":[{\"long_name\":\"British Museum\",\"types\":[\"point_of_interest\",\"establishment\"]},"
				+ "{\"long_name\":\"Great Russell Street\",\"types\":[\"route\"]},{\"long_name\":\"Bloomsbury\",\"types\":[\"sublocality\",\"political\"]},"
				+ "{\"long_name\":\"London\",\"types\":[\"postal_town\"]},{\"long_name\":\"WC1B 3DG\",\"types\":[\"postal_code\"]}],"
				+ "\"formatted_address\":\"British Museum, Great Russell Street, London WC1B 3DG, UK\",\"types\":[\"point_of_interest\"],"
				+ "\"geometry\":{\"location\":{\"lat\":51.5194,\"lng\":-0.127}}},"
				+ "{\"address_components\":[{\"long_name\":\"12\",\"types\":[\"street_number\"]},{\"long_name\":\"Upper Street\",\"types\":[\"route\"]},"
				+ "{\"long_name\":\"Islington\",\"types\":[\"postal_town\"]},{\"long_name\":\"N1 0PQ\",\"types\":[\"postal_code\"]}],"
				+ "\"formatted_address\":\"12 Upper Street, Islington N1 0PQ, UK\",\"types\":[\"street_address\"],"
				+ "\"geometry\":{\"location\":{\"lat\":51.5343,\"lng\":-0.1055}}}]}");
		// A search lists every result, each with only its own parts.
		List<PlaceData> listed = PlaceData.processGoogleAPIResults(reply, false);
		// Both results are listed, each with only the parts it carries.
		assertEquals(2, listed.size());
		assertEquals("British Museum", listed.get(0).getBuildingDetails());
		// City takes the sublocality Bloomsbury over the postal town London.
		assertEquals("Bloomsbury", listed.get(0).getCity());
		// Line 1 holds the building and its street, so line 2 does not repeat the street.
		assertEquals("British Museum, Great Russell Street", listed.get(0).getFullAddressLine1());
		assertEquals("Bloomsbury, WC1B 3DG", listed.get(0).getFullAddressLine2());
		// A result with no point of interest has "" as building details, with the street number
		// kept separately.
		assertEquals("", listed.get(1).getBuildingDetails());
		assertEquals("Islington", listed.get(1).getCity());
		assertEquals("12", listed.get(1).getStreetNumber());
		assertEquals(51.5343, listed.get(1).getLatitude(), 1e-9);
		// Reverse geocoding takes the first result with a street.
		List<PlaceData> reverse = PlaceData.processGoogleAPIResults(reply, true);
		// The second result is skipped because the first already has a street.
		assertEquals(1, reverse.size());
		assertEquals("Great Russell Street", reverse.get(0).getStreet());
	}

	// ---- helpers

	/** The library's launch count; launchApp adds one, and 1 is the first launch with its guide. */
	private static void launches(int count) {
		// commit() writes at once, so launchApp reads the new count.
		MellabexLib.getSharedPrefs().edit().putInt("app_launch", count).commit();
	}

	/** The device reports this fix; launchApp then opens the booking screen, built as the system would. */
	private Map launch(double[] at, float accuracy) throws Exception {
		// A bare Activity stands in for the caller of launchApp; its started intents are read
		// back.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// idle(0) runs the host's pending start-up tasks before the fix arrives.
		idle(0);
		report(at, accuracy);
		MellabexLib.launchApp(host);
		Intent[] started = new Intent[1];
		// The wait keeps the first intent the host started, stored through the array so the lambda
		// can set it.
		Waits.until("the booking screen started", () -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
		assertEquals(Map.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(Map.class, started[0]).setup().get();
	}

	/** The device's location provider reports a fix. */
	private void report(double[] at, float accuracy) {
		// The fix is stamped with the current wall clock and elapsed-realtime time, so its age
		// reads as zero.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(at[0]);
		fix.setLongitude(at[1]);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation hands the fix to the location manager's listeners; idle(0) then runs
		// their callbacks.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(0);
	}

	/**
	 * A place with number, street, city and GB only; it has no POI or postcode.
	 */
	private static PlaceData place(double lat, double lng, String number, String street, String city) {
		PlaceData p = new PlaceData();
		p.setLatitude(lat);
		p.setLongitude(lng);
		p.setStreetNumber(number);
		p.setStreet(street);
		p.setCity(city);
		p.setCountry("GB");
		return p;
	}

	/**
	 * Advances the paused main looper's clock by ms, running each task that falls due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A press at the view's centre, two moves to (dx, dy) and a release over 120 ms of event time.
	 */
	private static void drag(View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/**
	 * Each tab's tag is an Integer category, and the result keeps the order of the tabs.
	 */
	private static List<Integer> tabs(Search search) {
		List<Integer> tags = new ArrayList<Integer>();
		for (int i = 0; i < search.getSupportActionBar().getTabCount(); i++) {
			tags.add((Integer) search.getSupportActionBar().getTabAt(i).getTag());
		}
		return tags;
	}

	/**
	 * Searches only the rows the list has attached as children; null keeps Waits polling.
	 */
	private static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.title);
			if (t != null && t.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Depth-first search from v, returning the first view of the type, or null if none matches.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
