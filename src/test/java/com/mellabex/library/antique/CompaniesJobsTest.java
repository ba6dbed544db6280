/*
 * Drives the company-finder screens and the Facebook posting screen under Robolectric against the
 * servers rule's backend. Each finder test simulates a GPS location and opens the finder, waits
 * for its loading panel to hide, and moves on with follow, which builds the next activity from the
 * intent the last one started. Results that arrive later are polled for with Waits. The main
 * looper is idled after clicks so that posted dialogs and toasts exist before they are checked.
 * The finder's private zoom field and method are reached through reflection.
 */
package com.mellabex.library.antique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.Overlay;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.R;
import com.mellabex.library.cabcredit.CabCredit;
import com.mellabex.library.company.AddNewCompany;
import com.mellabex.library.company.CompanyDetails;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.FriendData;
import com.mellabex.library.trackme.FacebookPost;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.viewsutils.CabItemizedOverlay;
import com.mellabex.library.viewsutils.GPSOverlay;
import com.renmezo.ltm.testing.AppTestRunner;
import com.renmezo.ltm.testing.StandInServers;
import com.renmezo.ltm.testing.Waits;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/**
 * T13 cab companies (drawer row "Find Company" -> FindCompany, its list, a company's details and
 * call, suggesting a company) and T14 sharing on Facebook (the referral invite of Cab Credit, and
 * the direct post), against the stand-in server.
 */
@RunWith(AppTestRunner.class)
public class CompaniesJobsTest {

	/**
	 * JUnit builds a new instance per test, so each test gets a new rule; the call and feed checks
	 * read its backend's records.
	 */
	@Rule
	public final StandInServers servers = new StandInServers();

	/**
	 * Read when the instance is built, so each test uses the application Robolectric made for it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The library keeps its Application in statics set once per process; each test has its own. */
	@Before
	public void libraryOnThisTestsApplication() {
		MellabexLib.app = null;
		MellabexLib.initialize(app);
	}

	// ---- T13 cab companies

	@Test
	public void companiesAroundTheUserArePinnedOfferedAndListed() throws Exception {
		// A location where the backend has eight companies within reach.
		FindCompany map = openFindCompany(51.5033, -0.1287);

		// One CabItemizedOverlay per listed company, plus a single GPSOverlay for the user.
		assertEquals(FindCompany.cabCompanyList.size(), count(map, CabItemizedOverlay.class));
		assertEquals(8, FindCompany.cabCompanyList.size());
		assertEquals(1, count(map, GPSOverlay.class));
		// The top-ranked company is offered in a dialog once loading ends.
		Dialog premium = ShadowDialog.getLatestDialog();
		assertTrue(premium.isShowing());
		assertEquals("City Black Cabs", text(premium.findViewById(R.id.company)));

		map.findViewById(R.id.btnList).performClick();
		CompanyList list = follow(map, CompanyList.class);
		ListView rows = (ListView) list.findViewById(R.id.lstCabComanies);
		// The list has one row more than there are companies; the last row, position 8 here, opens
		// the suggest-a-company form, as a later test shows.
		assertEquals(8 + 1, rows.getAdapter().getCount());
		// Position 1 holds the second company in rank order, which the ranking test gives as id
		// 101.
		assertEquals("Capital Cars", text(rows.getAdapter().getView(1, null, rows).findViewById(R.id.company)));
	}

	@Test
	public void noCompaniesAroundLeavesMapAndListEmpty() throws Exception {
		// Out in the Atlantic, far from every company.
		FindCompany map = openFindCompany(48.0, -20.0);

		// Nothing is listed or pinned and no company dialog appears, but the user's marker is
		// still shown.
		assertEquals(0, FindCompany.cabCompanyList.size());
		assertEquals(0, count(map, CabItemizedOverlay.class));
		assertEquals(1, count(map, GPSOverlay.class));
		assertNull(ShadowDialog.getLatestDialog());

		map.findViewById(R.id.btnList).performClick();
		CompanyList list = follow(map, CompanyList.class);
		// Only the suggest-a-company row remains.
		assertEquals(1, ((ListView) list.findViewById(R.id.lstCabComanies)).getAdapter().getCount());
	}

