/*
 * Drives the app's screens through Robolectric. Each test starts from reset library statics and
 * can seed a saved configuration by parsing JSON with Gson and saving it to preferences. It then
 * builds each activity from the intent the previous screen started, and polls with Waits for
 * results that arrive later. The servers rule supplies the backend whose records some checks read,
 * such as the push tokens it received. Drawers are found by searching each screen's view tree, so
 * rows are clicked by position and judged by the intents they start.
 */
package com.mellabex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.booking.BookingsList;
import com.mellabex.library.booking.Map;
import com.mellabex.library.configs.AppPreferenceActivity;
import com.mellabex.library.data.Cache;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.menu.MenuListAdapter;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.appconfig.AppConfig;
import com.mellabex.library.model.appconfig.AppConfigUtils;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.otheractivities.About;
import com.mellabex.library.otheractivities.Terms;
import com.mellabex.library.services.InitializationIntentService;
import com.renmezo.ltm.StatusActivity;
import com.renmezo.ltm.testing.AppTestRunner;
import com.renmezo.ltm.testing.StandInServers;
import com.renmezo.ltm.testing.Waits;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** T1 launch and start-up, T2 drawer and About, and the configuration and drawer rules they rest on. */
@RunWith(AppTestRunner.class)
public class LaunchAndMenuJobsTest {
	/**
	 * JUnit builds a new test instance, and so a new rule, for each test.
	 */
	@Rule public final StandInServers servers = new StandInServers();

	/**
	 * Set in newProcess, after the statics are cleared.
	 */
	private Context app;

	/** Robolectric keeps the library's static state from test to test: start each as a new process. */
	@Before
	public void newProcess() throws Exception {
		// Nulling these statics through reflection keeps any database helper, configuration,
		// drawer adapter or booking cache made by an earlier test away from this one.
		clear(DBHelper.class, "mInstance");
		clear(ApplicationConfiguration.class, "mThisConfiguration");
		clear(MenuListAdapter.class, "mThisAdapter");
		clear(Cache.class, "mBookingList");
		// Zeroed so that the first test's closing check, which expects 15, can only pass if
		// start-up stored the value.
		MyLocation.setUbiSafeParam(0);
		MyLocation.setUbiSafeParamLastUpdated(0);
		app = RuntimeEnvironment.getApplication();
		// Nulled first so that initialize binds the library to this test's application.
		MellabexLib.app = null;
		MellabexLib.initialize(app);
	}

