package com.renmezo.ltm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;
import com.mellabex.library.booking.Map;
import com.renmezo.ltm.testing.AppTestRunner;
import com.renmezo.ltm.testing.StandInServers;
import com.renmezo.ltm.testing.Waits;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The tube map app's jobs M1-M6, each from LTMActivity as the launcher starts it, against the stand-in TfL feeds. */
@RunWith(AppTestRunner.class)
public class TubeMapJobsTest {

	@Rule public final StandInServers servers = new StandInServers();

	/**
	 * Toast text the app shows when no network is active.
	 */
	private static final String NO_INTERNET = "Sorry we can't work without Internet connection.";

	// ---- M1 ----

	@Test
	public void m1TubeMapShowsAndItsBarHidesWhileTouched() {
		ActivityController<LTMActivity> c = launch();
		LTMActivity map = c.get();
		View image = map.findViewById(R.id.subSample);
		// Reads the map view's private zoom state by reflection; the map opens at a scale of 1.5.
		assertEquals(1.5f, (Float) ReflectionHelpers.getField(image, "scale"), 0.001f);
		PointF t = ReflectionHelpers.getField(image, "vTranslate");
		// Turns the view centre into source-image coordinates as (centre − translate) / scale; the
		// map must open centred within one pixel of source point (1235, 990).
		assertEquals(1235f, (image.getWidth() / 2f - t.x) / 1.5f, 1f);
		assertEquals(990f, (image.getHeight() / 2f - t.y) / 1.5f, 1f);
		assertTrue(((ViewGroup) map.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);

		View bar = map.findViewById(R.id.bottomnav);
		// Pressing the map makes the bottom bar INVISIBLE, so it keeps its space, and lifting the
		// finger shows it again.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertEquals(View.INVISIBLE, bar.getVisibility());
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertEquals(View.VISIBLE, bar.getVisibility());

		map.findViewById(R.id.buttonstatus).performClick();
		// Each getNextStartedActivity takes the oldest recorded start off the queue.
		assertEquals(StatusActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		map.findViewById(R.id.more_apps).performClick();
		Intent more = shadowOf(map).getNextStartedActivity();
		assertEquals(LTMActivityAbout.class.getName(), more.getComponent().getClassName());
		// The extra tells the about screen which screen opened it.
		assertEquals("ltmactivity", more.getStringExtra("value"));

		map.onBackPressed();
		// The exit dialog's negative button keeps the activity running, and the positive button
		// finishes it.
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Exit Application", shadowOf(exit).getTitle().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling lets the click's posted work run before isFinishing is checked.
		idle();
		assertFalse(map.isFinishing());
		map.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(map.isFinishing());
	}

	// ---- M2 ----

	@Test
	public void m2StatusListsEachLineFromTheFeedAndOpensItsDetail() throws Exception {
		StatusActivity status = openStatus();
		ListView lines = (ListView) status.findViewById(R.id.lv_status);
		assertEquals(14, lines.getAdapter().getCount());
		// The sign follows the state: sign for good service, sign_delay for minor delays, shap for
		// severe delays.
		assertRow(lines, 0, "Bakerloo", "Good Service", R.drawable.sign);
		assertEquals(0xFF894E24, ((ColorDrawable) row(lines, 0).getBackground()).getColor());
		assertRow(lines, 1, "Central", "Minor Delays", R.drawable.sign_delay);
		assertRow(lines, 5, "Jubilee", "Severe Delays", R.drawable.shap);

		// Clicking a row flips to child 1, the detail with the feed message and the same sign;
		// clicking the message flips back to child 0.
		click(lines, 1);
		ViewFlipper flipper = (ViewFlipper) status.findViewById(R.id.viewFlipper1);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Minor delays due to an earlier signal failure at Liverpool Street.", text(status, R.id.tv_setstatus));
		assertEquals(R.drawable.sign_delay, resOf((ImageView) status.findViewById(R.id.iv_setsign)));
		status.findViewById(R.id.tv_setstatus).performClick();
		assertEquals(0, flipper.getDisplayedChild());
	}

	// ---- M3 ----

	@Test
	public void m3ThisWeekendListsTheWeekendFeed() throws Exception {
		final StatusActivity status = openStatus();
		// Menu position 1 is This Weekend; that feed loads in the background, so the header is
		// polled.
		click((ListView) status.findViewById(R.id.list_firstView), 1);
		Waits.until("the weekend list", () -> "This Weekend".equals(text(status, R.id.tv_set_header)));
		// The downloaded weekend feed is kept as stream.xml in the cache directory.
		assertTrue(new File(status.getCacheDir(), "stream.xml").length() > 0);
		ListView lines = (ListView) status.findViewById(R.id.lv_status);
		assertEquals(14, lines.getAdapter().getCount());
		// The weekend feed words its states differently, and a part closure gets the severe sign.
		assertRow(lines, 1, "Central", "Part closure", R.drawable.shap);
		assertRow(lines, 7, "Northern", "Minor delays", R.drawable.sign_delay);

		click(lines, 7);
		assertEquals("Trains run every 5 minutes on the Bank branch on Saturday.", text(status, R.id.tv_setstatus));
		assertEquals(R.drawable.sign_delay, resOf((ImageView) status.findViewById(R.id.iv_setsign)));
	}

	// ---- M4 ----

	@Test
	public void m4SideListSlidesAndLeadsToEachScreenAndTheInfoDialog() throws Exception {
		StatusActivity status = openStatus();
		// The side menu's position is read from this layout's left margin: 0 while shown, negative
		// when slid away.
		ViewGroup.MarginLayoutParams side = (ViewGroup.MarginLayoutParams) status.findViewById(R.id.layoutfirst).getLayoutParams();
		ListView lines = (ListView) status.findViewById(R.id.lv_status);
		status.findViewById(R.id.btn_swipe).performClick();
		// 500 ms of looper time lets the slide animation finish.
		idleFor(500);
		assertEquals(0, side.leftMargin);
		// A leftward drag across the list slides the menu away, and the reverse drag brings it
		// back.
		drag(lines, 200, 20);
		assertTrue(side.leftMargin < 0);
		drag(lines, 20, 200);
		assertEquals(0, side.leftMargin);

		// The info button is clicked again before each choice, so each check uses a freshly shown
		// dialog.
		status.findViewById(R.id.btn_info).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.dialog_website).performClick();
		assertEquals("http://www.vendor.example", shadowOf(status).getNextStartedActivity().getDataString());
		status.findViewById(R.id.btn_info).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info).performClick();
		Intent mail = shadowOf(status).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail intent carries the support address as its first recipient.
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		status.findViewById(R.id.btn_info).performClick();
		info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(info.isShowing());

		ListView menu = (ListView) status.findViewById(R.id.list_firstView);
		click(menu, 5);
		// Position 5 starts the booking Map; the wait uses startedClass, which peeks, so the
		// intent stays queued for the assertion.
		Waits.until("the booking screen", () -> startedClass(status) != null);
		assertEquals(Map.class.getName(), startedClass(status));
		// Position 3 opens the about screen tagged with this screen's name, and position 2
		// finishes the status screen.
		click(menu, 3);
		Intent more = shadowOf(status).getNextStartedActivity();
		assertEquals(LTMActivityAbout.class.getName(), more.getComponent().getClassName());
		assertEquals("statusactivity", more.getStringExtra("value"));
		click(menu, 2);
		assertTrue(status.isFinishing());
	}

