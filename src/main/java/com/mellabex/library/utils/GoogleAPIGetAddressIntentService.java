package com.mellabex.library.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.AddressTaskResult;
import com.mellabex.library.model.PlaceData;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IntentService handles requests one at a time on a worker thread and replies through the
 * caller's ResultReceiver with code 0.
 */
public class GoogleAPIGetAddressIntentService extends IntentService {
	
	private HttpGet connection = null;
	
	public GoogleAPIGetAddressIntentService() {
		super("GoogleAPIGetAddressIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Missing extras default to 0. A 0,0 position or a missing receiver means no reply is sent
		// at all.
		double latitude = intent.getDoubleExtra("lat", 0);
		double longitude = intent.getDoubleExtra("long", 0);
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		
		// The timestamp is passed back unchanged in the reply bundle.
		long timestamp = intent.getLongExtra("timestamp", 0);
		
		if(receiver != null) {
			if(latitude != 0 || longitude != 0) {
				// Now there is no latitude and longitude if we are just requesting map
				AddressTaskResult returnedAddressResult = getAddressFromGoogle(latitude, longitude);
				
					Bundle bundle = new Bundle();
					bundle.putParcelable("google_api_place_data", returnedAddressResult.place);
					bundle.putBoolean("google_api_has_error", returnedAddressResult.getHasError());
					bundle.putBoolean("google_api_no_address", returnedAddressResult.getNoAddressAtCoordinate());
					bundle.putLong("timestamp", timestamp);
					
					receiver.send(0, bundle);
				
				
			}
		}
	}

	/**
	 * Reverse Geocoding using Google API<br>
	 * A Place with only <b>Street, PostCode, City, Country</b> is returned. Latitude and Longitude is also included.<br>
	 * When a good response has no street address at the coordinates, the result has no place and no error.<br>
	 * When something goes wrong, the result has no place and the error flag set.
	 * @param lat Latitude of requested Google API Lookup position
	 * @param lng longitude of requested Google API Lookup position
	 * @return result holding the place data filled with at least the street 
	 */
	private AddressTaskResult getAddressFromGoogle(final double lat, final double lng) {
		try {
			// The answer language comes from R.string.language_code.
			String placeLookUpString = "http://maps.googleapis.com/maps/api/geocode/json?"+
					"latlng=" + lat + "," + lng + "&sensor=true&oe=utf8" +
					"&language="+MellabexLib.app.getString(R.string.language_code);

			connection = HTTPUtils.setupHTTPGetRequest(placeLookUpString);

			MyHttpResponse response = HTTPUtils
					.doHTTPGetConnection(connection);
			// A non-200 status or an empty body falls through to the error result at the end.
			if (response.getStatusCode() == 200 && response.getContent() != null
					&& !response.getContent().equals("")) {
				List<PlaceData> listPlaces = PlaceData.processGoogleAPIResults(new JSONObject(
						response.getContent()), true);

				if (listPlaces.size() == 0) {
					return new AddressTaskResult(null, false);
				} else {
					// The last entry of the processed list is used.
					PlaceData placeD = listPlaces.get(listPlaces.size() - 1);
					// A result without a street counts as "no address": no place and no error.
					if (placeD.getStreet() == null || placeD.getStreet().equals(""))
						return new AddressTaskResult(null, false);
					else {
						
						// The requested coordinates replace whatever position the lookup returned.
						placeD.setLatitude(lat);
						placeD.setLongitude(lng);
						return new AddressTaskResult(placeD, false);
					}
				}
			}
		} catch (JSONException e) {
			// JSON and other exceptions reach the final error return. An IOException returns that
			// same result directly.
			Logger.LOG("UbiC/B.Map", "GoogleAPIGetAddressIntentService: " + e.toString());
		} catch (IOException e) {
			Logger.LOG("UbiC/B.Map", "GoogleAPIGetAddressIntentService: " + e.toString());
			return new AddressTaskResult(null, true);
		} catch (Exception e) {
			Logger.LOG("UbiC/B.Map", "GoogleAPIGetAddressIntentService: " + e.toString());
		}
		return new AddressTaskResult(null, true);
	}
}