	@Test
	public void londonTaxiOpensTheBookingScreenAndStartUpLoadsTheServerConfiguration() throws Exception {
		// a customer logged in on an earlier run, whose last downloaded configuration had company calls off
		Customer.login("alice@mail.example", "secret1", "1001");
		// Saved before any screen opens, so the check after the booking screen shows that the
		// saved value is read, and the later check shows that start-up replaced it.
		AppConfigUtils.saveConfigsToPref(app, configs("[{name:'call_a_company',valueType:'boolean',valueBoolean:false}]"));

		// setup() takes the launcher screen through create, start, resume and becoming visible.
		final StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		ListView side = (ListView) status.findViewById(com.renmezo.ltm.R.id.list_firstView);
		// The test expects position 5 of the launcher list to show a wait dialog, then start the
		// booking screen, then close the dialog, in that order.
		shadowOf(side).performItemClick(5);
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// A one-element array carries the started intent out of the lambda, which may only capture
		// effectively final locals.
		final Intent[] booking = new Intent[1];
		Waits.until("booking screen", () -> (booking[0] = shadowOf(status).getNextStartedActivity()) != null);
		Waits.until("wait dialog closed", () -> !wait.isShowing());
		assertEquals(Map.class.getName(), booking[0].getComponent().getClassName());
		// Built from the intent the launcher actually started, so its extras reach the booking
		// screen.
		Map map = Robolectric.buildActivity(Map.class, booking[0]).setup().get();
		assertEquals("first launch guide", View.VISIBLE, map.findViewById(R.id.actionGrey).getVisibility());
		// Still false here: before start-up runs, the configuration singleton holds the value
		// saved before launch.
		assertFalse(ApplicationConfiguration.getInstance().getFunctionality().isCallACompanyEnabled());

		Intent startUp = null;
		// Scans every started service and keeps the last one of the start-up class.
		for (Intent started : shadowOf(map.getApplication()).getAllStartedServices()) {
			if (started.getComponent().getClassName().equals(InitializationIntentService.class.getName())) {
				startUp = started;
			}
		}
		assertNotNull("start-up service started", startUp);
		// Runs the service's work on this thread, so everything it downloads is in place before
		// the checks below.
		Robolectric.buildIntentService(InitializationIntentService.class, startUp).create().handleIntent();

		Resources res = map.getResources();
		// This value and the ones below come from what start-up downloaded, replacing the resource
		// colours and the saved company-call setting.
		assertEquals(0xFF0019A8, DynamicColors.getNavigationBarBackgroundColor(res));
		assertEquals(0xFFDC241F, DynamicColors.getActionButtonBackgroundUnSelectedColor(res));
		assertTrue(ApplicationConfiguration.getInstance().getFunctionality().isCallACompanyEnabled());
		assertTrue(ApplicationConfiguration.getInstance().getPublisher().getCompanyAboutDescription().contains("private hire"));
		assertEquals("Walker", Customer.getLastName());
		// 1001 is the customer id passed to login, so the push token was registered for the
		// logged-in customer.
		assertEquals(1001, servers.backend().pushTokens().get(0).customerId());
		assertNotNull(Cache.getBookingListCache());
		assertEquals(5.0f, Customer.getReferralRewardAmount(), 0);
		assertEquals(15, MyLocation.getUbiSafeParam());
	}

	@Test
	public void drawerRowsOpenTheirScreensAndAboutsFifthTapOpensThePreferences() throws Exception {
		Customer.login("alice@mail.example", "secret1", "1001");
		// Counts a launch before the home screen is built.
		MellabexLib.addLaunch();
		Map home = Robolectric.buildActivity(Map.class, new Intent(app, Map.class)).setup().get();
		// Opens the drawer; its rows are then clicked through the MenuListView found in the
		// window.
		home.findViewById(R.id.menu).performClick();
		// on the first launch the drawer's new booking opens the map with the first-use look too
		shadowOf(drawerOf(home)).performItemClick(1);
		// Built from the intent the drawer row started.
		Map fresh = Robolectric.buildActivity(Map.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, fresh.findViewById(R.id.actionGrey).getVisibility());
		// Position 6 is the last of the seven rows listed below, the About row.
		shadowOf(drawerOf(home)).performItemClick(6);
		final About about = Robolectric.buildActivity(About.class, shadowOf(home).getNextStartedActivity()).setup().get();

		assertEquals("About London Taxi", about.getSupportActionBar().getTitle());
		assertEquals("Book a licensed London taxi in a few taps.", text(about, R.id.textview_about_description));
		assertEquals("Version 1.0", text(about, R.id.ab_versionTV));
		about.findViewById(R.id.btnTerms).performClick();
		assertEquals(Terms.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		about.findViewById(R.id.btnContact).performClick();
		// The chooser may start after the click returns, so it is polled for.
		final Intent[] chooser = new Intent[1];
		Waits.until("e-mail chooser", () -> (chooser[0] = shadowOf(about).getNextStartedActivity()) != null);
		// The chooser carries the send intent in EXTRA_INTENT; its recipient is the address that
		// the configuration test reads as the default support_email_address.
		Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@taxiapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// About has a drawer of its own; with a customer logged in and the default configuration
		// it shows all seven rows.
		MenuListView menu = drawerOf(about);
		assertEquals(Arrays.asList("Log in", "New booking", "My bookings", "Cab credit", "Call a company", "Favourite journeys",
				"About London Taxi"), labels(menu.getAdapter()));
		TextView aboutRow = (TextView) menu.getChildAt(6).findViewById(R.id.menuTV);
		// The row of the open screen is drawn bold.
		assertEquals("current row marked", Typeface.BOLD, aboutRow.getTypeface().getStyle());
		shadowOf(menu).performItemClick(2);
		Intent bookings = shadowOf(about).getNextStartedActivity();
		assertEquals(BookingsList.class.getName(), bookings.getComponent().getClassName());
		// Screens started from the drawer get menu_on, the same extra the other tests pass when
		// they open a screen as the drawer would.
		assertTrue(bookings.getBooleanExtra("menu_on", false));

		// Four taps in a row on the open screen's row record one About start in all, as the next
		// two checks show; the fifth consecutive tap opens the preferences instead.
		for (int tap = 1; tap <= 4; tap++) {
			shadowOf(menu).performItemClick(6);
		}
		assertEquals(About.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(about).getNextStartedActivity());
		shadowOf(menu).performItemClick(6);
		Intent hidden = shadowOf(about).getNextStartedActivity();
		AppPreferenceActivity prefs = Robolectric.buildActivity(AppPreferenceActivity.class, hidden).setup().get();
		CheckBoxPreference logging = (CheckBoxPreference) prefs.findPreference("applicationLogging");
		// Checking the box writes to the default shared preferences of the library's application,
		// which is what the assertion reads.
		logging.setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(MellabexLib.app).getBoolean("applicationLogging", false));
	}

