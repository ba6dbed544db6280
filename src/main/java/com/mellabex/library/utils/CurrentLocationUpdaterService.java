package com.mellabex.library.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.PlaceData;

/**
 * Keeps the address of the current location up to date. Each new fix (extras "lat" and "long") is
 * looked up by GoogleAPIGetAddressIntentService, and the address found is stored in MyLocation. A
 * fix without an address leaves the last one in place.
 */
public class CurrentLocationUpdaterService extends IntentService {

	public CurrentLocationUpdaterService() {
		super("CurrentLocationUpdaterService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent addressIntent = new Intent(this, GoogleAPIGetAddressIntentService.class);
		addressIntent.putExtra("lat", intent.getDoubleExtra("lat", 0));
		addressIntent.putExtra("long", intent.getDoubleExtra("long", 0));
		addressIntent.putExtra("timestamp", System.currentTimeMillis());
		addressIntent.putExtra("receiver", new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				PlaceData place = resultData.getParcelable("google_api_place_data");
				if (place != null) {
					MyLocation.setLocationAddress(place);
				} else {
					Logger.LOG("UbiC/CurrentLocationUpdaterService", "no address, error: " + resultData.getBoolean("google_api_has_error"));
				}
			}
		});
		startService(addressIntent);
	}
}
