/*
 * Turns a server bookings JSON response into a list of BookingData, and finds a booking by id in
 * such a list. The parser accepts "booking" either as an array of objects or as a single object.
 * In the array form, one item that fails to parse empties the whole result.
 */
package com.mellabex.library.booking;

import android.content.Context;

import com.mellabex.library.model.BookingData;
import com.mellabex.library.utils.SystemReport;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingUtils {

	/**
	 * Returns the first booking whose id equals forThisBookingId. Returns null when the list is
	 * null or empty, when the id is 0, or when nothing matches.
	 */
	public static BookingData getBookingDataForThisBookingFromList(
			ArrayList<BookingData> bookingList, int forThisBookingId) {
	
		 if(bookingList == null || bookingList.size() == 0 || forThisBookingId == 0)
			 return null;
		 for (BookingData booking : bookingList) {	 
			if(booking.getId() == forThisBookingId){
				return booking;
			}				
		}
		return null;
		
	}

	public static ArrayList<BookingData> parseBookingListResponse(Context context,
			String response) {
		ArrayList<BookingData> journeyList = null;
		// A null or empty response gives null. A response with no "booking" key, or one that is
		// not valid JSON, gives an empty list.
		if (response != null && !response.equals("")){
			journeyList = new ArrayList<BookingData>();
			try {
				JSONObject jObj = new JSONObject(response);
				if(jObj.has("booking")){
					boolean hasException = false;
					JSONObject json_data;
					try {
						// getJSONArray throws when "booking" is a single object, which sends
						// control to the catch below that parses it as one booking.
						JSONArray jArray = jObj.getJSONArray("booking");
						for (int i = 0; i < jArray.length(); i++) {
							json_data = jArray.getJSONObject(i);
							BookingData booking = new BookingData();
							try {
								booking.fromJson(json_data);
							} catch (ParseException ex) {
								hasException = true;
								if (!hasException) {
									new SystemReport(context, ex,
											"BookingUtils/parseBookingListResponse", SystemReport.SEVERE);
								}
							} catch (JSONException ex) {
								hasException = true;
								if (!hasException) {
									new SystemReport(context, ex,
											"BookingUtils/parseBookingListResponse", SystemReport.SEVERE);
								}
							}							 
	
							// hasException is never reset inside the loop, so after the first
							// failure no later booking is added either.
							if(!hasException){
								journeyList.add(booking);
							}
						}
						// One bad item also clears the bookings parsed before it. For example,
						// items 1 and 2 parse, item 3 fails, and the result is an empty list.
						if(hasException){
							journeyList.clear();
						}
					} catch (Exception e) {
						// If "booking" is neither an array nor an object, this throws
						// JSONException, the outer handler catches it, and the list built so far
						// is returned.
						json_data = jObj.getJSONObject("booking");
						hasException = false;
						BookingData booking = new BookingData();
						try {
							booking.fromJson(json_data);
						} catch (ParseException ex) {
							if (!hasException) {
								new SystemReport(context, ex,
										"BookingUtils/parseBookingListResponse", SystemReport.SEVERE);
							}
							hasException = true;
						} catch (JSONException ex) {
							if (!hasException) {
								new SystemReport(context, ex,
										"BookingUtils/parseBookingListResponse", SystemReport.SEVERE);
							}
							hasException = true;
						}
						if(!hasException){
							journeyList.add(booking);
						}
						
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return journeyList;
	}

}