	@Test
	public void configurationValuesAreSavedByTypeAndFallBackToDefaults() {
		// publisher_name is typed TEXT in capitals and still reads back as text, the numeric 20
		// reads back as the string "20.0", and help_module is typed date although it carries
		// valueBoolean true.
		AppConfigUtils.saveConfigsToPref(app, configs("[{name:'call_a_company',valueType:'boolean',valueBoolean:false},"
				+ "{name:'publisher_name',valueType:'TEXT',valueText:'Cabs'},"
				+ "{name:'notice_threshold_for_asap_booking_in_minutes',valueType:'numeric',valueNumeric:20},"
				+ "{name:'colored_item',valueType:'text',valueText:'#11223344'},"
				+ "{name:'navigation_bar_background_color',valueType:'text',valueText:'#1234'},"
				+ "{name:'help_module',valueType:'date',valueBoolean:true}]"));

		assertFalse(AppConfigUtils.getBooleanConfig(app, "call_a_company"));
		// favourite_companies is not in the saved list, so it reads as its default, true.
		assertTrue(AppConfigUtils.getBooleanConfig(app, "favourite_companies"));
		// The date-typed value is not read as a boolean, so the result is false.
		assertFalse(AppConfigUtils.getBooleanConfig(app, "help_module"));
		// An unknown key gives false here and the empty string as text.
		assertFalse(AppConfigUtils.getBooleanConfig(app, "no_such_key"));
		assertEquals("Cabs", AppConfigUtils.getStringConfig(app, "publisher_name"));
		assertEquals("20.0", AppConfigUtils.getStringConfig(app, "notice_threshold_for_asap_booking_in_minutes"));
		assertEquals("support@taxiapp.example", AppConfigUtils.getStringConfig(app, "support_email_address"));
		assertEquals("", AppConfigUtils.getStringConfig(app, "no_such_key"));

		// colours come as #RRGGBBAA; an unreadable or missing one gives the colour resource
		Resources res = app.getResources();
		ApplicationConfiguration config = ApplicationConfiguration.getInstance();
		// #11223344 is read as RR=11, GG=22, BB=33, AA=44 and returned as ARGB 0x44112233.
		assertEquals(0x44112233, DynamicColors.getColouredItem(res));
		// #1234 has too few digits to read, so the resource colour is used;
		// screen_background_color was never saved and also falls back to its resource.
		assertEquals(res.getColor(R.color.navigation_bar_background_color), DynamicColors.getNavigationBarBackgroundColor(res));
		assertEquals(res.getColor(R.color.screen_background_color), DynamicColors.getScreenBackgroundColor(res));
		assertFalse(config.getFunctionality().isCallACompanyEnabled());
		// Referrals were never saved and read as enabled.
		assertTrue(config.getFunctionality().isReferralEnabled());
		assertEquals("Cabs", config.getPublisher().getCompanyName());
	}

