/*
 * A mutable settings holder. The no-argument constructor leaves the fare type null, both flags
 * false and the ETA minutes 0, and a caller fills each through its setter without any validation.
 */
package com.mellabex.library.model;

/**
 * Hailing (metered) settings of a coverage area.
 */
public class HailingData {

	private String mFareType;
	private boolean mCanPlaceBookingsWithoutCoverage;
	private int mDefaultMinutesForEta;
	private boolean mRequireDestination;

	public HailingData() {
	}

	public String getFareType() {
		return mFareType;
	}

	public void setFareType(String fareType) {
		mFareType = fareType;
	}

	public boolean isCanPlaceBookingsWithoutCoverage() {
		return mCanPlaceBookingsWithoutCoverage;
	}

	public void setCanPlaceBookingsWithoutCoverage(boolean can) {
		mCanPlaceBookingsWithoutCoverage = can;
	}

	public int getDefaultMinutesForEta() {
		return mDefaultMinutesForEta;
	}

	/**
	 * Stored as given: zero or negative minutes are not rejected.
	 */
	public void setDefaultMinutesForEta(int minutes) {
		mDefaultMinutesForEta = minutes;
	}

	public boolean isRequireDestination() {
		return mRequireDestination;
	}

	public void setRequireDestination(boolean require) {
		mRequireDestination = require;
	}
}
