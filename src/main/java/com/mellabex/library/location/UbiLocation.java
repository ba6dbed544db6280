/*
 * Turns each location fix into shared state and side effects: updateLastKnownLocation stores the
 * fix in MyLocation's static fields, sends it to the server at most once every 40 seconds while
 * MyLocation's ubiSafe until-time lies in the future, starts CurrentLocationUpdaterService with
 * the coordinates and moves the map's blue dot. Provider subclasses such as UbiLocationManager
 * call it from their listeners and may override postStartListening. The static checkIfGPSEnabled
 * offers a GPS settings dialog at most once per process.
 */
package com.mellabex.library.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CurrentLocationUpdaterService;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Handles the GPS and Network location information.
 */
public class UbiLocation {

    /** CONSTANTS **/
    /** send GPS to server every 40 seconds **/
    private static final int SHARE_SECONDS = 40;

    /** VARIABLES **/
    private static boolean GPS_ALERT_ALREADY_SHOWN = false;

    /** SYSTEM **/

    /**
     * Updates the 'my location' with the last known location response.
     * 
     * @param location
     *            actual lat, lng
     */
    protected void updateLastKnownLocation(Location location) {
        // Wall-clock milliseconds, used for both the window check and the throttle.
        Date today = new Date();
        long now = today.getTime();

        // The fix is stored before the share task is queued, because that task reads these
        // MyLocation fields on its background thread.
        MyLocation.setLocationLat(location.getLatitude());
        MyLocation.setLocationLong(location.getLongitude());
        MyLocation.setLocationAccuracy(location.getAccuracy());
        // The share task below sends this fix and uses this time to compute how old the location is.
        MyLocation.setLocationUpdated(Calendar.getInstance().getTimeInMillis());

        // share location to ubiSafe if still active
        if (now < MyLocation.getUbiSafeUntil()) {
            // Shares when 40 s have passed since the last share or nothing was shared yet.
            // Example: last share at 100000 ms, a fix at 130000 skips (140000 < 130000 is false),
            // a fix at 141000 shares.
            if ((MyLocation.getUbiSafeLastShared() + (SHARE_SECONDS * 1000) < now)
                    || (MyLocation.getUbiSafeLastShared() == 0)) {

                // share this position to server
                AsyncTaskExecutor.execute(new shareLocationTask());
                // The time is recorded when the task is queued, not when the request ends, so a
                // failed send still holds off the next one for 40 seconds.
                MyLocation.setUbiSafeLastShared(System.currentTimeMillis());
            }
        }
        // stop ubiSafe
        else {
            // Runs on every fix once the window has passed; with booking 0 the share task leaves
            // out bookingId.
            MyLocation.setUbiSafeBooking(0); // stops ubiSafe
            MyLocation.setUbiSafeKey("");
        }

        // Start the current location updater service.
        Intent updateIntent = new Intent(MellabexLib.app, CurrentLocationUpdaterService.class);
        // The service gets the coordinates with every fix, whether or not the sharing window is
        // open.
        updateIntent.putExtra("lat", location.getLatitude());
        updateIntent.putExtra("long", location.getLongitude());
        MellabexLib.app.startService(updateIntent);

        // update UI.
        MellabexLib.getMyLocation().updateNewGoogleMapBlueDotWithThis(location);
    }

    // override in subclasses
    protected void postStartListening() {
    }

    /** METHODS **/

    /**
     * Shows a dialog offering to enable GPS if it is disabled and the
     * dialog was not shown before.
     */
    public static void checkIfGPSEnabled(Context context) {
        final Context ctx = context;

        LocationManager locMan = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with just network location enabled still
        // gets the dialog.
        boolean gpsEnabled = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Checks if GPS is enabled.
        if (!gpsEnabled && !GPS_ALERT_ALREADY_SHOWN) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

            // Setting Dialog Title, Message and Cancelable status
            alertDialogBuilder
                    .setTitle(ctx.getString(R.string.location_accuracy_tips_title))
                    .setMessage(ctx.getString(R.string.location_accuracy_tips_message))
                    .setCancelable(false)
                    .setPositiveButton(
                            ctx.getString(R.string.enable_gps),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // call settings dialogue
                                    Intent callGPSSettingIntent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Opens the system location settings through the context that
                                    // was passed in.
                                    ctx.startActivity(callGPSSettingIntent);
                                }
                            });

            alertDialogBuilder.setNegativeButton(ctx.getString(R.string.ignore),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // Showing Alert Message
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            // Set as soon as the dialog is shown, whichever button is pressed later, so further
            // calls do nothing for the rest of the process.
            GPS_ALERT_ALREADY_SHOWN = true;
        }
    }

    /* sends the current location to the server */
    private class shareLocationTask extends AsyncTask<Void, Integer, MyHttpResponse> {
        @Override
        protected MyHttpResponse doInBackground(Void... point) {
            MyHttpResponse mHttpResponse;

            try {
                // The endpoint includes the customer id; the body carries the latest stored fix,
                // the sharing key and the age of the fix.
                String url = "https://api.taxiservice.example/resources/customers/"
                        + Customer.getCustomerId() + "/myLocation";
                JSONObject json = new JSONObject();

                json.put("customerLocationLatitude", MyLocation.getLocationLat());
                json.put("customerLocationLongitude", MyLocation.getLocationLong());
                json.put("customerLocationPrecision", MyLocation.getLocationAccuracy());
                json.put("randomKey", MyLocation.getUbiSafeKey());
                // Age of the fix when sent: a fix stored at 50000 ms and sent at 50300 ms gives
                // 300.
                json.put("customerLocationAgeInMillis",
                        new Date().getTime() - MyLocation.getLocationUpdated());

                // bookingId is sent only while a booking is set; the expired-window branch resets
                // it to 0.
                if (MyLocation.getUbiSafeBooking() != 0) {
                    json.put("bookingId", MyLocation.getUbiSafeBooking());
                }

                mHttpResponse = HTTPUtils.doHTTPPostRequestWithToken(url, json.toString());

                Logger.LOG("UbiC/MyLocation", "share location: " + mHttpResponse.getStatusCode());
            } catch (IOException e) {
                Logger.LOG("UbiC/MyLocation", "shareLocationTask: " + e.toString());
                // Network errors become a synthetic 404 response with an empty body, while any
                // other exception, such as a JSON error, yields null.
                mHttpResponse = new MyHttpResponse(404, "");
            } catch (Exception e) {
                Logger.LOG("UbiC/MyLocation", "shareLocationTask: " + e.toString());
                mHttpResponse = null;
            }
            return mHttpResponse;
        }
    }
}