	// ---- M5 ----

	@Test
	public void m5JourneyPlannerOpensItsPageAndBackReturnsToStatus() throws Exception {
		StatusActivity status = openStatus();
		// Position 4 finishes the status screen and starts the journey planner with the status
		// screen's tag.
		click((ListView) status.findViewById(R.id.list_firstView), 4);
		assertTrue(status.isFinishing());
		Intent open = shadowOf(status).getNextStartedActivity();
		assertEquals("statusactivity", open.getStringExtra("value"));
		JourneyPlanner_Activity planner = Robolectric.buildActivity(JourneyPlanner_Activity.class, open).setup().get();
		// The shadow records the last URL the planner's WebView was asked to load.
		assertEquals("http://tfl.gov.uk/plan-a-journey/", shadowOf((WebView) planner.findViewById(R.id.webView_loadurl)).getLastLoadedUrl());

		// Going back from the planner finishes it and explicitly starts the status screen again.
		planner.onBackPressed();
		assertTrue(planner.isFinishing());
		assertEquals(StatusActivity.class.getName(), shadowOf(planner).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- M6 ----

	@Test
	public void m6MoreAppsListsTheAppsAndOpensTheirLinks() {
		LTMActivity map = launch().get();
		map.findViewById(R.id.more_apps).performClick();
		LTMActivityAbout about = Robolectric.buildActivity(LTMActivityAbout.class, shadowOf(map).getNextStartedActivity()).setup().get();
		ListView apps = (ListView) about.findViewById(R.id.listView);
		// Four apps are listed; row 1's title and icon are checked, and clicking it opens its
		// store page.
		assertEquals(4, apps.getAdapter().getCount());
		View row = row(apps, 1);
		assertEquals("London Bus Times", ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
		// getCreatedFromResId gives the drawable resource a background was inflated from.
		assertEquals(R.drawable.p1, shadowOf(row.findViewById(R.id.imageIcon).getBackground()).getCreatedFromResId());
		click(apps, 1);
		assertEquals("https://play.google.com/store/apps/details?id=com.renmezo.busTimes", shadowOf(about).getNextStartedActivity().getDataString());

		SlidingDrawer drawer = (SlidingDrawer) about.findViewById(R.id.slidingDrawer);
		View handle = about.findViewById(R.id.handleButton);
		// Opening the drawer switches the handle's background to slider_expanded; cancel closes
		// it, and slider is back after the one-second idle.
		drawer.open();
		assertEquals(R.drawable.slider_expanded, shadowOf(handle.getBackground()).getCreatedFromResId());
		ViewGroup buttons = (ViewGroup) drawer.getContent();
		// Child 1 opens the website, and child 0 starts a chooser whose wrapped mail intent is
		// read from EXTRA_INTENT.
		buttons.getChildAt(1).performClick();
		assertEquals("http://www.vendor.example", shadowOf(about).getNextStartedActivity().getDataString());
		buttons.getChildAt(0).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		about.findViewById(R.id.buttonCancel).performClick();
		idleFor(1000);
		assertFalse(drawer.isOpened());
		assertEquals(R.drawable.slider, shadowOf(handle.getBackground()).getCreatedFromResId());
	}

	// ---- rules ----

	/**
	 * A line's detail is its feed message, or "Good Service" when the feed has none; a drag shorter
	 * than a swipe is a tap that opens the line.
	 */
	@Test
	public void lineDetailShowsTheFeedMessageOrGoodService() throws Exception {
		StatusActivity status = openStatus();
		ListView lines = (ListView) status.findViewById(R.id.lv_status);
		// A 30-pixel move at y 20 lands on row 0, Bakerloo, whose feed entry has no message.
		drag(lines, 100, 130);
		assertEquals(1, ((ViewFlipper) status.findViewById(R.id.viewFlipper1)).getDisplayedChild());
		assertEquals("Good Service", text(status, R.id.tv_setstatus));
		assertEquals(R.drawable.sign, resOf((ImageView) status.findViewById(R.id.iv_setsign)));
		// Tapping the message returns to the list before row 5 is opened.
		status.findViewById(R.id.tv_setstatus).performClick();
		click(lines, 5);
		assertEquals("Severe delays due to a train fault at Canary Wharf. Tickets are accepted on local buses.", text(status, R.id.tv_setstatus));
		assertEquals(R.drawable.shap, resOf((ImageView) status.findViewById(R.id.iv_setsign)));
	}

	/** A feed that cannot be read gives the error toast, "Now" as well as "This Weekend" (which keeps the list shown). */
	@Test
	public void unreadableFeedsGiveTheErrorToast() throws Exception {
		final StatusActivity status = openStatus();
		// Stopping the servers makes the next feed request fail.
		servers.server().stop();
		click((ListView) status.findViewById(R.id.list_firstView), 1);
		Waits.until("the weekend attempt", () -> "This Weekend".equals(text(status, R.id.tv_set_header)));
		assertEquals("Internet connection error", ShadowToast.getTextOfLatestToast());
		// The weekend failure leaves the Now list's adapter in place, with its 14 rows.
		assertEquals(14, ((ListView) status.findViewById(R.id.lv_status)).getAdapter().getCount());
		ShadowToast.reset();
		// A fresh status screen with the servers still down never gets a list, so its adapter
		// stays null.
		final StatusActivity again = Robolectric.buildActivity(StatusActivity.class).setup().get();
		Waits.until("the now attempt", () -> "Now".equals(text(again, R.id.tv_set_header)));
		assertEquals("Internet connection error", ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) again.findViewById(R.id.lv_status)).getAdapter());
	}

	/** Without a connection the map's buttons give the toast and open nothing; the status screen gives it and stays inert. */
	@Test
	public void withoutConnectionTheToastAndNothingOpens() {
		LTMActivity map = launch().get();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info simulates a device without a connection for the checks
		// below.
		shadowOf(cm).setActiveNetworkInfo(null);
		map.findViewById(R.id.buttonstatus).performClick();
		assertNull(shadowOf(map).getNextStartedActivity());
		assertEquals(NO_INTERNET, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		map.findViewById(R.id.more_apps).performClick();
		assertNull(shadowOf(map).getNextStartedActivity());
		assertEquals(NO_INTERNET, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		idle();
		assertEquals(NO_INTERNET, ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) status.findViewById(R.id.lv_status)).getAdapter());
		// The swipe button has no click listener, so the status screen did not wire its controls.
		assertFalse(status.findViewById(R.id.btn_swipe).hasOnClickListeners());
	}

	/** The map's minimum scale follows the orientation when the screen turns. */
	@Test
	public void minimumScaleFollowsTheOrientation() {
		ActivityController<LTMActivity> c = launch();
		View image = c.get().findViewById(R.id.subSample);
		// minScale is 0.385 in portrait and 0.253 in landscape, within 0.001.
		assertEquals(0.385f, (Float) ReflectionHelpers.getField(image, "minScale"), 0.001f);
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange delivers the new qualifiers to the running activity, and the same
		// view object is read again afterwards.
		c.configurationChange();
		assertEquals(0.253f, (Float) ReflectionHelpers.getField(image, "minScale"), 0.001f);
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange();
		assertEquals(0.385f, (Float) ReflectionHelpers.getField(image, "minScale"), 0.001f);
	}

	// ---- helpers ----

	private static ActivityController<LTMActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		// The same launch intent the launcher uses, taken from the manifest.
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<LTMActivity> c = Robolectric.buildActivity(LTMActivity.class, start).setup();
		// Idling lets the work the map posts during setup run before a test reads the views.
		idle();
		return c;
	}

