package com.mellabex.library.data;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory copies of what the library downloaded: the customer's bookings, the public places
 * near them and their own locations. The places are read back from the stored answers when the
 * memory is empty, e.g. after a restart.
 */
public class Cache {

	private static ArrayList<BookingData> mBookingList = null;
	private static List<PlaceCategoryData> mPublicPlaces = null;
	private static List<PlaceCategoryData> mUserLocationPlaces = null;

	/**
	 * Keeps a copy, so later changes to the caller's list don't reach the cache. Null empties it.
	 */
	public static synchronized void saveBookingListData(ArrayList<BookingData> bookings) {
		mBookingList = bookings != null ? new ArrayList<BookingData>(bookings) : null;
	}

	/**
	 * A copy of the cached bookings, or null when nothing is cached.
	 */
	public static synchronized ArrayList<BookingData> getBookingListCache() {
		return mBookingList != null ? new ArrayList<BookingData>(mBookingList) : null;
	}

	public static synchronized void savePublicPlaces(List<PlaceCategoryData> places) {
		mPublicPlaces = places;
	}

	/**
	 * Never null: empty when there are no places.
	 */
	public static synchronized List<PlaceCategoryData> getPublicPlaces() {
		if (mPublicPlaces == null) {
			mPublicPlaces = readStored(CommonUtils.getPublicPlacesJSON(), false);
		}
		return mPublicPlaces;
	}

	public static synchronized void saveUserLocationPlaces(List<PlaceCategoryData> places) {
		mUserLocationPlaces = places;
	}

	/**
	 * Never null: empty when there are no locations.
	 */
	public static synchronized List<PlaceCategoryData> getUserLocationPlaces() {
		if (mUserLocationPlaces == null) {
			mUserLocationPlaces = readStored(CommonUtils.getUserLocationsResponseToPref(), true);
		}
		return mUserLocationPlaces;
	}

	private static List<PlaceCategoryData> readStored(String json, boolean isUserLocations) {
		List<PlaceCategoryData> places = new ArrayList<PlaceCategoryData>();
		if (json != null && !json.equals("")) {
			try {
				places = PlaceCategoryData.processMellaBexLocationsResult(places, MellabexLib.app, new JSONObject(json), isUserLocations);
			} catch (JSONException e) {
				Logger.LOG("UbiC/Cache", "stored places: " + e.toString());
			}
		}
		return places;
	}
}
