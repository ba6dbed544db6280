/*
 * Turns incoming push intents into status-bar notifications that open the booking map screen.
 * onHandleIntent sends an intent carrying "mp_message" straight to displayNotification as plain
 * text. A GCM data message instead has its "payload" string parsed by
 * extractNotificationFromPayload inside processGCMData. createAndDisplayNotification then builds a
 * richer notification keyed by the booking id, with optional sound, booking extras and timed
 * expiry. When extras are present, both paths end by telling GcmBroadcastReceiver that the wakeful
 * work is finished.
 */
package com.mellabex.library.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mellabex.library.R;
import com.mellabex.library.booking.BookingUtils;
import com.mellabex.library.booking.Map;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.PushNotificationData;
import com.mellabex.library.push.receivers.GcmBroadcastReceiver;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MessageBoard;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * IntentService runs onHandleIntent on a single background worker thread, one intent at a time, so
 * the blocking work below stays off the main thread.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		// The string names the worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null && !extras.equals("")) {
			// Intents with "mp_message" skip the GCM message-type check and are shown as plain
			// text.
			if(extras.containsKey("mp_message")) 	
			{
				String extra = intent.getExtras().getString("mp_message");
				if(extra != null && !extra.equals("")) {
					displayNotification(extra);
				}
			}
			else
			{
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
				String messageType  = gcm.getMessageType(intent);
				// Only regular data messages are shown; other GCM types such as deleted or
				// send-error fall through and are still completed below.
				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					String data =  intent.getExtras().getString("payload");
					processGCMData(data);
				}
			}

			// Runs after either branch, so the receiver is released whether or not anything was
			// shown.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	private void processGCMData(String data) {
		// A null result means the payload failed to parse, and nothing is shown.
		PushNotificationData notif = extractNotificationFromPayload(data);
		if(notif != null) {
			createAndDisplayNotification(notif, data);
			// Type 115 also posts an empty message with code 0 to MessageBoard, after the
			// notification is already up.
			if(notif.getMessageType() == 115) {
				MessageBoard.getInstance().postMessage("", 0);
			}
		}
	}

	/**
	 * The notification id is the booking id cut to int, so a later push for the same booking
	 * replaces the earlier notification rather than stacking.
	 */
	private void createAndDisplayNotification(final PushNotificationData notif, String data) {
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		CharSequence title = notif.getTitle();
		CharSequence message = notif.getMessage();
		Bitmap largeIcon = getResizedNotificationIcon();
		int smallIcon = R.drawable.ic_notif_icon;

		// Android reads this as wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
		long[] vibrate = {0,100,200,300};

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setLargeIcon(largeIcon)
		.setSmallIcon(smallIcon)
		.setContentTitle(title)
		.setTicker(title)
		.setVibrate(vibrate)
		.setAutoCancel(true)
		.setContentText(message);


		if(notif.getSoundName() != null && !notif.getSoundName().equals("")) {
			Uri sound = Uri.parse("android.resource://" + getPackageName() + "/raw/" + notif.getSoundName() + "statusbar");
			mBuilder.setSound(sound);
		}

		String bookingList = CommonUtils.getBookingListJSON();

		ArrayList<BookingData> mBookingList = BookingUtils.parseBookingListResponse(this, bookingList);
		// The booking is looked up in the cached booking list JSON and may be null when the id is
		// not in it.
		BookingData booking = BookingUtils.getBookingDataForThisBookingFromList(mBookingList, notif.getBookingId());

		// Marks bookings as changed whether or not the booking was found.
		Customer.setChangedBooking(true);

		// Creates an Intent for the Activity
		Intent notifyIntent = 	new Intent(this, com.mellabex.library.booking.Map.class);
		// The booking extra and the from_push flag are added only when the lookup succeeded;
		// otherwise the map opens with no booking.
		if(booking != null) {
			notifyIntent.putExtra("com.mellabex.library.model.BookingData", booking);
			notifyIntent.putExtra("from_push", true);
		}

		// Creates the PendingIntent
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		/*
		 * Adds the back stack for the Intent (but not the Intent itself)
		 */
		stackBuilder.addParentStack(com.mellabex.library.booking.Map.class);
		stackBuilder.addNextIntent(notifyIntent);

		// The request code is the notification's id, so each notification keeps what it opens with.
		PendingIntent contentIntent = stackBuilder.getPendingIntent((int)notif.getBookingId(),PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(contentIntent);

		// The booking id lets the notification be updated or cancelled later on.
		notificationManager.notify((int)notif.getBookingId(), mBuilder.build());

		// Display time is in seconds, so D30 cancels after 30000 ms; zero or less leaves the
		// notification until the user dismisses it.
		if(notif.getDisplayTime() > 0) {
			// construct a new instance of the Handler
			Handler expireNotification = new Handler(Looper.getMainLooper());

			// create the Runnable that will hide the notification
			Runnable hideNotificationRunnable = new Runnable() {
				@Override
				public void run() {
					// Cancels by booking id, so if a newer push for the same booking replaced this
					// notification, that newer one is removed instead.
					notificationManager.cancel((int)notif.getBookingId());
				}
			};

			// post the runnable, delayed by the display time in seconds
			expireNotification.postDelayed(hideNotificationRunnable, notif.getDisplayTime() * 1000);
		}
	}

	/**
	 * Splits the payload on '$', drops the text before the first '$', and reads each later section
	 * as a one-letter key followed by its value. For example "x$TArrived$MCab is here$B42$D30"
	 * gives title "Arrived", booking 42 and a 30-second display. Unknown keys are ignored and a
	 * repeated key keeps the last value. An empty section, a non-numeric number or a null payload
	 * throws and yields null.
	 */
	public PushNotificationData extractNotificationFromPayload(String payload) {
		PushNotificationData notif = new PushNotificationData();
		try {
			// '$' must be escaped because split takes a regex, where '$' is an end anchor.
			String[] sections = payload.split("\\$");
			for (int i = 1; i < sections.length; i++) {
				if (sections[i].charAt(0) == 'M') // MESSAGE
				{
					notif.setMessage(sections[i].substring(1));
					// Turns the literal two-character sequence backslash-n into a real line break.
					String message = notif.getMessage().replace("\\n", "\n");
					notif.setMessage(message);
				}
				if (sections[i].charAt(0) == 'I') // message type
				{
					notif.setMessageType(Integer.parseInt(sections[i].substring(1)));
				}
				if (sections[i].charAt(0) == 'N') // reference number 
				{
					notif.setNotifRef(sections[i].substring(1));
				}
				if (sections[i].charAt(0) == 'A') // Requires acknowledgement
				{
					int ack = Integer.parseInt(sections[i].substring(1));
					// Only the value 1 means acknowledgement is required.
					notif.setRequiresAcknowledgement(ack==1);
				}
				if (sections[i].charAt(0) == 'D') // Display time
				{
					notif.setDisplayTime(Integer.parseInt(sections[i].substring(1)));
				}
				if (sections[i].charAt(0) == 'S') // Sound name
				{
					notif.setSoundName(sections[i].substring(1));
				}
				if (sections[i].charAt(0) == 'R') // Sound repeat
				{
					notif.setSoundRepeat(Integer.parseInt(sections[i].substring(1)));
				}
				if (sections[i].charAt(0) == 'B') // Booking ID
				{
					notif.setBookingId(Integer.parseInt(sections[i].substring(1)));
				}
				if (sections[i].charAt(0) == 'T') // Message Title
				{
					notif.setTitle(sections[i].substring(1));
				}
			}

			// For message "Driver arrived. Please come out" the title becomes "Driver arrived" and
			// the message " Please come out", keeping the leading space. A message without a
			// period keeps its text and gets the generic title.
			if(notif.getTitle() == null || notif.getTitle().equals("")) {
				String message = notif.getMessage();

				// Without a title, the first sentence of the message becomes the title
				if(message != null && message.contains(".")) {
					String title = message.substring(0, message.indexOf('.'));
					message = message.substring(message.indexOf('.') + 1);
					notif.setMessage(message);
					notif.setTitle(title);
				} else {
					notif.setMessage(message);
					notif.setTitle(PlaceHolderString.getString(
							getResources(), R.string.notif_title_format));
				}
			}

		} catch (Exception e) {
			Logger.LOG("ERROR", "in extractNotificationFromPayload" + e.toString());
			// Any parse failure discards the partly filled object.
			notif = null;
		}
		return notif;
	}

	/**
	 * Scales the launcher icon to 36 by 36 pixels; the cast requires ic_launcher to resolve to a
	 * bitmap drawable.
	 */
	private Bitmap getResizedNotificationIcon() {
		Bitmap largeIcon;
		Drawable myDrawable = getResources().getDrawable(R.drawable.ic_launcher);  
		Bitmap anImage      = ((BitmapDrawable) myDrawable).getBitmap();

		int largeIconWidth = 36;
		int largeIconHeight = 36;
		largeIcon = Bitmap.createScaledBitmap(anImage , largeIconWidth, largeIconHeight, true);
		return largeIcon;
	}

	/**
	 * Plain-text path: the text serves as both ticker and body under the generic title, with no
	 * booking extras, sound or expiry.
	 */
	private void displayNotification(String extra) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		CharSequence title = PlaceHolderString.getString(
				getResources(), R.string.notif_title_format);
		CharSequence tickertext = extra; // ticker-text
		CharSequence message = extra;
		Bitmap largeIcon = getResizedNotificationIcon();
		int smallIcon = R.drawable.ic_notif_icon;

		long[] vibrate = {0,100,200,300};

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setLargeIcon(largeIcon)
		.setSmallIcon(smallIcon)
		.setContentTitle(title)
		.setTicker(tickertext)
		.setVibrate(vibrate)
		.setAutoCancel(true)
		.setContentText(message);


		// Creates an Intent for the Activity
		Intent notifyIntent = 	new Intent(this, com.mellabex.library.booking.Map.class);

		// Creates the PendingIntent
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		/*
		 * Adds the back stack for the Intent (but not the Intent itself)
		 */
		stackBuilder.addParentStack(com.mellabex.library.booking.Map.class);
		stackBuilder.addNextIntent(notifyIntent);

		// The id is the current time cut to int, so each plain message gets its own notification
		// instead of replacing an earlier one. As the request code it gives each its own PendingIntent.
		int id = (int)Calendar.getInstance().getTimeInMillis();
		PendingIntent contentIntent = stackBuilder.getPendingIntent(id,PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(contentIntent);

		notificationManager.notify(id, mBuilder.build());
	}
	
}