	@Test
	public void callingACompanyDialsItAndLogsTheCall() throws Exception {
		FindCompany map = openFindCompany(51.5033, -0.1287);
		map.findViewById(R.id.btnList).performClick();
		CompanyList list = follow(map, CompanyList.class);
		((ListView) list.findViewById(R.id.lstCabComanies)).performItemClick(null, 1, 1);
		// Position 1 opens the details of company 101.
		CompanyDetails details = follow(list, CompanyDetails.class);
		assertEquals("Capital Cars", text(details.findViewById(R.id.c_cd_name_tv)));

		details.findViewById(R.id.c_cd_call_b).performClick();

		// ACTION_CALL with a tel: URI dials the number directly instead of opening the dialer.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+442079461010", call.getDataString());
		// The server hears of the call only after dialling starts, so it is polled for.
		Waits.until("the call on the server", () -> !servers.backend().calls().isEmpty());
		Backend.Call logged = servers.backend().calls().get(0);
		assertEquals("101", logged.companyId());
		// The call is also logged locally as a row with type 1 in cab_companies, and moveToLast
		// reads the newest such row.
		Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery(
				"SELECT company_id, phone FROM cab_companies WHERE type = 1", null);
		assertTrue(c.moveToLast());
		assertEquals("101", c.getString(0));
		assertEquals("+442079461010", c.getString(1));
		c.close();
	}

	@Test
	public void aMissingCompanyIsSuggestedByEmail() throws Exception {
		FindCompany map = openFindCompany(51.5033, -0.1287);
		map.findViewById(R.id.btnList).performClick();
		CompanyList list = follow(map, CompanyList.class);
		((ListView) list.findViewById(R.id.lstCabComanies)).performItemClick(null, 8, 8);
		AddNewCompany form = follow(list, AddNewCompany.class);

		((TextView) form.findViewById(R.id.c_ac_name_et)).setText("Soho Cars");
		((TextView) form.findViewById(R.id.c_ac_phone_et)).setText("02079460000");
		form.findViewById(R.id.c_ac_send_b).performClick();

		// Sending wraps an ACTION_SEND intent in a chooser; the recipient is checked only as an
		// address, and the body only for the typed name.
		Intent chooser = shadowOf(form).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		String to = email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
		assertTrue(to, to.contains("@"));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Soho Cars"));
		// The form finishes itself once the e-mail is handed off.
		assertTrue(form.isFinishing());
	}

	// ---- T14 share on Facebook