	/** The status screen as the map's Status button opens it, with its "Now" list loaded. */
	private static StatusActivity openStatus() throws Exception {
		LTMActivity map = launch().get();
		map.findViewById(R.id.buttonstatus).performClick();
		// The status screen is built from the intent the map recorded, just as a real start would
		// deliver it.
		final StatusActivity status = Robolectric.buildActivity(StatusActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		// The Now feed loads in the background; this polls until the adapter has been set.
		Waits.until("the line list", () -> ((ListView) status.findViewById(R.id.lv_status)).getAdapter() != null);
		return status;
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so rows
		// outside the visible area can be checked too.
		return list.getAdapter().getView(position, null, list);
	}

	private static void assertRow(ListView list, int position, String line, String state, int sign) {
		View row = row(list, position);
		assertEquals(line, ((TextView) row.findViewById(R.id.tv_train)).getText().toString());
		assertEquals(state, ((TextView) row.findViewById(R.id.tv_train_status)).getText().toString());
		assertEquals(sign, resOf((ImageView) row.findViewById(R.id.iv_sign)));
	}

	private static void click(ListView list, int position) {
		// performItemClick calls the list's item click listener with the row, position and id, as
		// a tap would; the looper is then idled so its effects run.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		idle();
	}

	private static int resOf(ImageView v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String startedClass(Activity a) {
		// Peeks, so the intent stays queued for a later getNextStartedActivity.
		Intent i = shadowOf(a).peekNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	private static MotionEvent touch(int action) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at (100, 100), with the current uptime as both down and event
		// time.
		return MotionEvent.obtain(now, now, action, 100, 100, 0);
	}

	/** A finger drawn across the top row of a list, then the slide animation's time. */
	private static void drag(View v, float fromX, float toX) {
		// All three events share one down time and step their event time by 10 ms; y 20 keeps the
		// finger on the top row.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 20, 0));
		idleFor(500);
	}

	private static void idle() {
		// Runs every main-looper task that is due, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs the tasks that fall due, which drives
		// animations and delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
