package com.mellabex.library.services;

import android.app.IntentService;
import android.content.Intent;

import com.mellabex.library.booking.BookingUtils;
import com.mellabex.library.data.Cache;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MellabexServerCommunications;

/**
 * Downloads the logged-in customer's booking list in the background, saves it and refreshes the
 * cached bookings, so the bookings list opens with the latest state.
 */
public class BookingListDownloaderService extends IntentService {

	public BookingListDownloaderService() {
		super("BookingListDownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (Customer.isLoggedIn()) {
				MellabexServerCommunications.downloadAndSaveBookingList();
				Cache.saveBookingListData(BookingUtils.parseBookingListResponse(this, CommonUtils.getBookingListJSON()));
			}
		} catch (Exception e) {
			Logger.LOG_E("BookingListDownloaderService/onHandleIntent", e);
		}
	}
}
