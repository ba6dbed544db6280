/*
 * Registers the device with GCM and reports the resulting token to the backend.
 * registerForPushNotificationsNew only registers for a logged-in customer with a non-empty first
 * name, and only when no usable stored id exists. reQuestTokenAgain registers whenever Play
 * services is available. Both save the id with the current app version through
 * storeRegistrationId, then call sendRegistrationIdToBackend and record its result through
 * CommonUtils.setServerNotifiedOfRegistrationId. gcm.register blocks on the network, so callers
 * must not run these on the main thread.
 */
package com.mellabex.library.push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class UbiGCMClient {

    static final String TAG = "UbiGCMClient";

    /**
     * This is read once when the class loads, so MellabexLib.app must already be set by then.
     */
    private static String SENDER_ID = MellabexLib.app.getString(R.string.gcm_notifications_sender_id);

    /**
     * Does nothing for a customer who is logged out or has an empty first name.
     */
    public static void registerForPushNotificationsNew(Context context) {
        if(!Customer.getFirstName().equals("") && Customer.isLoggedIn()) {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String regid = getRegistrationId(context);

                // An empty id means nothing is stored, or the stored id belongs to an older app
                // version.
                if (regid.equals("")) {
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        // On IOException here, nothing is stored and the backend flag is left
                        // unchanged.
                        regid = gcm.register(SENDER_ID);

                        // Persist the regID - no need to register again.
                        storeRegistrationId(context, regid);

                        // Send to backend
                        boolean status = sendRegistrationIdToBackend(context);
                        // Records whether the backend accepted the token.
                        if(status) {
                            CommonUtils.setServerNotifiedOfRegistrationId(true);
                        } else {
                            CommonUtils.setServerNotifiedOfRegistrationId(false);
                        }
                    } catch (IOException ex) {
                        Logger.LOG_E(TAG, ex);
                    }
                }
            } else {
                Logger.LOG(TAG, "No Play services Found!!!");
            }
        }
    }

    /**
     * Forces a fresh token even when a valid one is stored. The login check is not applied here,
     * but sendRegistrationIdToBackend applies it and returns false, so a logged-out customer ends
     * with the flag false.
     */
    public static void reQuestTokenAgain(Context context) {
        getRegistrationId(context);

        try {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String regid = gcm.register(SENDER_ID);

                // Persist the regID - no need to register again.
                storeRegistrationId(context, regid);

                // Send to backend
                boolean status = sendRegistrationIdToBackend(context);
                if(status) {
                    CommonUtils.setServerNotifiedOfRegistrationId(true);
                } else {
                    CommonUtils.setServerNotifiedOfRegistrationId(false);
                }
            }
        } catch (IOException ex) {
            Logger.LOG_E(TAG, ex);
        }
    }

    /**
     * Returns "" when no id is stored, or when it was stored under a different app version; for
     * example, stored version 12 with current version 13 gives "".
     */
    private static String getRegistrationId(Context context) {
        String registrationId = CommonUtils.getNotificationRegistrationId();
        if (registrationId.equals("")) {
            Logger.LOG(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = CommonUtils.getNotificationRegistrationAppVersion();
        int currentVersion = CommonUtils.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Logger.LOG(TAG, "App version changed. " + registeredVersion + "::" + currentVersion);
            return "";
        }
        return registrationId;
    }

    /**
     * Storing the app version beside the id is what lets getRegistrationId detect an upgrade.
     */
    private static void storeRegistrationId(Context context, String regId) {
        CommonUtils.setNotificationRegistrationId(regId);
        int appVersion = CommonUtils.getAppVersion(context);
        CommonUtils.setNotificationRegistrationAppVersion(appVersion);
    }
    
    /**
     * Sends the token read back from storage, so storeRegistrationId must run first. Returns false
     * when the customer is not logged in, the status is not 200, or any exception occurs.
     */
    private static boolean sendRegistrationIdToBackend(Context context) {
    	boolean returnValue = false;
        if(!Customer.getFirstName().equals("") && Customer.isLoggedIn()) {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("notificationToken", CommonUtils.getNotificationRegistrationId()));
            nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
            nameValuePairs.add(new BasicNameValuePair("notifIsDriver", "no"));
            nameValuePairs.add(new BasicNameValuePair("gcmToken", "true"));

            try {
                // Call API; success is an HTTP 200 response
    			MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken(
                        "https://api.taxiservice.example/resources/pushNotification/updateNotificationToken/?",
                        nameValuePairs);
    			// Only exactly 200 counts as success; other 2xx codes return false.
    			if(result.getStatusCode().intValue() == 200)
    			{
    				returnValue = true;
    			} else {
                    Logger.LOG("ERROR", "sendRegistrationIdToBackend status code is " +
                            result.getStatusCode() +
                            " and content is " +
                            result.getContent());
                }
            } catch (ClientProtocolException e) {
                // ClientProtocolException extends IOException, so its catch must precede the
                // IOException one. Only plain IOException is logged without filing a SystemReport.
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
		return returnValue;
    }

}
