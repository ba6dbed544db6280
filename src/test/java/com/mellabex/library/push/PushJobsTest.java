package com.mellabex.library.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.antique.Notifications;
import com.mellabex.library.booking.Map;
import com.mellabex.library.customer.login.controller.LoginActivity;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.PushNotificationData;
import com.mellabex.library.receivers.C2DMReceiver;
import com.mellabex.library.services.InitializationIntentService;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.utils.MessageBoard;
import com.renmezo.ltm.testing.AppTestRunner;
import com.renmezo.ltm.testing.StandInServers;
import com.renmezo.ltm.testing.Waits;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Backend;

/** T12 push messages: registration and token upload, a GCM message, the C2DM receiver, payload rules. */
@RunWith(AppTestRunner.class)
public class PushJobsTest {

	/**
	 * Action that every test push is broadcast or delivered on; each test intent built on it also
	 * gets the app's package name as its category.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Rule
	public final StandInServers servers = new StandInServers();

	/**
	 * Its shadow records the services and activities the app starts without running them, and the
	 * helpers below drain those records.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Logs the seed customer in on the login screen; returns the intent it starts the start-up service with. */
	private Intent logIn() throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are filled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.lr_login_username_et)).setText("alice@mail.example");
		((EditText) login.findViewById(R.id.lr_login_password_et)).setText("secret1");
		// The click makes the app start InitializationIntentService; the helper waits for that
		// start instead of assuming it has already happened.
		login.findViewById(R.id.lr_login_submit_b).performClick();
		return startedService(InitializationIntentService.class);
	}

	/** Waits for the app to start this service and returns the intent it started it with. */
	private Intent startedService(final Class<?> service) throws Exception {
		// A one-element array, because the lambda may only capture effectively final locals but
		// must store the intent it finds.
		final Intent[] started = new Intent[1];
		Waits.until(service.getSimpleName() + " started", () -> {
			// Takes started services off the shadow's queue one by one, so intents for other
			// services met on the way are no longer there for later calls.
			for (Intent i = shadowOf(app).getNextStartedService(); i != null && started[0] == null; i = shadowOf(app).getNextStartedService()) {
				// The full class name of the component must equal the wanted service's; a mismatch
				// assigns null, so the loop goes on.
				started[0] = i.getComponent().getClassName().equals(service.getName()) ? i : null;
			}
			// Waits.until polls this until it is true.
			return started[0] != null;
		});
		return started[0];
	}

	@Before
	public void unregisteredDevice() {
		// the library's preferences outlive a test: start from a device that has not registered
		CommonUtils.setNotificationRegistrationId("");
		// The first test checks that this flag is true after the start-up service has run, so it
		// must start out false.
		CommonUtils.setServerNotifiedOfRegistrationId(false);
	}

	@Test
	public void registrationAfterLogInUploadsTheTokenKeptForTheCustomer() throws Exception {
		// Robolectric only records the service start, so the test runs the service itself with the
		// intent that log-in produced.
		Intent start = logIn();
		// handleIntent runs the service's work on the test thread, so the assertions below follow
		// at once, with no wait.
		Robolectric.buildIntentService(InitializationIntentService.class, start).create().handleIntent();

		List<Backend.PushToken> tokens = servers.backend().pushTokens();
		assertEquals(1, tokens.size());
		assertEquals(1001, tokens.get(0).customerId());
		// The uploaded token must equal the one the library stored locally during registration.
		assertEquals(CommonUtils.getNotificationRegistrationId(), tokens.get(0).token());
		assertEquals("Android", tokens.get(0).platform());
		assertTrue(CommonUtils.isServerNotifiedOfRegistrationId());
	}

	@Test
	public void gcmMessageIsShownPostedToTheBoardOpensTheBookingScreenAndGoesAfterItsTime() throws Exception {
		// the confirmation screen listens under id 0
		final List<Message> board = new ArrayList<Message>();
		// Bound to the main looper, so posted messages only arrive when that looper is idled; each
		// one is copied with Message.obtain because the looper recycles the original after
		// handleMessage.
		MessageBoard.getInstance().registerHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				board.add(Message.obtain(msg));
			}
		}, 0);
		// a confirmed booking of the customer's list, as the server words it, with a display time
		CommonUtils.saveBookingListJSON("{\"booking\":[{\"id\":30001,\"statusId\":1,\"date\":\"2030-01-01T10:00:00Z\",\"fareTypeId\":\"fixed_point_to_point\","
				+ "\"origin\":{\"poi\":\"Paddington Station\",\"city\":\"London\",\"latitude\":51.5154,\"longitude\":-0.1755},"
				+ "\"destination\":{\"poi\":\"British Museum\",\"city\":\"London\",\"latitude\":51.5194,\"longitude\":-0.127}}]}");
		// $D30 sets a 30-second display time and $B30001 a booking id that matches the booking
		// saved above; that id later serves as the notification id.
		app.sendBroadcast(new Intent(RECEIVE).addCategory(app.getPackageName())
				.putExtra("payload", "$MYour taxi is confirmed.$I115$NN1$A0$D30$B30001$TTaxi confirmed"));
		// The receiver does not show a GCM message itself; it starts GcmIntentService, and this
		// returns the intent it used.
		Intent toService = startedService(GcmIntentService.class);
		assertNull("the C2DM receiver shows no GCM message", shadowOf(app).getNextStartedActivity());

		// as the system runs it: onStartCommand hands the intent to the service's worker thread,
		// and the service is destroyed once it has stopped itself
		final IntentServiceController<GcmIntentService> service = Robolectric.buildIntentService(GcmIntentService.class, toService).create();
		// Unlike handleIntent, onStartCommand queues the work on the IntentService's own worker
		// thread, so the test waits for stopSelf before destroying the service.
		service.get().onStartCommand(toService, 0, 1);
		Waits.until("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// Idling delivers the board message posted from the worker thread before the handler is
		// unregistered, which the size check of 1 depends on.
		shadowOf(Looper.getMainLooper()).idle();
		MessageBoard.getInstance().unRegisterHandler(0);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(30001);
		assertEquals("Taxi confirmed", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your taxi is confirmed.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, board.size());
		// The pending intent may carry a back stack; the last saved intent is the screen it opens,
		// here the booking Map.
		Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(Map.class.getName(), tap[tap.length - 1].getComponent().getClassName());

		// a plain message after it: each notification opens what it was built with
		app.sendBroadcast(new Intent(RECEIVE).addCategory(app.getPackageName()).putExtra("mp_message", "Ten percent off today"));
		// This second message is run with handleIntent on the test thread, not on a worker thread.
		Robolectric.buildIntentService(GcmIntentService.class, startedService(GcmIntentService.class)).create().handleIntent();
		// Two notifications mean the plain message did not replace the booking notification.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		for (Notification shown : shadowOf(nm).getAllNotifications()) {
			Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
			BookingData booking = opens[opens.length - 1].getParcelableExtra("com.mellabex.library.model.BookingData");
			boolean isBooking = shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("Taxi confirmed");
			// Only the booking notification's opening intent carries BookingData; the plain one
			// has none, which the ternary maps to -1.
			assertEquals(isBooking ? 30001 : -1, booking == null ? -1 : booking.getId());
		}

		// Advances main-looper time: after 29 seconds the notification from $D30 is still there,
		// and one more second removes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertTrue(shadowOf(nm).getNotification(30001) != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull("gone after its display time", shadowOf(nm).getNotification(30001));
	}

	@Test
	public void c2dmRegistrationAndMessageWithItsAcknowledgement() throws Exception {
		// The service intent that logIn returns is not run in this test.
		logIn();
		// A C2DM registration broadcast carrying the id; the wait below polls because the upload
		// completes asynchronously.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
				.putExtra("registration_id", "c2dm-id-1"));
		Waits.until("the token on the server", () -> servers.backend().pushTokens().size() == 1
				&& servers.backend().pushTokens().get(0).token().equals("c2dm-id-1"));
		assertEquals(1001, servers.backend().pushTokens().get(0).customerId());

		// the server's test message, as GCM hands it over: with the screen off it becomes a notification ...
		MellabexServerCommunications.testPushNotification();
		Intent push = new Intent(RECEIVE).addCategory(app.getPackageName()).putExtra("payload", servers.backend().pushes().get(0).payload);
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// With the screen off the receiver posts notification 0 instead of starting a screen, and
		// its intent asks for no sound.
		shadowOf(pm).turnScreenOn(false);
		// onReceive is called directly rather than through broadcast dispatch, so its effects can
		// be checked at once.
		new C2DMReceiver().onReceive(app, push);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent[] tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntents();
		assertEquals(Notifications.class.getName(), tap[tap.length - 1].getComponent().getClassName());
		// The default of true means this only passes if the extra was set to false.
		assertFalse(tap[tap.length - 1].getBooleanExtra("play_sound", true));

		// ... with the screen on it opens the message
		shadowOf(pm).turnScreenOn(true);
		new C2DMReceiver().onReceive(app, push);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(Notifications.class.getName(), shown.getComponent().getClassName());
		// The default of false means this only passes if the extra was set to true.
		assertTrue(shown.getBooleanExtra("play_sound", false));

		// The acknowledgement is awaited only after the Notifications screen has been built from
		// the started intent.
		Notifications screen = Robolectric.buildActivity(Notifications.class, shown).setup().get();
		assertEquals("This is a test message.", ((TextView) screen.findViewById(R.id.n_message_tv)).getText().toString());
		Waits.until("the acknowledgement on the server", () -> servers.backend().pushes().get(0).acknowledged);
	}

	@Test
	public void payloadParsingRules() {
		// A created service is enough to call its parser directly.
		GcmIntentService gcm = Robolectric.buildIntentService(GcmIntentService.class).create().get();
		// Sections start with $ and a letter; the text before the first $ is not used, and an
		// escaped \n in the message becomes a real newline.
		PushNotificationData n = gcm.extractNotificationFromPayload("x$TPick-up$MDriver here\\nOutside$I115$NN7$A1$D30$Sding$R2$B42");
		assertEquals("Pick-up", n.getTitle());
		assertEquals("Driver here\nOutside", n.getMessage());
		assertEquals(115, n.getMessageType());
		assertEquals("N7", n.getNotifRef());
		assertTrue(n.isRequiresAcknowledgement());
		assertEquals(30, n.getDisplayTime());
		assertEquals("ding", n.getSoundName());
		assertEquals(2, n.getSoundRepeat());
		assertEquals(42, n.getBookingId());
		// $A1 above requires an acknowledgement, while $A2 does not.
		assertFalse(gcm.extractNotificationFromPayload("$MHi$A2").isRequiresAcknowledgement());

		// without a title the first sentence is the title; without a sentence the app's title
		n = gcm.extractNotificationFromPayload("$MDriver arrived. Come out");
		// The title is the text before the first period, and the message keeps everything after
		// it, including the leading space.
		assertEquals("Driver arrived", n.getTitle());
		assertEquals(" Come out", n.getMessage());
		n = gcm.extractNotificationFromPayload("$MDriver arrived");
		assertEquals("Driver arrived", n.getMessage());
		assertEquals(app.getString(R.string.app_name), n.getTitle());

		// a bad number or an empty section: nothing to show
		assertNull(gcm.extractNotificationFromPayload("$MHi$Bxx"));
		// An empty section between $$ also makes it return null.
		assertNull(gcm.extractNotificationFromPayload("$MHi$$B1"));

		// the C2DM reading has no title and keeps what it read before a bad section
		n = C2DMReceiver.extractNotificationFromPayload("$MHi. There$TTitle$B5$Dxx$B6");
		assertEquals("Hi. There", n.getMessage());
		assertNull(n.getTitle());
		assertEquals(5, n.getBookingId());
	}
}
