/*
 * Defines the contract each analytics back end follows, so one dispatcher can forward events,
 * screens, exceptions and bookings to several back ends in the same way.
 */
package com.mellabex.library.analytics;

import com.mellabex.library.model.BookingData;

public interface AnalyticsTrackerInterface {
	
	/**
	 * Shared event name strings that callers can use when building category or action values.
	 */
	public final static String EVENT_REGISTRATION = "registration";
	public final static String EVENT_LOGIN = "login";
	public final static String EVENT_CANCELLATION = "cancellation";
	public final static String EVENT_BOOKING = "booking";
	public final static String EVENT_QUOTE = "quote";
	public final static String EVENT_EXCEPTIONS = "exceptions";
	
	public void initialize();
	public void shutDown();
	
	public void commit();
	public void trackEvent(String category, String action, String label, String value);
	public void trackScreen(String screen);
	public void trackException(Exception e);
	public void trackBooking(BookingData _booking);
		
}
