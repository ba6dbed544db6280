package com.mellabex.library.model;

import com.google.gson.Gson;

import java.util.Map;

/**
 * The server's answer code to a quote request (filled by Gson, so the field names are the JSON
 * names). Q301 asks to go on in a web page, whose address is the redirectUrl response
 * parameter; Q401 to Q404 send the customer to the booking centre. The prices themselves go into
 * the BookingData quoted.
 */
public class Quote {

	private String serverResponseCode;
	private Map<String, String> responseParams;
	private boolean displayBookingCentre;

	public static Quote createFromJSON(String json) {
		return new Gson().fromJson(json, Quote.class);
	}

	/** Never null: no code gives "". */
	public String getServerResponseCode() {
		return serverResponseCode != null ? serverResponseCode : "";
	}

	public String getRedirectUrlFromResponseParams() {
		return responseParams != null ? responseParams.get("redirectUrl") : null;
	}

	public boolean isDisplayBookingCentre() {
		return displayBookingCentre;
	}
}
