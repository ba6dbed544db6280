package com.mellabex.library.data;

import android.os.Build;
import android.provider.Settings.Secure;

import com.mellabex.library.MellabexLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Constants of the library and the defaults of the configuration keys. AppConfigUtils falls back
 * to these when neither the stored configuration nor a same-named resource has the key.
 */
public class C {

	public static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json";

	/**
	 * Facebook permissions asked for at log in: the e-mail is read right after the log in, and the
	 * session is opened for publishing.
	 */
	public static final String[] FB_PERMISSIONS = { "email", "publish_actions" };

	/**
	 * The same device id CommonUtils.writeDeviceID stores: ANDROID_ID, Build.SERIAL and Build.ID
	 * joined with no separator. Read once, when C is first used; before MellabexLib is
	 * initialised there is no context to read ANDROID_ID with, and it is left out.
	 */
	public static final String DEVICE_ID = (MellabexLib.app != null
			? Secure.getString(MellabexLib.app.getContentResolver(), Secure.ANDROID_ID) : "") + Build.SERIAL + Build.ID;

	public static class Server {
		/** Sent in the ApiKey header of every backend request. */
		public static final String API_KEY = "YOUR_API_KEY";
	}

	public static class Country {
		/** Full English country names, sorted, as the reverse geocoding gives them. */
		public static final String[] COUNTRIES = getCountryNames();

		private static String[] getCountryNames() {
			ArrayList<String> names = new ArrayList<String>();
			for (String iso : Locale.getISOCountries()) {
				names.add(new Locale("", iso).getDisplayCountry(Locale.ENGLISH));
			}
			Collections.sort(names);
			return names.toArray(new String[names.size()]);
		}
	}

	private static final HashMap<String, Boolean> DEFAULT_BOOLEANS = new HashMap<String, Boolean>();
	private static final HashMap<String, String> DEFAULT_STRINGS = new HashMap<String, String>();

	static {
		// FunctionalityConfiguration keys
		DEFAULT_BOOLEANS.put("credit_card_payments", true);
		DEFAULT_BOOLEANS.put("account_topup_enabled", true);
		DEFAULT_BOOLEANS.put("share_app", true);
		DEFAULT_BOOLEANS.put("referrals", true);
		DEFAULT_BOOLEANS.put("account_payments", true);
		DEFAULT_BOOLEANS.put("help_module", false);
		DEFAULT_BOOLEANS.put("voucher_codes", true);
		DEFAULT_BOOLEANS.put("driver_tracking", true);
		DEFAULT_BOOLEANS.put("share_my_location", true);
		DEFAULT_BOOLEANS.put("favourite_companies", true);
		DEFAULT_BOOLEANS.put("call_a_company", true);
		DEFAULT_BOOLEANS.put("metered_booking", true);
		DEFAULT_BOOLEANS.put("flight_number_required_for_airport_pickup", true);
		DEFAULT_BOOLEANS.put("facebook_connect_enabled", true);
		DEFAULT_BOOLEANS.put("find_a_company_show_premium_enabled", true);
		DEFAULT_BOOLEANS.put("latest_version_check_enabled", true);
		DEFAULT_BOOLEANS.put("new_relic_enabled", false);
		DEFAULT_BOOLEANS.put("force_postcode_for_address", false);
		DEFAULT_BOOLEANS.put("new_booking_details_enabled", true);
		DEFAULT_BOOLEANS.put("advance_bookings_enabled", true);
		DEFAULT_BOOLEANS.put("metered_show_dropoff", true);
		DEFAULT_BOOLEANS.put("metered_mandatory_dropoff", false);
		DEFAULT_BOOLEANS.put("show_vehicle_info_button", true);
		DEFAULT_BOOLEANS.put("credit_card_payments_force_address", false);
		DEFAULT_BOOLEANS.put("book_for_friend", true);
		// Analytics
		DEFAULT_BOOLEANS.put("is_google_analytics_enabled", true);

		// PublisherConfiguration keys
		DEFAULT_STRINGS.put("publisher_name", "London Taxi");
		DEFAULT_STRINGS.put("publisher_about_text", "Book a licensed London taxi in a few taps.");
		DEFAULT_STRINGS.put("terms_and_conditions_url", "");
		DEFAULT_STRINGS.put("terms_and_conditions_html", "<p>Bookings are passed to licensed taxi companies, who carry out the journeys on their own terms.</p>");
		DEFAULT_STRINGS.put("support_email_address", "support@taxiapp.example");
		DEFAULT_STRINGS.put("notice_threshold_for_asap_booking_in_minutes", "15");
	}

	/**
	 * An unknown key gives false.
	 */
	public static boolean getDefaultConfigBoolean(String key) {
		Boolean value = DEFAULT_BOOLEANS.get(key);
		return value != null && value;
	}

	/**
	 * An unknown key gives "".
	 */
	public static String getDefaultConfigString(String key) {
		String value = DEFAULT_STRINGS.get(key);
		return value != null ? value : "";
	}
}
