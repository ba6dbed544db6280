// Stand-in for Google Play services location: the fused provider, handing on to Android's
// LocationManager (GPS and network providers for high accuracy, the network provider otherwise),
// with updates on the main looper.
package com.google.android.gms.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Map<LocationListener, android.location.LocationListener> forwarders =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest last known location of the providers, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager lm = manager(client);
		Location best = null;
		for (String provider : PROVIDERS) {
			if (!lm.getAllProviders().contains(provider)) {
				continue;
			}
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		forwarders.put(listener, forwarder);
		LocationManager lm = manager(client);
		for (String provider : PROVIDERS) {
			boolean wanted = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
					|| LocationManager.NETWORK_PROVIDER.equals(provider);
			if (wanted && lm.getAllProviders().contains(provider)) {
				// Updates always arrive on the main looper here, with no minimum distance, and the
				// fastest interval is never used; the library's call without a looper delivers on
				// the calling thread's looper.
				lm.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, Looper.getMainLooper());
			}
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null) {
			manager(client).removeUpdates(forwarder);
		}
	}
}