	@Test
	public void theReferralInviteIsSharedOnFacebookAfterACancel() throws Exception {
		// Logged in, with the details the log-in downloads.
		Customer.login("alice@mail.example", "secret1", "1001");
		// Fetches the referral details that the credit screen shows.
		Customer.downloadCustomerDetailsFromServer();
		Intent menu = new Intent(app, CabCredit.class).putExtra("menu_on", true);
		CabCredit credit = Robolectric.buildActivity(CabCredit.class, menu).setup().get();
		// The invite panel fills in later with a £5 reward, the amount the launch test reads back
		// as 5.0.
		Waits.until("the invite panel", () -> text(credit.findViewById(R.id.cc_ref_message_tv)).contains("£5"));
		assertTrue(text(credit.findViewById(R.id.cc_balance_tv)).startsWith("£20"));
		assertEquals("ALICE5", text(credit.findViewById(R.id.cc_code_tv)));

		credit.findViewById(R.id.cc_ref_facebook_b).performClick();
		// The Facebook button starts the post screen, whose message fills in with the referral
		// code later.
		FacebookPost post = follow(credit, FacebookPost.class);
		Waits.until("the invite", () -> text(post.findViewById(R.id.message)).contains("ALICE5"));

		shadowOf(post).clickMenuItem(R.id.action_action);
		AlertDialog feed = waitForDialog();
		// The negative button of the feed dialog cancels: it shows the cancelled toast and leaves
		// the screen open for another try.
		feed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The toast is posted to the main looper, so the looper is run before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.facebook_post_cancelled), ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());

		shadowOf(post).clickMenuItem(R.id.action_action);
		// waitForDialog only returns a dialog that is showing, so this is the new one and not the
		// dismissed first one.
		feed = waitForDialog();
		assertTrue(String.valueOf(shadowOf(feed).getMessage()).contains("ALICE5"));
		// The positive button posts, shows the success toast and closes the screen.
		feed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.facebook_post_success), ShadowToast.getTextOfLatestToast());
		assertTrue(post.isFinishing());
	}

	@Test
	public void aMessageIsPostedToTheFeedTaggingTheSelectedFriends() throws Exception {
		// With a token set in OAuthUtils the direct post reaches the backend; the last test
		// empties it to see the refusal.
		OAuthUtils.setFacebookAccessToken("standin-token");
		// Each friend is given (facebookUser, selected); only the first and fourth have both true.
		ArrayList<FriendData> friends = new ArrayList<FriendData>(Arrays.asList(
				friend("Ann Lee", "111", true, true),
				friend("Ben Ray", "222", true, false),
				friend("Cy Moss", "333", false, true),
				friend("Dee Hart", "444", true, true)));
		Intent intent = new Intent(app, FacebookPost.class).putExtra(FacebookPost.MESSAGE, "Follow my taxi")
				.putParcelableArrayListExtra("com.mellabex.library.model.FriendData", friends);
		FacebookPost post = Robolectric.buildActivity(FacebookPost.class, intent).setup().get();
		// Only friends who are both Facebook users and selected are listed, each name followed by
		// a newline.
		assertEquals("Ann Lee\nDee Hart\n", text(post.findViewById(R.id.friends)));

		shadowOf(post).clickMenuItem(R.id.action_action);
		// The screen finishes once the post is done.
		Waits.until("the post", () -> post.isFinishing());

		List<Backend.FeedPost> feed = servers.backend().feedPosts();
		assertEquals(1, feed.size());
		assertEquals("Follow my taxi", feed.get(0).message());
		// The tags are the Facebook ids of the two listed friends, 111 and 444, joined by a comma
		// with no space.
		assertEquals("111,444", feed.get(0).tags());
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		assertEquals(app.getString(R.string.tm_fp_posting_confirm), ShadowToast.getTextOfLatestToast());
	}

	// ---- rules the jobs rest on

	@Test
	public void companiesRankByPriorityThenDistanceAndTheTopOneIsOfferedOnce() throws Exception {
		FindCompany map = openFindCompany(51.5033, -0.1287);

		// The server answers nearest first; the screen ranks by priority, ties nearest first.
		List<String> ids = new ArrayList<String>();
		// Copies the ids in the order the screen keeps its list.
		for (CompanyData c : FindCompany.cabCompanyList) {
			ids.add(c.getCompanyId());
		}
		// 102 comes first, so it is the company offered in the dialog.
		assertEquals(Arrays.asList("102", "101", "103", "107", "105", "104", "106", "108"), ids);

		Dialog premium = ShadowDialog.getLatestDialog();
		// The dialog shows the phone number and rating count of company 102.
		assertEquals("Phone: +442079462020", text(premium.findViewById(R.id.phone)));
		assertEquals("530 ratings", text(premium.findViewById(R.id.rating)));
		// A refetch (my location) does not offer the top company again.
		premium.findViewById(R.id.more).performClick();
		// The more button closes the dialog; then the my-location button fetches the companies
		// again.
		map.findViewById(R.id.btnMyLocation).performClick();
		Waits.until("the refetch", () -> map.findViewById(R.id.lnrLoading).getVisibility() == View.GONE);
		// The latest dialog is still the first one, and it is closed: the second fetch opened no
		// new offer.
		assertEquals(premium, ShadowDialog.getLatestDialog());
		assertFalse(premium.isShowing());
	}

	@Test
	public void fetchesThatOverlapOrOutliveTheScreenLeaveItWhole() throws Exception {
		// Left before the first fetch ends: no popup on the closed screen.
		FindCompany left = startFindCompany(51.5033, -0.1287).get();
		// Finished while its first fetch is still running.
		left.finish();
		// untilSettled waits on the fetch with a condition that always holds.
		Waits.untilSettled("the fetch", () -> true);
		// A fetch that ends after the screen closed shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		// My location tapped while the first fetch runs: each company is listed and pinned once.
		FindCompany map = startFindCompany(51.5033, -0.1287).get();
		// Tapped while the first fetch is running, since the screen has only been created.
		map.findViewById(R.id.btnMyLocation).performClick();
		Waits.untilSettled("both fetches", () -> true);
		// After two fetches there are still eight companies and eight markers: the second fetch
		// does not add to the first.
		assertEquals(8, FindCompany.cabCompanyList.size());
		assertEquals(8, count(map, CabItemizedOverlay.class));
	}

	@Test
	public void theFirstZoomFitsTheFarthestCompany() throws Exception {
		FindCompany map = openFindCompany(51.5033, -0.1287);
		// Windsor Royal Cars, 33 km away.
		assertEquals(9, map.myMapView.getZoomLevel());
		// distance and setMapZoom are private, so reflection sets the field and calls the method.
		Field distance = FindCompany.class.getDeclaredField("distance");
		distance.setAccessible(true);
		Method setMapZoom = FindCompany.class.getDeclaredMethod("setMapZoom");
		setMapZoom.setAccessible(true);
		// Worked values: distance 4.0 gives zoom 12 and 2.0 gives 13, so a nearer farthest company
		// zooms in further.
		distance.set(map, 4.0);
		setMapZoom.invoke(map);
		assertEquals(12, map.myMapView.getZoomLevel());
		distance.set(map, 2.0);
		setMapZoom.invoke(map);
		assertEquals(13, map.myMapView.getZoomLevel());
	}

	@Test
	public void facebookCancelAndErrorsShowTheirMessages() throws Exception {
		// The feed dialog closed with back is a cancel.
		Customer.login("alice@mail.example", "secret1", "1001");
		// FOR_REFERRALS makes the screen build the referral invite itself; here no
		// downloadCustomerDetailsFromServer call comes first.
		FacebookPost referral = Robolectric.buildActivity(FacebookPost.class,
				new Intent(app, FacebookPost.class).putExtra(FacebookPost.FOR_REFERRALS, true)).setup().get();
		Waits.until("the invite", () -> text(referral.findViewById(R.id.message)).contains("ALICE5"));
		shadowOf(referral).clickMenuItem(R.id.action_action);
		// cancel acts like the back key and gives the same cancelled toast as the negative button.
		waitForDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.facebook_post_cancelled), ShadowToast.getTextOfLatestToast());

		// A direct post without a Facebook log-in is refused by the Graph API: the error shows and
		// the screen stays.
		OAuthUtils.setFacebookAccessToken("");
		// An empty friend list along with the empty token.
		Intent intent = new Intent(app, FacebookPost.class).putExtra(FacebookPost.MESSAGE, "Follow my taxi")
				.putParcelableArrayListExtra("com.mellabex.library.model.FriendData", new ArrayList<FriendData>());
		FacebookPost post = Robolectric.buildActivity(FacebookPost.class, intent).setup().get();
		shadowOf(post).clickMenuItem(R.id.action_action);
		// Both conditions sit inside the wait because the error dialog appears later; its message
		// must be the posting-error string.
		Waits.until("the error", () -> ShadowDialog.getLatestDialog().isShowing() && app.getString(R.string.tm_fp_posting_error)
				.equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.message))));
		assertFalse(post.isFinishing());
		// Nothing reached the feed.
		assertTrue(servers.backend().feedPosts().isEmpty());
	}

	// ---- helpers

	/** A location fix at the point, then the screen the drawer's "Find Company" row opens, loaded. */
	private FindCompany openFindCompany(double lat, double lng) throws Exception {
		// The controller goes through start, postCreate, resume and visible; the loading panel
		// turning GONE marks the first fetch as done.
		final FindCompany map = startFindCompany(lat, lng).start().postCreate(null).resume().visible().get();
		Waits.until("the companies", () -> map.findViewById(R.id.lnrLoading).getVisibility() == View.GONE);
		return map;
	}

	/** As openFindCompany, but only created: its first fetch is still running. */
	private ActivityController<FindCompany> startFindCompany(double lat, double lng) throws Exception {
		// The looper is idled before and after the simulated location, so earlier posted work runs
		// first and the location is delivered before the screen is created.
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		// Timestamped with the current time; the accuracy is in metres.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		// menu_on, as the drawer sets it.
		Intent menu = new Intent(app, FindCompany.class).putExtra("menu_on", true);
		// Only create runs, so the first fetch has started and the caller decides what follows.
		return Robolectric.buildActivity(FindCompany.class, menu).create();
	}

	private static int count(FindCompany map, Class<? extends Overlay> type) {
		int n = 0;
		for (Overlay o : map.myMapView.getOverlays()) {
			// isInstance also counts subclasses of the given type.
			n += type.isInstance(o) ? 1 : 0;
		}
		return n;
	}

	/** Opens the activity the screen started, as the system would, and lets it settle. */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Takes the next intent the screen started and fails unless it names the expected class.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, next).setup().get();
		// Runs the work the new screen posted during setup.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** A friend as the program gets one: parcelled into the intent by whoever picked the friends. */
	private static FriendData friend(String name, String facebookId, boolean facebookUser, boolean selected) {
		// The values are written in the order FriendData's creator reads them; setDataPosition(0)
		// rewinds before reading, and recycle hands the parcel back.
		Parcel parcel = Parcel.obtain();
		parcel.writeString(name);
		parcel.writeString(facebookId);
		parcel.writeBooleanArray(new boolean[] { facebookUser, selected });
		parcel.setDataPosition(0);
		FriendData friend = FriendData.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return friend;
	}

	private static AlertDialog waitForDialog() throws Exception {
		// Requires a dialog that is showing, so a dismissed earlier dialog is not returned.
		Waits.until("the feed dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(View v) {
		// Casts, so the view must be a TextView.
		return ((TextView) v).getText().toString();
	}
}
