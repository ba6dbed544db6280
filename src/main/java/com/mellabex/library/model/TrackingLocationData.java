package com.mellabex.library.model;

import android.location.Location;

/**
 * A point followed while a driver is tracked: the pick-up (type 0), the drop-off (type 1) or the
 * driver (type 2), with how old the position is and, for the driver, the distance and time to
 * the pick-up.
 */
public class TrackingLocationData {

	/** When the last driver position request started, for all screens. */
	private static long mDriverLocationLastRequest = 0;

	private double mLat;
	private double mLon;
	private int mType;
	private long mAgeInMillis;
	private float mBirdFlyDistance;
	/** Road distance in metres from the distance matrix; 0 while unknown. */
	private int mGoogleDistance = 0;
	/** Minutes to the pick-up; negative while unknown. */
	private int mEstimatedTime = -1;

	public TrackingLocationData(double lat, double lon, int type, long ageInMillis) {
		mLat = lat;
		mLon = lon;
		mType = type;
		mAgeInMillis = ageInMillis;
	}

	public double getLat() {
		return mLat;
	}

	public double getLon() {
		return mLon;
	}

	public long getAgeInMillis() {
		return mAgeInMillis;
	}

	/** Straight-line distance in metres to the point given to calculateBirdFlyDistance. */
	public float getBirdFlyDistance() {
		return mBirdFlyDistance;
	}

	public void calculateBirdFlyDistance(TrackingLocationData to) {
		float[] results = new float[1];
		Location.distanceBetween(mLat, mLon, to.getLat(), to.getLon(), results);
		mBirdFlyDistance = results[0];
	}

	public int getGoogleDistance() {
		return mGoogleDistance;
	}

	public void setGoogleDistance(int meters) {
		mGoogleDistance = meters;
	}

	public int getEstimatedTime() {
		return mEstimatedTime;
	}

	public void setEstimatedTime(int minutes) {
		mEstimatedTime = minutes;
	}

	public static long getDriverLocationLastRequest() {
		return mDriverLocationLastRequest;
	}

	public static void setDriverLocationLastRequest(long time) {
		mDriverLocationLastRequest = time;
	}
}
