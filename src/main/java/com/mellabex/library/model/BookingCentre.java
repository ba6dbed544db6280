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

	public void setDisplayBookingCentreInfoIfNoCoverage(boolean display) {
		mDisplayBookingCentreInfoIfNoCoverage = display;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
}
