package com.mellabex.library.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.Logger;

/**
 * My Location based on google play services
 */
public class UbiLocationClient extends UbiLocation implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /** VARIABLEs **/
    private static UbiLocationClient mUbiLocationClient = null;
    private LocationRequest mLocationRequest = null;
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * stopListening clears this field, so the next call builds a fresh instance.
     */
    public static UbiLocationClient getInstance() {
        if (mUbiLocationClient == null) {
            mUbiLocationClient = new UbiLocationClient();
        }
        return mUbiLocationClient;
    }

    /**
     * Each call builds and connects a new client, replacing the previous one. The returned true
     * only means a connection was requested. The outcome arrives through the callbacks.
     */
    public boolean startListeningWithLocationClient(Context c) {
        mGoogleApiClient = new GoogleApiClient.Builder(c)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        mGoogleApiClient.connect();

        return true;
    }

    protected void stopListening() {
        stopLocationUpdates();
        mGoogleApiClient.disconnect();

        mUbiLocationClient = null;
    }

    /**
     * Connection failed, so try connecting again
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Retries at once with the application context, unless play services are missing,
        // outdated, disabled or invalid.
        int code = connectionResult.getErrorCode();
        if (code == ConnectionResult.SERVICE_MISSING
                || code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || code == ConnectionResult.SERVICE_DISABLED
                || code == ConnectionResult.SERVICE_INVALID) {
            return;
        }
        startListeningWithLocationClient(MellabexLib.app);
    }

    /**
     * Callback called when connected to Google Play services.
     */
    @Override
    public void onConnected(Bundle dataBundle) {

        // LocationRequest
        mLocationRequest = LocationRequest.create();

        // Use highest accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 5 seconds
        mLocationRequest.setInterval(UbiLocationConstants.UPDATE_INTERVAL);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(UbiLocationConstants.FASTEST_INTERVAL);

        // Both the update request and getLastLocation need a connected client, which holds inside
        // onConnected.
        startLocationUpdates();

        postStartListening();

        // Use the last location, or the stored one if there is none
        Location myLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

        // With no last fix, a location is built from the stored coordinates so the map and ubiSafe
        // still get a position. Its accuracy is left at 0.
        if (myLocation == null) {
            myLocation = new Location("ubiProvider");
            myLocation.setLatitude(MyLocation.getLocationLat());
            myLocation.setLongitude(MyLocation.getLocationLong());

            updateLastKnownLocation(myLocation);

        } else {
            updateLastKnownLocation(myLocation);
        }

        Logger.LOG("UbiLocationClient", "Connected to google play services");
    }

    /**
     * Stops the location updates.
     */
    public void onDisconnected() {
        stopLocationUpdates();
    }

    /**
     * Stop the updates from LocationService
     */
    private void stopLocationUpdates() {
        // mGoogleApiClient must be non-null, so startListeningWithLocationClient has to have run
        // first.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
    }

    /**
     * In response to a request to start updates, send a request to
     * Location Services
     */
    private void startLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest,
                    (com.google.android.gms.location.LocationListener) this);
        }
    }

    /**
     * Returns true if google play services actually started
     */
    public boolean isCurrentlyListening() {
        if (mGoogleApiClient != null) {
            // A client that was never created counts as not listening.
            return mGoogleApiClient.isConnected() ? true : false;
        }

        return false;
    }

    /** SYSTEM **/
    @Override
    public void onLocationChanged(Location loc) {
        updateLastKnownLocation(loc);
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }
}
