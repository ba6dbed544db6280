/*
 * Sends events, screen views and booking transactions to Google Analytics through one tracker held
 * per instance. The tracker is created on first use by getDefaultTracker, which every sending
 * method calls, so initialize only forces that creation early. A booking becomes a transaction hit
 * followed by an item hit that share one transaction ID.
 */
package com.mellabex.library.analytics.trackers;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.AnalyticsTrackerInterface;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.utils.Logger;

import java.util.Map;

public class GoogleAnalyticsTracker implements AnalyticsTrackerInterface {

	private Tracker mTracker = null;
	
	/**
	 * Synchronized so two threads calling at once cannot both see mTracker as null and build two
	 * trackers.
	 */
	public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(MellabexLib.app);
            
            // The Google Analytics data will be uploaded automatically every X seconds (where X is determined by the setLocalDispatchPeriod() method)
            analytics.setLocalDispatchPeriod(1800);            
            // With the dispatch period of 1800 seconds set above, queued hits are uploaded about
            // every 30 minutes rather than at once.
            mTracker = analytics.newTracker(getAnalyticsID());
           
            // Automatic exception reports, advertising ID collection and activity screen tracking
            // are turned off, so screens and exceptions reach this tracker only when sent through
            // this class.
            mTracker.enableExceptionReporting(false);
            mTracker.enableAdvertisingIdCollection(false);
            mTracker.enableAutoActivityTracking(false);	
        }
        
        return mTracker;
    }
	
	public void initialize() {
		getDefaultTracker();
	}	

	public void commit() {

	}
	
	public void trackEvent(String category, String action, String label, String value) {
		Logger.LOG("ANALYTICS", "Event " + category + " - " + action + " - " + label + " - " + value);
		Tracker tracker = this.getDefaultTracker();			
        // Category, action and label go on the hit, which is queued and uploaded with the next
        // dispatch.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());	
	}
	
	public void trackScreen(String screen) {
		Logger.LOG("ANALYTICS", "SCREEN " + screen);
		Tracker tracker = this.getDefaultTracker();	
		if(tracker != null) {
			tracker.setScreenName(screen);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}		
	}
	
	public void trackException(Exception e) {

	}

	public void trackBooking(BookingData _booking) {
		if(_booking != null) {
			// Each end is joined as POI,city,postcode; for example Station, Leeds, LS1 and
			// Airport, Leeds, LS25 give the product name "Station,Leeds,LS1 - Airport,Leeds,LS25".
			// A null part appears as the text null.
			String from = _booking.getFrom().getPOI()+","+_booking.getFrom().getCity()+","+_booking.getFrom().getPostcode();
			String to = _booking.getTo().getPOI()+","+_booking.getTo().getCity()+","+_booking.getTo().getPostcode();
			String productName = from + " - " + to;
			
			Logger.LOG("ANALYTICS", "product name " + productName);  			
			Logger.LOG("ANALYTICS", "price " + _booking.getMaxPrice());
			Logger.LOG("ANALYTICS", "price " + _booking.getMinPrice());					
			Logger.LOG("ANALYTICS", "currency " + _booking.getCurrency());
			Logger.LOG("ANALYTICS", "vehicle " + _booking.getVehicleType().getName());
			
				// The transaction and the item share the booking ID as transaction ID, so GA links
				// them. Revenue and item price both use the minimum price, 0 when the booking has none.
				double minPrice = _booking.getMinPrice() != null ? _booking.getMinPrice() : 0;
				this.sendDataToTwoTrackers(new HitBuilders.TransactionBuilder()
		            .setTransactionId(_booking.getId()+"") // (String)
		            .setAffiliation("") // (String)
		            .setRevenue(minPrice)
		            .setTax(0)
		            .setShipping(0)
		            .setCurrencyCode(_booking.getCurrency()) // (String)
		            .build());
				
				this.sendDataToTwoTrackers(new HitBuilders.ItemBuilder()
		            .setTransactionId(_booking.getId()+"") // Transaction ID (String)
		            .setName(productName) // Product name (String)
		            .setSku(_booking.getId()+"") // Product SKU (String)
		            .setCategory(_booking.getVehicleType().getName()) // Product category (String)
		            .setPrice(minPrice) // Product price
		            .setQuantity(1) // Product quantity (long)
		            .setCurrencyCode(_booking.getCurrency()) // (String) 
		            .build());				
		}	
	}	
	
	public void shutDown() {

	}
	
	private void sendDataToTwoTrackers(Map<String, String> params) {
			// Both the transaction hit and the item hit go through the single default tracker.
			Tracker appTracker = this.getDefaultTracker();
			appTracker.send(params);
	}
	
	//	-------------------------------------------	PRIVATE METHODS
	private String getAnalyticsID() {
		// The tracker ID comes from the google_analytics_key string resource, so MellabexLib.app
		// must be set before the first hit.
		return MellabexLib.app.getResources().getString(R.string.google_analytics_key);
	}
}
