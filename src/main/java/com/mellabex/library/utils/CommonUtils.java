/*
 * Collects static helpers that the rest of the library calls directly: parsing and reformatting
 * ISO-style timestamps, reading and writing app state under fixed keys in the store from
 * MellabexLib.getSharedPrefs() or in DBHelper, posting a call record over HTTP, showing or hiding
 * the soft keyboard, reading version info and measuring distances. Stored values are read back
 * through getters that fall back to a fixed default until the matching setter has run. Preference
 * writes use commit(), which writes synchronously on the calling thread. Many helpers reach the
 * application through the static MellabexLib.app.
 */
package com.mellabex.library.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings.Secure;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.data.C;
import com.mellabex.library.data.DBHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public final class CommonUtils {

	/**
	 * Parses a timestamp and returns it as day/month/year. The whole-seconds pattern is tried
	 * first; if it throws, the pattern with milliseconds is tried, and a ParseException from that
	 * second attempt reaches the caller. The trailing Z is matched as a literal character, so no
	 * offset is applied to the time before the date is taken.
	 */
	public static String formatDate(String date) throws ParseException{
		SimpleDateFormat curFormater;
		SimpleDateFormat postFormater;
		Date dateObj = null;
		
		curFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", LocaleUtils.getAppLocale());
		try {
			dateObj = curFormater.parse(date);	
		} catch (Exception e) {
			curFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", LocaleUtils.getAppLocale());
			dateObj = curFormater.parse(date);	
		}
		
		postFormater = new SimpleDateFormat("dd/MM/yyyy", LocaleUtils.getAppLocale());

		String newDateStr = postFormater.format(dateObj);
		
		Logger.LOG("POST DATE", newDateStr);
		return newDateStr;
	}
	
	/**
	 * A null date gives an empty string instead of an exception; otherwise the caller's pattern is
	 * applied in the app locale.
	 */
	public static String getDateString(Date dt, String format) {
		String dateString = "";
		if (dt == null) {
			dateString = "";
		} else {
			SimpleDateFormat dateFormatUI = new SimpleDateFormat(format, LocaleUtils.getAppLocale());
			dateString = dateFormatUI.format(dt);
		}
		return dateString;
	}

	/**
	 * Return date from date string.
	 * 
	 * @param date
	 *            Date string
	 * @return the date
	 * @throws ParseException
	 */
	public static Date getDate(String date) throws ParseException {
		// Turning 'T' into a space and dropping 'Z' lets one pattern serve both whole-second and
		// millisecond inputs, because parse(String) stops once the pattern is matched and ignores
		// a trailing fraction such as '.123'.
		String finalDate = date.replace("T", " ");
		finalDate = finalDate.replace("Z", "");
		SimpleDateFormat curFormater;
		Date dateObj = null;

		curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleUtils.getAppLocale());

		dateObj = curFormater.parse(finalDate);

		return dateObj;
	}

	/**
	 * Unlike the rest of the class these are instance methods, so callers need a CommonUtils
	 * object, and the store comes from the caller rather than from MellabexLib.
	 */
	public void putStringInSharedPrefs(SharedPreferences shPref, String key,
			String value) {
		SharedPreferences.Editor editor = shPref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void putFloatInSharedPrefs(SharedPreferences shPref, String key,
			Float value) {
		Editor editor = shPref.edit();
		// Unboxing the Float here throws NullPointerException for a null value.
		editor.putFloat(key, value);
		editor.commit();
	}
	
	/**
	 * Unlike isEmpty, whitespace-only text counts as empty here: "  " returns true.
	 */
	public boolean isEmptyOrNullString(String val){
		if(val == null){
			return true;
		} else if(val.trim().equals("")){
			return true;
		} else{
			return false;
		}
	}
	
	/**
	 * Runs sendCallLogASync off the main thread with the first execute() argument as the company
	 * id; any failure, including an execute() call with no arguments, is only logged and the task
	 * yields null.
	 */
	public static class DoSendCallLogTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... name) {
			try {
				CommonUtils.sendCallLogASync(name[0]);
			} catch (Exception e) {
				Logger.LOG("ERROR", e.toString());
			}
			return null;
		}
		
	}
	
	/**
	 * Posts the device id and the called company id to the calls resource.<br>
	 * 
	 * <b>Note: Does not auto start new thread.</b>
	 * @throws Exception
	 */
	public static void sendCallLogASync(String companyId) throws Exception {

		// The HTTP POST blocks the calling thread, which is why DoSendCallLogTask wraps this call;
		// the body carries DeviceId and companyId, and the reply content is only logged, never
		// returned or checked.
		JSONObject jObj = new JSONObject();
		jObj.put("DeviceId", C.DEVICE_ID);
		jObj.put("companyId", companyId);

		String result = null;
		MyHttpResponse http = HTTPUtils.doHTTPPostRequest("http://api.taxiapp.example/resources/calls/?", jObj.toString());
		result = http.getContent();
		Logger.LOG("result from sendCallLog", result);
	}

	public static String getNotificationRegistrationId() {
		return MellabexLib.getSharedPrefs().getString("notif_reg_id", "");
	}

	public static void setNotificationRegistrationId(String id) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("notif_reg_id", id);
		editor.commit();
	}
	
	public static boolean isServerNotifiedOfRegistrationId() {
		// Defaults to false, so the registration id counts as not yet sent until
		// setServerNotifiedOfRegistrationId(true) is called.
		return MellabexLib.getSharedPrefs().getBoolean("notif_reg_id_server", false);
	}

	public static void setNotificationRegistrationAppVersion(int id) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putInt("notif_reg_app_version", id);
		editor.commit();
	}
	
	public static int getNotificationRegistrationAppVersion() {
		// With nothing stored, the default is the running app's version code, so a fresh install
		// reads as matching; if that lookup fails the default becomes -1.
		return MellabexLib.getSharedPrefs().getInt("notif_reg_app_version", getAppVersion(MellabexLib.app));
	}

	public static void setServerNotifiedOfRegistrationId(boolean id) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("notif_reg_id_server", id);
		editor.commit();
	}
	
	public static String getReferralInformationMessage() {
		return MellabexLib.getSharedPrefs().getString("referral_info_message_of_referral_fragment", "");
	}

	public static void setReferralInformationMessage(String message) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("referral_info_message_of_referral_fragment", message);
		editor.commit();
	}
	
	public static void hideKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}
	
	public static void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// SHOW_FORCED toggles the keyboard, so calling this while it is already shown hides it
		// instead.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}
	
	public static boolean isFirstTime() {
		// Defaults to true and stays true until setNotFirstTime stores false.
		boolean isFirstTime = MellabexLib.getSharedPrefs().getBoolean("is_first_time", true);
		return isFirstTime;
	}
	
	public static void setNotFirstTime() {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("is_first_time", false);
		editor.commit();
	}
	
	public static String getBookingListJSON() {
		return MellabexLib.getSharedPrefs().getString("booking_list_saved_json", "");
	}

	/**
	 * The save methods are synchronized on the class, so concurrent saves made through this class
	 * do not interleave; the getters are not synchronized.
	 */
	public static synchronized void saveBookingListJSON(String jsonString) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("booking_list_saved_json", jsonString);
		editor.commit();
	}

	public static String getPublicPlacesJSON() {
		// Unlike the booking list, public places and user-location responses are kept in DBHelper
		// rather than in shared preferences.
		return DBHelper.getInstance(MellabexLib.app).getPrefValue("search_public_places");
	}

	public static synchronized void savePublicPlacesJSON(String jsonString) {
		DBHelper.getInstance(MellabexLib.app).addPref("search_public_places", jsonString);
	}
	
	public static void writeDeviceID() {
		try {
			SharedPreferences prefs = MellabexLib.getSharedPrefs();
			Editor editor = prefs.edit();

			String androidId = Secure.getString(MellabexLib.app.getContentResolver(), Secure.ANDROID_ID);
			String serialNo = Build.SERIAL;
			String id = Build.ID;
			// The id is the plain concatenation of the ANDROID_ID setting, the hardware serial and
			// the build id; a null part is appended as the text "null". Any exception is logged
			// and then nothing is stored.
			String deviceId = androidId + serialNo + id;
			// set string to preferences for future use
			editor.putString("device_id", deviceId);
			editor.commit();
		} catch (Exception e) {
			Logger.LOG("UbiC/HomeScreen", "writeDeviceID(): " + e.toString());
		}
	}
	

	/**
	 * <p>
	 * Checks if a String is empty ("") or null.
	 * </p>
	 * 
	 * <pre>
	 * StringUtils.isEmpty(null)      = true
	 * StringUtils.isEmpty(&quot;&quot;)        = true
	 * StringUtils.isEmpty(&quot; &quot;)       = false
	 * StringUtils.isEmpty(&quot;bob&quot;)     = false
	 * StringUtils.isEmpty(&quot;  bob  &quot;) = false
	 * </pre>
	 * 
	 * @param str
	 *            the String to check, may be null
	 * @return <code>true</code> if the String is empty or null
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * <p>
	 * Checks if a String is not empty ("") and not null.
	 * </p>
	 * 
	 * <pre>
	 * StringUtils.isNotEmpty(null)      = false
	 * StringUtils.isNotEmpty(&quot;&quot;)        = false
	 * StringUtils.isNotEmpty(&quot; &quot;)       = true
	 * StringUtils.isNotEmpty(&quot;bob&quot;)     = true
	 * StringUtils.isNotEmpty(&quot;  bob  &quot;) = true
	 * </pre>
	 * 
	 * @param str
	 *            the String to check, may be null
	 * @return <code>true</code> if the String is not empty and not null
	 */
	public static boolean isNotEmpty(String str) {
		return str != null && str.length() != 0;
	}

	/**
	 * <p>
	 * Compares two numbers for equality within a small tolerance.
	 * </p>
	 * 
	 * @param thisFloatNumber
	 *            , thatFloatnumber
	 * @return <code>true</code> if both are equal
	 */

	public static boolean isEqual(double thisFloatNumber, double thatFloatNumber) {
		// The tolerance is the float literal 1e-8 widened to double, so 0.1 + 0.2 against 0.3,
		// which differ by about 5.5e-17, counts as equal.
		return (Math.abs(thisFloatNumber - thatFloatNumber) < 0.00000001f);
	}

	/**
	 * <p>
	 * Compares two numbers for inequality beyond a small tolerance.
	 * </p>
	 * 
	 * @param thisFloatNumber
	 *            , thatFloatnumber
	 * @return <code>true</code> if both are not equal
	 */

	public static boolean isNotEqual(double thisFloatNumber,
			double thatFloatNumber) {
		// The comparison is strictly greater-than, so a difference exactly equal to the tolerance
		// makes both isEqual and isNotEqual return false.
		return (Math.abs(thisFloatNumber - thatFloatNumber) > 0.00000001f);
	}

	/**
	 * Return app version number from the AndroidManifest.xml file
	 * 
	 * @return app version number
	 */
	public static String getAppVersionNumberFromManifest() {
		// An empty string is returned when the package lookup fails.
		String versionName = "";
		try {
			versionName = MellabexLib.app.getPackageManager().getPackageInfo(MellabexLib.app.getPackageName(), 0).versionName;

		} catch (NameNotFoundException e) {
			Logger.LOG_E("getAppVersionNumberFromManifest", e);
		}

		return versionName;
	}
	
	public static int getAppVersion(Context context) {
	    
		// -1 marks a failed package lookup; getNotificationRegistrationAppVersion can pass this on
		// as its default.
		int versionCode = -1;
	    try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;		    
		} catch (NameNotFoundException e) {
			Logger.LOG_E("getAppVersion", e);
		}
	    	    
		return versionCode;
	}

	public static void callAPhoneNumber(String phoneNumber) {
		try {
			// ACTION_CALL places the call directly. FLAG_ACTIVITY_NEW_TASK is required because the
			// activity is started from the application context, not from an Activity. Only
			// ActivityNotFoundException is caught; other runtime exceptions reach the caller.
			Intent callIntent = new Intent(
					Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MellabexLib.app
					.startActivity(callIntent);
		} catch (ActivityNotFoundException activityException) {
			Logger.LOG(
					"UbiC/BookingDetails",
					"callCompany(): "
							+ activityException.toString());
		}
	}
	
	public static boolean isPasswordLengthAlrightFor(
			String thisPassword) {
		// password needs to be at least the minimum length
		int passwordLength;
		try {
			passwordLength = Integer
					.parseInt("5");
		} catch (NumberFormatException e) {
			Logger.LOG("RegisterView",
					"min_number_of_password_chars incorrect format");
			passwordLength = 5;
		}
		// The minimum works out to 5: "abcd" returns false and "abcde" returns true. A null
		// password throws NullPointerException here.
		if (thisPassword.length() >= passwordLength) {
			return true;
		}

		return false;
	}
	
	/**
	 * Returns true only when Play services report SUCCESS. For a recoverable error it shows the
	 * error dialog with request code 9000, casting the context to Activity, so in that case the
	 * caller must pass an Activity. Any other error is only logged.
	 */
	public static boolean checkPlayServices(Context context) {
        int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.LOG("checkPlayServices", "This device is not supported.");
            }
            return false;
        }
        return true;
	}
	
	public static String getHomeAddressJSON() {
		return MellabexLib.getSharedPrefs().getString("home_address", "");
	}

	public static synchronized void saveHomeAddressJSON(String jsonString) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("home_address", jsonString);
		editor.commit();
	}

	public static String getApplicationConfigurationUpdatedDate(boolean shouldUrEncode) {
		// "0" is returned both when nothing is saved and when URL encoding fails. With encoding
		// on, the saved "yyyy-MM-dd HH:mm:ss" text has its space turned into '+' and each ':' into
		// '%3A'.
		String lastUpdateDate = "0";
		try {
			String savedDate = MellabexLib.getSharedPrefs().getString("app_config_updated_date", "");
			if (savedDate == null || savedDate.equals("")) {
				lastUpdateDate = "0";
			} else {
				if (shouldUrEncode) {
					lastUpdateDate = URLEncoder.encode(savedDate, "UTF-8");
				} else {
					lastUpdateDate = savedDate;
				}
			}
		} catch (UnsupportedEncodingException e) {
			//already have "0"
		}
		return lastUpdateDate;
	}

	public static void saveApplicationConfigurationUpdatedDate() {
		final SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleUtils.getAppLocale());
		// GMT keeps the stored timestamp independent of the device time zone;
		// getApplicationConfigurationUpdatedDate returns this text later.
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

		 //Date and time
		final String currentDate = dateFormatGmt.format(new Date());
		final Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("app_config_updated_date", currentDate);
		editor.commit();
	}

	public static LatLng getLastPoiRequestLocation() {
		// Missing values default to 0, so a location that was never saved reads back as latitude
		// 0, longitude 0.
		float latitude = MellabexLib.getSharedPrefs().getFloat("LAST_POI_LAT", 0f);
		float longitude = MellabexLib.getSharedPrefs().getFloat("LAST_POI_LNG", 0f);
		return new LatLng(latitude, longitude);
	}

	public static void saveLastPoiRequestLocation(LatLng location) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		// Coordinates are narrowed to float for storage. Near 51 degrees one float step is about
		// 4e-6 degrees, under half a metre, which is all the precision that is kept.
		editor.putFloat("LAST_POI_LAT", (float) location.latitude);
		editor.putFloat("LAST_POI_LNG", (float) location.longitude);
		editor.commit();
	}

	public static LatLng getLastCoverageRequestLocation() {
		float latitude = MellabexLib.getSharedPrefs().getFloat("LAST_COVERAGE_LAT", 0f);
		float longitude = MellabexLib.getSharedPrefs().getFloat("LAST_COVERAGE_LNG", 0f);
		return new LatLng(latitude, longitude);
	}

	public static void saveLastCoverageRequestLocation(LatLng location) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putFloat("LAST_COVERAGE_LAT", (float) location.latitude);
		editor.putFloat("LAST_COVERAGE_LNG", (float) location.longitude);
		editor.commit();
	}

	public static LatLng getLastDriversRequestLocation() {
		float latitude = MellabexLib.getSharedPrefs().getFloat("LAST_DRIVERS_LAT", 0f);
		float longitude = MellabexLib.getSharedPrefs().getFloat("LAST_DRIVERS_LNG", 0f);
		return new LatLng(latitude, longitude);
	}

	public static void saveLastDriversRequestLocation(LatLng location) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putFloat("LAST_DRIVERS_LAT", (float) location.latitude);
		editor.putFloat("LAST_DRIVERS_LNG", (float) location.longitude);
		editor.commit();
	}

	public static double getDistanceBetweenKM(LatLng from, LatLng to) {
		// 9000 is returned when either point is null. distanceBetween writes metres into dist[0]
		// and bearings into the later slots, which is why the array has three elements; 2500 m
		// becomes 2.5 km.
		double distance = 9000.0d;
		if (from != null && to != null) {
			float[] dist = new float[3];
			Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, dist);
			distance = dist[0] / 1000.0f;
		}
		return distance;
	}

	public static double getDistanceBetweenMeters(LatLng from, LatLng to) {
		// Same as the kilometre version but in metres; the null fallback is also 9000, here
		// meaning metres rather than kilometres.
		double distance = 9000.0d;
		if (from != null && to != null) {
			float[] dist = new float[3];
			Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, dist);
			distance = dist[0];
		}
		return distance;
	}

	public static synchronized void saveUserLocationsResponseToPref(String userLocations) {
		DBHelper.getInstance(MellabexLib.app).addPref("USER_LOCATION_RESPONSE", userLocations);
	}
	
	public static String getUserLocationsResponseToPref() {
		return DBHelper.getInstance(MellabexLib.app).getPrefValue("USER_LOCATION_RESPONSE");		
	}
	
	
}
