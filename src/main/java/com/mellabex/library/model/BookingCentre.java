package com.mellabex.library.model;

/**
 * The booking centre of a coverage area: who to call when the app can't book there.
 */
public class BookingCentre {

	private boolean mDisplayBookingCentreInfoIfNoCoverage;
	private String mName;
	private String mPhoneNumber;

	public BookingCentre() {
	}

	public boolean isDisplayBookingCentreInfoIfNoCoverage() {
		return mDisplayBookingCentreInfoIfNoCoverage;
	}

	public void setDisplayBookingCentreInfoIfNoCoverage(boolean display) {
		mDisplayBookingCentreInfoIfNoCoverage = display;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
}
