/*
 * Handles C2DM broadcasts of two kinds: registration results and incoming messages. A new
 * registration id is stored through CommonUtils and posted to the server by SendRegIdToServerTask
 * on a background thread, which then records whether the server accepted it. An incoming message's
 * "payload" extra is parsed by extractNotificationFromPayload into a PushNotificationData. If the
 * screen is off, that data becomes a status bar notification keyed by booking id that opens the
 * Notifications activity. If the screen is on, the Notifications activity is started directly with
 * the raw payload. SendAcknowledgementToServerTask offers a separate background call that
 * acknowledges a message by reference.
 */
package com.mellabex.library.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.mellabex.library.R;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.antique.Notifications;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.PushNotificationData;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MessageBoard;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

@Deprecated
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		UbiAnalytics.getInstance();
		Logger.LOG("UbiC", "notifications "+ intent.toString());
		
		// REGISTRATION intents carry a "registration_id", "error" or "unregistered" extra; RECEIVE
		// intents carry the message text under the "payload" extra.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			
			String data = intent.getExtras().getString("payload");
			// Parsing does not throw: a malformed payload still yields an object, filled only with
			// the sections read before the failure.
			PushNotificationData notif = extractNotificationFromPayload(data);

			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			
			// Screen off: post a notification the user can tap later. Screen on: open the
			// Notifications activity at once and let it play the sound.
			if (pm.isScreenOn()==false) {							
			
				String ns = Context.NOTIFICATION_SERVICE;
				final NotificationManager notificationManager =(NotificationManager)context.getSystemService(ns);			
				// The user-visible name of the notification			
				CharSequence tickerText = PlaceHolderString.getString(context.getResources(), R.string.notif_title_format);
				CharSequence contentTitle = ApplicationConfiguration.getInstance().getPublisher().getCompanyName();
				CharSequence contentText = notif.getMessage();
				// Large icon is a 36x36 scaled copy of the launcher icon.
				Bitmap largeIcon = getResizedNotificationIcon(context);
				
				int smallIcon = R.drawable.ic_launcher;
				// Android reads the pattern as alternating off/on durations starting with off:
				// wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
				long[] vibrate = new long[4];
				vibrate[0] = 0;
				vibrate[1] = 100;
				vibrate[2] = 200;
				vibrate[3] = 300;

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setLargeIcon(largeIcon)
					.setSmallIcon(smallIcon)
					.setContentTitle(contentTitle)
					.setTicker(tickerText)
					.setVibrate(vibrate)
					.setAutoCancel(true)
					.setContentText(contentText);				
				
				if (notif.getSoundName()!=null && !notif.getSoundName().equals("")) {	
					// The sound name gets a "statusbar" suffix to find the raw resource, so
					// section "Sding" plays raw/dingstatusbar.
					Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + notif.getSoundName() + "statusbar");					
					mBuilder.setSound(sound);
				}
				
				
				Intent notifIntent = new Intent(context.getApplicationContext(), Notifications.class);
				// The activity gets the unparsed payload string; play_sound is false because the
				// notification already carries its own sound.
				notifIntent.putExtra("message", data);
				notifIntent.putExtra("play_sound", false);
				
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				// Adds the manifest-declared parents of Notifications so Back from it leads into
				// the app rather than out of it.
				stackBuilder.addParentStack(Notifications.class);
				
				stackBuilder.addNextIntent(notifIntent);
				// The booking id serves as both request code and notification id, so a second push
				// for the same booking replaces the first notification and, with
				// FLAG_UPDATE_CURRENT, its extras. A payload without a B section uses
				// PushNotificationData's default id.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notif.getBookingId(),PendingIntent.FLAG_UPDATE_CURRENT );
				mBuilder.setContentIntent(resultPendingIntent);
			    notificationManager.notify(notif.getBookingId(), mBuilder.build()) ;			    
			    
				// Remove notification after a set time			    
			    if (notif.getDisplayTime() > 0) {			    	
				    final Handler h = new Handler();
				    final Runnable r = new Runnable() {				    	
				        public void run() {
				        	notificationManager.cancel(notif.getBookingId());			        	
				        }
				    };
				    // Display time is in seconds and postDelayed takes milliseconds, so section
				    // "D30" cancels the notification after 30000 ms.
				    h.postDelayed(r, notif.getDisplayTime()*1000);			    	
			    }
			} else {	
			
			
				if (notif.getMessageType() == 115) {
					// Message type 115 also clears the message board before the activity opens.
					MessageBoard.getInstance().postMessage("", 0); // Clear message boards
				}
				
				Intent i = new Intent(context, Notifications.class);
				i.putExtra("message", data);
				i.putExtra("play_sound", true);
				// NEW_TASK is required because a receiver's context is not an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			
			Logger.LOG("DEBUG", "message received with data " + data);
		}
	}	
		


	/**
	 * Extras are checked in order error, unregistered, id. Only a new id is uploaded;
	 * "unregistered" clears the stored id to an empty string.
	 */
	private void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id"); 
		Logger.LOG("UbiC/C2DMReceiver","registration is "+registration);
		
		if (intent.getStringExtra("error") != null) {
			Logger.LOG("UbiC/C2DMReceiver","registration is "+intent.getStringExtra("error"));
		} else if (intent.getStringExtra("unregistered") != null) {
			Logger.LOG("UbiC/C2DMReceiver","registration is "+intent.getStringExtra("unregistered"));
			CommonUtils.setNotificationRegistrationId("");
			// Unregistration done
		} else if (registration != null) {
			CommonUtils.setNotificationRegistrationId(registration);
			AsyncTaskExecutor.execute(new SendRegIdToServerTask(context));			
			// Send registration ID to the application server.
		}
	}
	
	// Sends the stored push registration id to the server for the logged-in customer
	private static boolean callUpdateNotificationASync(Context context) {		
		boolean success = false;
		
		// No request is made, and false is returned, unless a customer is logged in with a
		// non-empty first name.
		if (!Customer.getFirstName().equals("") && Customer.isLoggedIn()) {
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			
			// Fixed fields mark the token as a GCM token from an Android client that is not a
			// driver.
			nameValuePairs.add(new BasicNameValuePair("notificationToken", CommonUtils.getNotificationRegistrationId()));
			nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
			nameValuePairs.add(new BasicNameValuePair("notifIsDriver", "no"));
			nameValuePairs.add(new BasicNameValuePair("gcmToken", "true"));
			
			try {		
								
				MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken("https://api.ride-service.example/resources/pushNotification/updateNotificationToken/?", nameValuePairs);	
				
				// Only HTTP 200 counts as success; any other status is logged with the response
				// body.
				if (result.getStatusCode() == 200) {
					success = true;
					
				} else {						
					Logger.LOG("ERROR", "callUpdateNotification status code is " + result.getStatusCode() + " and content is " + result.getContent());
				}
				
			} catch (ClientProtocolException e) {
				new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);			
				Logger.LOG("ERROR", e.toString());

			} catch (IllegalStateException e) {
				new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);			
				Logger.LOG("ERROR", e.toString());

			} catch (IOException e) {	
				Logger.LOG("ERROR", e.toString());

			} catch (Exception e) {
				new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);			
				Logger.LOG("ERROR", e.toString());
			}		
		}
		
		return success; 
	}


	
	/**
	 * doInBackground runs the upload on a worker thread. onPostExecute runs on the main thread and
	 * stores the outcome, writing false on failure as well as true on success.
	 */
	public static class SendRegIdToServerTask extends AsyncTask<Void, Integer, Boolean> {
		private Context context;
		
		public SendRegIdToServerTask(Context context) {
			this.context = context; 
		}
		
		@Override
		protected Boolean doInBackground(Void... point) {
			return callUpdateNotificationASync(context);		
		}
	
		@Override
		protected void onPostExecute(Boolean result) {		
			if (result == true) {
				CommonUtils.setServerNotifiedOfRegistrationId(true);
				
			} else {								
				CommonUtils.setServerNotifiedOfRegistrationId(false);				
			}
		}	    
	}	
	

	
	/**
	 * Acknowledges one message; the reference is the first argument passed to execute. The result
	 * is not acted on.
	 */
	public static class SendAcknowledgementToServerTask extends AsyncTask<String, Integer, Boolean> {
		private Context context;		
		
		public SendAcknowledgementToServerTask(Context context) {
			this.context = context; 
		}
		
		@Override
		protected Boolean doInBackground(String... messageRef) {
			// Only the first argument is read, so execute must be given at least one string.
			return notifyMessageAcknowledgedASync(context, messageRef[0]);		
		}
	
		@Override
		protected void onPostExecute(Boolean result) {}	    
	}
	
	
	private static boolean notifyMessageAcknowledgedASync(Context context, String messageRef) {		
		boolean success = false;
		
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("messageId", messageRef));

		try {		
			
			// The reference goes into the URL path and the request body is empty.
			MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken("https://api.ride-service.example/resources/pushNotification/acknowledgeMessage/" + messageRef, "");
			
			if (result.getStatusCode() == 200) {
				success = true;
				
			} else {						
				Logger.LOG("ERROR", "notifyMessageAcknowledged status code is " + result.getStatusCode() + " and content is " + result.getContent());
			}
			
		} catch (ClientProtocolException e) {
			new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);			
			Logger.LOG("ERROR", e.toString());

		} catch (IllegalStateException e) {
			new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);			
			Logger.LOG("ERROR", e.toString());

		} catch (IOException e) {	
			Logger.LOG("ERROR", e.toString());

		} catch (Exception e) {
			new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);			
			Logger.LOG("ERROR", e.toString());
		}		
		
		
		return success; 
	}	
	

	/**
	 * Splits the payload on '$' and skips section 0. In each later section the first character is
	 * a key and the rest is its value. For example, "x$MHi\\nyou$I115$B42" gives message "Hi" and
	 * "you" on two lines, type 115 and booking 42. Unknown keys are ignored, and a repeated key
	 * keeps its last value. A null payload, an empty section (charAt fails) or a non-numeric
	 * number ends parsing at that point, but the partly filled object is still returned.
	 */
	public static PushNotificationData extractNotificationFromPayload(String payload) {
		PushNotificationData notification = new PushNotificationData();
		
		try {
			String[] payloadSections = payload.split("\\$");				
			String message;
			
			for (int i=1; i<payloadSections.length; i++) {	
				// M is message for displaying
				if (payloadSections[i].charAt(0) == 'M') {							
					notification.setMessage(payloadSections[i].substring(1));
					// Turns each literal two-character backslash-n sequence in the message into a
					// real line break.
					message = notification.getMessage().replace("\\n","\n");
					notification.setMessage(message);
				} 			
	
				// I is push notification type
				if (payloadSections[i].charAt(0) == 'I') {						
					notification.setMessageType(Integer.parseInt(payloadSections[i].substring(1)));
				} 	
				
				
				if (payloadSections[i].charAt(0) == 'N') {							
					notification.setNotifRef(payloadSections[i].substring(1));						
				} 	
				
				
				// acknowledgement set by server
				if (payloadSections[i].charAt(0) == 'A') {
					int ack = Integer.parseInt(payloadSections[i].substring(1));
					// Only the value 1 requires acknowledgement; any other integer sets false.
					notification.setRequiresAcknowledgement(ack == 1);
				} 	
				
				// number of seconds to display the notification
				if (payloadSections[i].charAt(0) == 'D') {
					notification.setDisplayTime(Integer.parseInt(payloadSections[i].substring(1)));
				}
							
				// name of the custom sound to play if any
				if (payloadSections[i].charAt(0) == 'S') {						
					notification.setSoundName(payloadSections[i].substring(1));						
				} 	
				
				// the number of times to play the custom sound
				if (payloadSections[i].charAt(0) == 'R') {						
					notification.setSoundRepeat(Integer.parseInt(payloadSections[i].substring(1)));						
				} 	

				// booking id related to push notification if any
				if (payloadSections[i].charAt(0) == 'B') {						
					notification.setBookingId(Integer.parseInt(payloadSections[i].substring(1)));						
				} 	
			}
			
		} catch (Exception e) {
			// error parsing the payload
			Logger.LOG("ERROR", "in extractNotificationFromPayload" + e.toString());
		}							
		
		return notification;
	}	
	
	
    private Bitmap getResizedNotificationIcon(Context context) {
		Drawable dr = context.getResources().getDrawable(R.drawable.ic_launcher);							
		// The cast requires the launcher icon to be a BitmapDrawable; any other drawable type
		// throws ClassCastException.
		Bitmap largeIcon = Bitmap.createScaledBitmap(((BitmapDrawable)dr).getBitmap(), 36, 36, true);
		return largeIcon;
    }
}
