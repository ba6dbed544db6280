/*
 * Runs start-up work on the IntentService worker thread, one start intent at a time. It waits five
 * seconds, then fetches the application configuration, customer details and push registration.
 * After that it downloads the booking list, referral data, current booking and a tracking
 * parameter. The high and low priority groups are each wrapped in their own try blocks, so a
 * failure is logged and the remaining steps of that block are skipped, while later blocks still
 * run.
 */
package com.mellabex.library.services;

import android.app.IntentService;
import android.content.Intent;

import com.mellabex.library.appconfig.ApplicationConfigurationUpdateCommand;
import com.mellabex.library.booking.BookingUtils;
import com.mellabex.library.data.C;
import com.mellabex.library.data.Cache;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.push.UbiGCMClient;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.MellabexServerCommunications;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializationIntentService extends IntentService{
	/**
	 * Delay in milliseconds before any work starts.
	 */
	private static final int TIME_MS_TO_WAIT_BEFORE_START = 5000;
	
	public InitializationIntentService() {
		super("InitializationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.LOG("InitializationIntentService", "Waiting...");
		try {
			Thread.sleep(TIME_MS_TO_WAIT_BEFORE_START);
		} catch (InterruptedException e) {}
		Logger.LOG("InitializationIntentService", "Starting...");
		
		// Configuration is fetched first because the low priority steps read it, for example the
		// referral-enabled flag.
		executeHighPriorityTasks();
		executeLowPriorityTasks();
		
		Logger.LOG("InitializationIntentService", "DONE");
	}
	
	private void executeHighPriorityTasks() {
		try {
			downloadApplicationConfigurations();
		} catch(Exception e) { Logger.LOG_E("InitializationIntentService/executeHighPriorityTasks", e); }
		try {
			Customer.downloadCustomerDetailsFromServer();
			// This shares a try block with the customer download, so if that download throws, push
			// registration is skipped.
			UbiGCMClient.registerForPushNotificationsNew(this);
		} catch(Exception e) { Logger.LOG_E("InitializationIntentService/executeHighPriorityTasks", e); }
	}
	
	private void executeLowPriorityTasks() {
		try {
			if(Customer.isLoggedIn()) {
				MellabexServerCommunications.downloadAndSaveBookingList();
				// Parses the booking list JSON that the download just stored through CommonUtils,
				// then caches the parsed list.
				ArrayList<BookingData> bookingData = BookingUtils.parseBookingListResponse(this, CommonUtils.getBookingListJSON());
				
				Cache.saveBookingListData(bookingData);
			}
			
			MellabexServerCommunications.checkReferralReward();
			// Cleared first so the message stays empty when referrals are disabled or the fetch
			// does not set one.
			CommonUtils.setReferralInformationMessage("");
			
			if(ApplicationConfiguration.getInstance().getFunctionality().isReferralEnabled()) {
				MellabexServerCommunications.getReferralInformationMessage();
			}
			
			MellabexServerCommunications.checkCurrentBooking();
			
			downloadUbiParams();
		} catch(Exception e) { Logger.LOG_E("InitializationIntentService/executeLowPriorityTasks", e); }
		
		
	}
	
    private void downloadApplicationConfigurations() throws Exception{
		ApplicationConfigurationUpdateCommand.fetchDataFromServer(this);
		
		// Reached only when the fetch did not throw.
		CommonUtils.setNotFirstTime();
	}
    
    private void downloadUbiParams() throws IOException, JSONException{

    	if (Customer.getFirstName().equals("") || Customer.isLoggedIn() == false) return;

    	Date currentDate = new Date();
    	
    	// Refresh the parameter at most every five days
    	if (currentDate.getTime() - MyLocation.getUbiSafeParamLastUpdated() > 1000*60*60*24 * 5) {
	    	
			MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.ride-service.example/resources/setting/appParameter/?paramName=customer_track_minutes_before_pick_up", C.HTTP_HEADER_CONTENT_TYPE_JSON);
			
			if (result != null) {
				if (result.getStatusCode() == 200 && result.getContent() != null && !result.getContent().equals("")) {
					
					JSONObject jObj = new JSONObject(result.getContent());
		
					// The timestamp advances only after a successful response with parameterValue,
					// so a failed attempt is retried on the next run.
					if (jObj.has("parameterValue")) {
						int param = jObj.getInt("parameterValue");						
						MyLocation.setUbiSafeParam(param);	
						
						MyLocation.setUbiSafeParamLastUpdated(new Date().getTime());
					}
				}
			}
    	}
    }
}
