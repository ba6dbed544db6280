package com.mellabex.library.model;

import com.google.gson.Gson;

/**
 * The server's answer to a submitted booking (filled by Gson, so the field names are the JSON
 * names).
 */
public class Booking {

	private int bookingId;
	private int statusId;
	private boolean asap;

	public static Booking createFromJSON(String json) {
		return new Gson().fromJson(json, Booking.class);
	}

	public int getBookingId() {
		return bookingId;
	}

	public int getStatusId() {
		return statusId;
	}

	public boolean isAsap() {
		return asap;
	}
}