	@Test
	public void drawerRowsFollowTheConfigurationAndTheLogIn() throws Exception {
		// Company calls and favourites are off, and the publisher name is empty.
		AppConfigUtils.saveConfigsToPref(app, configs("[{name:'call_a_company',valueType:'boolean',valueBoolean:false},"
				+ "{name:'favourite_companies',valueType:'boolean',valueBoolean:false},"
				+ "{name:'publisher_name',valueType:'text',valueText:''}]"));
		// Before login there are only three rows, and the About row has no name after it.
		MenuListAdapter rows = MenuListAdapter.getInstance(app);
		assertEquals(Arrays.asList("Log in", "New booking", "About"), labels(rows));
		// Row ids keep their place in the full seven-row list: About has id 6 even at position 2.
		assertEquals(6, rows.getItemId(2));

		// the next drawer after logging in has the customer's rows; cab credit only with referrals on
		Customer.login("alice@mail.example", "secret1", "1001");
		// getInstance is called again after login to get rows that include the customer's.
		rows = MenuListAdapter.getInstance(app);
		assertEquals(Arrays.asList("Log in", "New booking", "My bookings", "Cab credit", "About"), labels(rows));
		// Ids 4 and 5, the company and favourites rows, are absent because both are off in the
		// configuration; id 3, cab credit, stays because referrals default to on.
		assertEquals(Arrays.asList(0L, 1L, 2L, 3L, 6L), Arrays.asList(rows.getItemId(0), rows.getItemId(1), rows.getItemId(2),
				rows.getItemId(3), rows.getItemId(4)));

		// another row breaks a run of About taps
		About about = Robolectric.buildActivity(About.class, new Intent(app, About.class).putExtra("menu_on", true)).setup().get();
		// In this five-row drawer About is at position 4.
		MenuListView menu = drawerOf(about);
		// Three About taps, one tap on another row, then four more: seven About taps, but no run
		// of five.
		for (int tap = 1; tap <= 3; tap++) {
			shadowOf(menu).performItemClick(4);
		}
		shadowOf(menu).performItemClick(1);
		for (int tap = 1; tap <= 4; tap++) {
			shadowOf(menu).performItemClick(4);
		}
		// Drains every started intent and checks that none opens the preferences.
		for (Intent started; (started = shadowOf(about).getNextStartedActivity()) != null;) {
			assertFalse(started.getComponent().getClassName().equals(AppPreferenceActivity.class.getName()));
		}
	}

	/**
	 * Sets a static field to null; for a static field the first argument of set is ignored.
	 */
	private static void clear(Class<?> owner, String field) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * The anonymous TypeToken subclass keeps the generic list type that erasure would lose; Gson's
	 * lenient reading accepts the single quotes and unquoted names of the test JSON.
	 */
	private static ArrayList<AppConfig> configs(String json) {
		return new Gson().fromJson(json, new TypeToken<ArrayList<AppConfig>>() {
		}.getType());
	}

	/**
	 * Each item is cast to String, so this works only on adapters whose items are their labels.
	 */
	private static List<String> labels(android.widget.ListAdapter rows) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			labels.add((String) rows.getItem(i));
		}
		return labels;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Breadth-first search from the decor view: the list grows while the index walks it, and the
	 * first MenuListView reached is returned, or null if the tree has none.
	 */
	private static MenuListView drawerOf(android.app.Activity screen) {
		View root = screen.getWindow().getDecorView();
		List<View> views = new ArrayList<View>(Arrays.asList(root));
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof MenuListView) {
				return (MenuListView) views.get(i);
			}
			if (views.get(i) instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
					views.add(((ViewGroup) views.get(i)).getChildAt(c));
				}
			}
		}
		return null;
	}
}
