package com.mellabex.library.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.Logger;

/**
 * The device's location as the library knows it: the last fix, its reverse geocoded address and
 * the ubiSafe state (sharing the customer's position with the server while a booking is
 * tracked). Until the first fix it holds the default location, in central London. Creating it
 * starts the location listening.
 */
public class MyLocation {

	/** Horse Guards Rd, SW1A 2, London (UbiLocationConstants). */
	private static final double DEFAULT_LATITUDE = 51.5033;
	private static final double DEFAULT_LONGITUDE = -0.1287;

	private static double mLocationLat = DEFAULT_LATITUDE;
	private static double mLocationLong = DEFAULT_LONGITUDE;
	private static float mLocationAccuracy = UbiLocationConstants.ACCURACY_DEFAULT;
	private static long mLocationUpdated = UbiLocationConstants.UPDATED_DEFAULT;

	private static String mLocationStreetNumber = "";
	private static String mLocationStreet = UbiLocationConstants.DEFAULT_STREET;
	private static String mLocationCity = UbiLocationConstants.DEFAULT_CITY;
	private static String mLocationPostcode = UbiLocationConstants.DEFAULT_POSTCODE;
	private static String mLocationCountry = UbiLocationConstants.DEFAULT_COUNTRY;
	private static String mLocationCountryFullName = UbiLocationConstants.DEFAULT_COUNTRY_FULL;

	/** ubiSafe shares the position until this time (ms), for this booking, with this key. */
	private static long mUbiSafeUntil = 0;
	private static long mUbiSafeLastShared = 0;
	private static int mUbiSafeBooking = 0;
	private static String mUbiSafeKey = "";
	/** Minutes before the pick-up that tracking starts, as the server sets it. */
	private static int mUbiSafeParam = 0;
	private static long mUbiSafeParamLastUpdated = 0;

	/**
	 * May be called on a worker thread: the listening starts on the main thread, with Play
	 * services' fused location when they are there, else with the platform's location manager.
	 */
	public MyLocation() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(MellabexLib.app) == ConnectionResult.SUCCESS) {
						UbiLocationClient.getInstance().startListeningWithLocationClient(MellabexLib.app);
					} else {
						UbiLocationManager.getInstance().startListeningWithLocationManager(MellabexLib.app);
					}
				} catch (Exception e) {
					Logger.LOG("UbiC/MyLocation", "start listening: " + e.toString());
				}
			}
		});
	}

	/**
	 * Called on every fix. The booking map of this build draws the user's position itself from
	 * the stored coordinates, so there is no map v2 blue dot to move; the fix is logged.
	 */
	public void updateNewGoogleMapBlueDotWithThis(Location location) {
		Logger.LOG("UbiC/MyLocation", "location " + location.getLatitude() + "," + location.getLongitude()
				+ " accuracy " + location.getAccuracy());
	}

	// POSITION

	public static double getDefaultLocationLatitude() {
		return DEFAULT_LATITUDE;
	}

	public static double getDefaultLocationLongitude() {
		return DEFAULT_LONGITUDE;
	}

	public static double getLocationLat() {
		return mLocationLat;
	}

	public static void setLocationLat(double lat) {
		mLocationLat = lat;
	}

	public static double getLocationLong() {
		return mLocationLong;
	}

	public static void setLocationLong(double lng) {
		mLocationLong = lng;
	}

	public static float getLocationAccuracy() {
		return mLocationAccuracy;
	}

	public static void setLocationAccuracy(float accuracy) {
		mLocationAccuracy = accuracy;
	}

	public static long getLocationUpdated() {
		return mLocationUpdated;
	}

	public static void setLocationUpdated(long updated) {
		mLocationUpdated = updated;
	}

	// ADDRESS

	/**
	 * Takes the address of the current position, as reverse geocoded.
	 */
	public static void setLocationAddress(PlaceData place) {
		mLocationStreetNumber = place.getStreetNumber();
		mLocationStreet = place.getStreet();
		mLocationCity = place.getCity();
		mLocationPostcode = place.getPostcode();
		mLocationCountry = place.getCountry();
		mLocationCountryFullName = place.getCountryFullName();
	}

	public static String getLocationStreetNumber() {
		return mLocationStreetNumber;
	}

	public static String getLocationStreet() {
		return mLocationStreet;
	}

	public static String getLocationCity() {
		return mLocationCity;
	}

	public static String getLocationPostcode() {
		return mLocationPostcode;
	}

	/** ISO country code, as PlaceData.getCountry gives it. */
	public static String getLocationCountry() {
		return mLocationCountry;
	}

	public static String getLocationCountryFullName() {
		return mLocationCountryFullName;
	}

	/**
	 * The current address in one line, e.g. "12 Horse Guards Rd, London, SW1A 2"; empty parts are
	 * left out.
	 */
	public static String getLocationDisplay() {
		String street = ((mLocationStreetNumber != null && mLocationStreetNumber.length() > 0 ? mLocationStreetNumber + " " : "")
				+ (mLocationStreet != null ? mLocationStreet : "")).trim();
		String display = "";
		for (String part : new String[] { street, mLocationCity, mLocationPostcode }) {
			if (part != null && part.length() > 0) {
				display += (display.length() > 0 ? ", " : "") + part;
			}
		}
		return display;
	}

	// UBISAFE

	public static long getUbiSafeUntil() {
		return mUbiSafeUntil;
	}

	public static void setUbiSafeUntil(long until) {
		mUbiSafeUntil = until;
	}

	public static long getUbiSafeLastShared() {
		return mUbiSafeLastShared;
	}

	public static void setUbiSafeLastShared(long lastShared) {
		mUbiSafeLastShared = lastShared;
	}

	/** 0 when ubiSafe is off. */
	public static int getUbiSafeBooking() {
		return mUbiSafeBooking;
	}

	public static void setUbiSafeBooking(int bookingId) {
		mUbiSafeBooking = bookingId;
	}

	public static String getUbiSafeKey() {
		return mUbiSafeKey;
	}

	public static void setUbiSafeKey(String key) {
		mUbiSafeKey = key;
	}

	public static int getUbiSafeParam() {
		return mUbiSafeParam;
	}

	public static void setUbiSafeParam(int minutes) {
		mUbiSafeParam = minutes;
	}

	public static long getUbiSafeParamLastUpdated() {
		return mUbiSafeParamLastUpdated;
	}

	public static void setUbiSafeParamLastUpdated(long lastUpdated) {
		mUbiSafeParamLastUpdated = lastUpdated;
	}
}
