/*
 * Fans analytics calls out to a list of back ends held by one lazily created instance. The
 * constructor decides which back ends join the list, and each forwarding method loops over that
 * list in insertion order. When no back end is enabled the list is empty and every call does
 * nothing.
 */
package com.mellabex.library.analytics;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.trackers.GoogleAnalyticsTracker;
import com.mellabex.library.data.C;
import com.mellabex.library.model.Booking;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Quote;
import com.mellabex.library.utils.Logger;

import java.util.ArrayList;

public class UbiAnalytics {
	private static UbiAnalytics mUbiAnalytics = null;
	
	/**
	 * Filled only in the constructor; the forwarding methods read it but never change it.
	 */
	private ArrayList<AnalyticsTrackerInterface> mTrackers = null;	
	
	private UbiAnalytics() {
		mTrackers = new ArrayList<AnalyticsTrackerInterface>();	
		
		//	Google Analytics
		if(C.getDefaultConfigBoolean("is_google_analytics_enabled") && MellabexLib.app.getString(R.string.ga_trackingId) != null && !MellabexLib.app.getString(R.string.ga_trackingId).equalsIgnoreCase("")) {
			mTrackers.add(new GoogleAnalyticsTracker());
			Logger.LOG("Analytics", "ADDED GA");
		}			
	}
	
	/**
	 * The constructor reads MellabexLib.app, so the first call must come after that is set.
	 */
	public static UbiAnalytics getInstance() {
		if (mUbiAnalytics == null) {
			// The instance is kept in a static field, so the tracker list is built once and reused
			// by every later call.
			mUbiAnalytics = new UbiAnalytics();
		}
		
		return mUbiAnalytics;
	}	
	
	//	Global operations
	public void commit() {
		for(AnalyticsTrackerInterface tracker : mTrackers) {
			tracker.commit();
		}
	}	
	
	public void trackQuote(Quote _quote) {

	}
	
	public void trackQuoteForBooking(Quote _quote, Booking _bookingData) {

	}	
	
	public void trackUserLogin() {

	}
	
	public void trackUserRegistration() {

	}	
	
	public void trackEvent(String category, String jsonDetails) {

	}	
	
	public void trackCancellation(Booking _booking) {

	}	
	
	/**
	 * Passes all four arguments unchanged to each back end; what actually gets sent is decided by
	 * that back end.
	 */
	public void trackEvent(String category, String action, String label, String value) {
		for(AnalyticsTrackerInterface tracker : mTrackers) {
			tracker.trackEvent(category, action, label, value);
		}		
	}	
	
	public void trackScreen(String screen) {
		for(AnalyticsTrackerInterface tracker : mTrackers) {
			tracker.trackScreen(screen);
		}		
	}
	
	public void trackBooking(BookingData _bookingData) {	
		for(AnalyticsTrackerInterface tracker : mTrackers) {
			tracker.trackBooking(_bookingData);
		}		
	}	

	public void trackException(Exception e) {
		for(AnalyticsTrackerInterface tracker : mTrackers) {
			tracker.trackException(e);
		}				
	}
	
	public static void setupUncaughtExceptions() {

	}
}
