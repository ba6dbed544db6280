package com.mellabex.library.utils;

import android.app.Activity;
import android.content.Intent;

import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.booking.RateBooking;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.PaymentAddressData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.payment.PaymentAddress;

/**
 * Opens the screens that more than one screen opens, with the extras and request codes their
 * callers expect back.
 */
public class ActivitySwitcher {
	/** Request code of the login screen; RESULT_OK means the customer is now logged in. */
	private static final int LOGIN_REQUEST = 112;
	/** Request code of the booking details screen. */
	private static final int BOOKING_DETAILS_REQUEST = 113;
	/** Request code of the home address screen; RESULT_OK brings the address back. */
	public static final int HOME_ADDRESS_REQUEST = 114;

	public static void switchToLoginForResult(Activity from) {
		Intent intent = new Intent(from, LoginRegisterV2Activity.class);
		from.startActivityForResult(intent, LOGIN_REQUEST);
	}

	public static void switchToBookingDetailsForResult(Activity from, BookingData booking) {
		Intent intent = new Intent(from, BookingDetailsv2.class);
		intent.putExtra("com.mellabex.library.model.BookingData", booking);
		from.startActivityForResult(intent, BOOKING_DETAILS_REQUEST);
	}

	public static void switchToRateBookingWith(Activity from, BookingData booking) {
		Intent intent = new Intent(from, RateBooking.class);
		intent.putExtra("com.mellabex.library.model.BookingData", booking);
		from.startActivity(intent);
	}

	/**
	 * The address screen opened from the customer summary shows itself as the home address. A known
	 * home address is filled in, and a saved one comes back to the caller.
	 */
	public static void switchToHomeAddressScreen(Activity from, PlaceData homeAddress) {
		Intent intent = new Intent(from, PaymentAddress.class);
		intent.putExtra("from summary", true);
		if (homeAddress != null) {
			intent.putExtra("com.mellabex.library.model.PaymentAddressData", new PaymentAddressData(homeAddress.getFullAddressLine1(), "",
					homeAddress.getCity(), homeAddress.getPostcode(), homeAddress.getCountryFullName()));
		}
		from.startActivityForResult(intent, HOME_ADDRESS_REQUEST);
	}
}
