/*
 * Gets locations from the platform LocationManager: startListeningWithLocationManager registers
 * one listener with each enabled provider, GPS and network, at zero minimum time and distance,
 * records in shared preferences whether any provider was usable, and five seconds later falls back
 * to a provider's last known location if MyLocation still holds its default coordinates. The
 * listener passes every fix to updateLastKnownLocation and, when one provider is disabled, keeps
 * listening on the other. A single instance lives in a static field; stopListening unregisters and
 * drops it, so getInstance then builds a fresh one.
 */
package com.mellabex.library.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;

/**
 * My Location
 */
public class UbiLocationManager extends UbiLocation {

    /** VARIABLES **/
    public static UbiLocationManager mLocationManager = null;
    /**
     * Created on the first start and reused after that; stopListening sets it back to null.
     */
    private LocationManager mLocMan = null;

    /**
     * Provider availability as read at start and lowered by onProviderDisabled; both the fallback
     * runnable and the disable handler read these flags.
     */
    private boolean mGpsEnabled = false;
    private boolean mNetworkEnabled = false;
    /**
     * True from a start with at least one provider until stopListening, or until both providers
     * have been disabled.
     */
    private boolean mIsListening = false;

    /** SYSTEM **/
    private LocationListener mMyLocationManagerListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location loc) {
            updateLastKnownLocation(loc);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Provider changes are handled only while the preference flag reports the location
            // manager as enabled.
            if (isLocationManagerEnabled()) {
                if (provider != null) {
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        // removeUpdates drops this listener from every provider, so the one still
                        // enabled must be requested again; for example GPS turned off with network
                        // on leaves only network updates.
                        mLocMan.removeUpdates(this);
                        mGpsEnabled = false;
                        if (!mNetworkEnabled) {
                            // No provider left, so the instance reports that it no longer listens.
                            mIsListening = false;
                        } else {
                            mLocMan.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 0, 0, this);
                        }
                    } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        mLocMan.removeUpdates(this);
                        mNetworkEnabled = false;
                        if (!mGpsEnabled) {
                            mIsListening = false;
                        } else {
                            mLocMan.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER, 0, 0, this);
                        }
                    }
                }
            }
        }

        // Re-enabling a provider does not resume updates; that needs another call to
        // startListeningWithLocationManager.
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public static UbiLocationManager getInstance() {
        if (mLocationManager == null) {
            mLocationManager = new UbiLocationManager();

        }
        return mLocationManager;
    }

    /**
     * Returns true when at least one provider is enabled and updates were requested, false when
     * neither is.
     */
    public boolean startListeningWithLocationManager(Context context) {
        boolean hasLocationListeners = false;

        // Create LocationManger if it's null
        if (mLocMan == null) {
            mLocMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        }

        // A SecurityException leaves the flag at its previous value, which is false on a new
        // instance.
        try {
            mGpsEnabled = mLocMan
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ex) {
            Logger.LOG("UbiC/MyLocation", "GPS provider not enabled");
        }

        try {
            mNetworkEnabled = mLocMan
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex) {
            Logger.LOG("UbiC/MyLocation", "Network provider not enabled");
        }

        // Checks if GPS and Network are enabled.
        if (!mGpsEnabled && !mNetworkEnabled) {
            // no network provider is enabled
            hasLocationListeners = false;
            // Stores false so isLocationManagerEnabled reports the location manager as unusable;
            // the listening flag is not touched here.
            setLocationManagerEnabled(false);
        } else {
            hasLocationListeners = true;
            mIsListening = true;
            setLocationManagerEnabled(true);

            // requesting GPS location information
            if (mGpsEnabled) {
                // Zero time and zero distance ask for every update the provider produces.
                mLocMan.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, mMyLocationManagerListener);
            }

            // requesting Network location information
            if (mNetworkEnabled) {
                mLocMan.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, mMyLocationManagerListener);
            }

            // if 5 seconds goes by and there is no location update... then use
            // last known location -> FAIL SAFE
            Handler h = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    // Acts only if stopListening has not cleared mLocMan and the stored
                    // coordinates still equal the defaults, meaning no fix has arrived in those 5
                    // seconds.
                    if (mLocMan != null && CommonUtils.isEqual(MyLocation.getLocationLat(),
                            MyLocation.getDefaultLocationLatitude()) &&
                            CommonUtils.isEqual(MyLocation.getLocationLong(),
                                    MyLocation.getDefaultLocationLongitude())) {

                        Location loc = null;

                        // GPS is tried first; the network fix is used only when GPS is disabled or
                        // has no last known location.
                        if (mGpsEnabled) {
                            loc = mLocMan
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                        if (mNetworkEnabled && loc == null) {
                            loc = mLocMan
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                        // Nothing is stored when neither provider has a last known location.
                        if (loc != null) {
                            updateLastKnownLocation(loc);
                        }
                    }
                }
            };

            // The Handler belongs to the calling thread, which must have a Looper, such as the
            // main thread; the runnable fires once after 5000 ms.
            h.postDelayed(r, 5000);

            // Override if more logic is to run after
            // starting the location listeners
            postStartListening();
        }

        return hasLocationListeners;
    }

    protected void stopListening() {
        // Cleared first, so isCurrentlyListening reports false even when the checks below skip the
        // rest.
        mIsListening = false;

        // Unregistering and dropping the singleton happen only when the preference flag is true
        // and mLocMan exists.
        if (isLocationManagerEnabled()) {
            if (mLocMan != null) {
                try {
                    mLocMan.removeUpdates(mMyLocationManagerListener);
                    mLocMan.removeUpdates(mMyLocationManagerListener);
                } catch (Exception ex) {
                    Logger.LOG("UbiC/MyLocation", "stopListening(): " + ex.toString());
                }

                mLocMan = null;
                // Clearing the static field makes the next getInstance create a new instance.
                mLocationManager = null;
            }
        }
    }

    /**
     * Returns true if GPS and Network locaction managers are currently listening to any changes
     */
    public boolean isCurrentlyListening() {
        return mIsListening;
    }

    /** HELPER METHODS **/
    /**
     * Returns the location manager enabled boolean if legacy location manager is enabled
     */
    protected boolean isLocationManagerEnabled() {
        // Defaults to true when the key has never been written.
        return MellabexLib.getSharedPrefs().getBoolean("location_manager_enabled", true);
    }

    /**
     * Sets a boolean to true/false setting location manager as enabled/disabled respectively
     */
    protected void setLocationManagerEnabled(boolean is) {
        SharedPreferences prefs = MellabexLib.getSharedPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("location_manager_enabled", is);
        // commit writes synchronously, so the flag is stored before this method returns.
        editor.commit();
    }
}
