/*
 * Wraps the app's calls to one backend REST API as static methods. Each method builds a URL or
 * JSON body, sends it through HTTPUtils, checks the status code, and then either returns a result
 * or writes it into shared stores: Customer, CommonUtils preferences, Cache, BookingData's current
 * journey and MellabexLib.mPrefs. Most methods are gated on Customer's signed-in state and do
 * nothing, or return false, null or an empty value, when no user is signed in. Most failures are
 * caught inside the method and become log lines, SystemReport entries and a default return, while
 * getjourneyListASync declares IOException for its caller.
 */
package com.mellabex.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.BookingUtils;
import com.mellabex.library.data.C;
import com.mellabex.library.data.Cache;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MellabexServerCommunications {

	/**
	 * Sends the place to the locations resource and returns true only for a 200 or 201 status. A
	 * place with location id 0 is posted in full as a new record. A place with a location id has
	 * its body replaced by just the isFavourite flag, posted to that record's URL. p_addToServer
	 * picks the flag: true sends "1", false sends "0". Returns false without any request when the
	 * user name is empty or the customer is not logged in.
	 */
	public static boolean saveFavouitePlace(PlaceData p_bookingAddress, boolean p_addToServer) {
		boolean returnValue = false;
		if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
			JSONObject jObj = new JSONObject();
			
			// The pattern gives local time with milliseconds and a numeric offset such as +0100,
			// and the one string fills both created and updated.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", LocaleUtils.getAppLocale());
			String date = formatter.format(new Date());

			try {
				jObj.put("poi", p_bookingAddress.getPOI());
				jObj.put("addressDetails", p_bookingAddress.getBuildingDetails());

				// An empty or null street number or street is sent as the literal "NA" rather than
				// left out.
				if (p_bookingAddress.getStreetNumber() != null && !p_bookingAddress.getStreetNumber().equals(""))
					jObj.put("streetNumber", p_bookingAddress.getStreetNumber());
				else
					jObj.put("streetNumber", "NA");

				if (p_bookingAddress.getStreet() != null && !p_bookingAddress.getStreet().equals(""))
					jObj.put("street", p_bookingAddress.getStreet());
				else
					jObj.put("street", "NA");

				jObj.put("postcode", p_bookingAddress.getPostcode());
				jObj.put("city", p_bookingAddress.getCity());
				jObj.put("region", p_bookingAddress.getCity());
				jObj.put("state", p_bookingAddress.getCity());
				jObj.put("country", p_bookingAddress.getCountry());

				jObj.put("shortcut", "");
				jObj.put("category", "");
				jObj.put("latitude", "" + p_bookingAddress.getLatitude());
				jObj.put("longitude", "" + p_bookingAddress.getLongitude());
				jObj.put("isHome", "0");
				jObj.put("isRecent", "");
				jObj.put("predefined", "");
				jObj.put("created", date);
				jObj.put("updated", date);

				String serverLink = "https://api.ridebackend.example/resources/locations";
				Logger.LOG("saveFavouitePlace", "URL = " + serverLink);
				Logger.LOG("saveFavouitePlace", "REQUEST JSON = " + jObj.toString());

				// The log lines above show the full address body, but for an existing record only
				// the flag built below is transmitted.
				if (p_bookingAddress.getLocationId() != 0) {
					serverLink += "/" + p_bookingAddress.getLocationId();
					jObj = new JSONObject();
				}

				if (p_addToServer)
					jObj.put("isFavourite", "1");
				else
					jObj.put("isFavourite", "0");

				MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithToken(serverLink, jObj.toString());
				Logger.LOG("saveFavouitePlace", "RESPONSE " + response.getStatusCode() + " Content:" + response.getContent());
				// Any other status leaves the result false. Exceptions from building the JSON or
				// from the request are logged, and they also return false.
				if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
					returnValue = true;
				}

			} catch (JSONException e) {
				Logger.LOG_E("saveFavouitePlace", e);
			} catch (Exception e) {
				Logger.LOG_E("saveFavouitePlace", e);
			}
		}
		return returnValue;
	}
	
	/**
	 * Always posts a new location record with isHome "1" and isFavourite empty, and never targets
	 * an existing location id as saveFavouitePlace does. Returns true only for a 200 or 201
	 * status, and false without a request when the user is not signed in.
	 */
	public static boolean saveHomeAddress(PlaceData p_bookingAddress) {
		boolean returnValue = false;
		if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
			JSONObject jObj = new JSONObject();
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", LocaleUtils.getAppLocale());
			String date = formatter.format(new Date());

			try {
				jObj.put("poi", p_bookingAddress.getPOI());
				jObj.put("addressDetails", p_bookingAddress.getBuildingDetails());

				if (p_bookingAddress.getStreetNumber() != null && !p_bookingAddress.getStreetNumber().equals(""))
					jObj.put("streetNumber", p_bookingAddress.getStreetNumber());
				else
					jObj.put("streetNumber", "NA");

				if (p_bookingAddress.getStreet() != null && !p_bookingAddress.getStreet().equals(""))
					jObj.put("street", p_bookingAddress.getStreet());
				else
					jObj.put("street", "NA");

				jObj.put("postcode", p_bookingAddress.getPostcode());
				jObj.put("city", p_bookingAddress.getCity());
				jObj.put("region", p_bookingAddress.getCity());
				jObj.put("state", p_bookingAddress.getCity());
				jObj.put("country", p_bookingAddress.getCountry());

				jObj.put("shortcut", "");
				jObj.put("category", "");
				jObj.put("latitude", "" + p_bookingAddress.getLatitude());
				jObj.put("longitude", "" + p_bookingAddress.getLongitude());
				jObj.put("isHome", "1");
				jObj.put("isFavourite", "");
				jObj.put("isRecent", "");
				jObj.put("predefined", "");
				jObj.put("created", date);
				jObj.put("updated", date);

				String serverLink = "https://api.ridebackend.example/resources/locations";
				Logger.LOG("saveHomeAddress", "URL = " + serverLink);
				Logger.LOG("saveHomeAddress", "REQUEST JSON = " + jObj.toString());

				MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithToken(serverLink, jObj.toString());
				Logger.LOG("saveHomeAddress", "RESPONSE " + response.getStatusCode() + " Content:" + response.getContent());
				if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
					returnValue = true;
				}

			} catch (JSONException e) {
				Logger.LOG_E("saveHomeAddress", e);
			} catch (Exception e) {
				Logger.LOG_E("saveHomeAddress", e);
			}
		}
		return returnValue;
	}

	/**
	 * Queries the devices resource for this device id's push notification token. The result starts
	 * true and is cleared by a status other than 204, or by an empty first name or a logged-out
	 * customer. An exception leaves it true, because the catch blocks only log and report.
	 */
	public static boolean notificationTokenOnServer() {
		boolean returnValue = true;
		if (!Customer.getFirstName().equals("") && Customer.isLoggedIn()) {
			try {

				MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.ridebackend.example/resources/devices/byUdid/"
						+ HTTPUtils.getDeviceId() + "/" + "getPushNotificationToken", null);
				Logger.LOG("UbiC/MellabexServerCommunications", "notificationTokenOnServer(): status code " + result.getStatusCode());
				if (result.getStatusCode() != 204) {
					returnValue = false;
				}

			} catch (ClientProtocolException e) {
				new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.WARNING);
				Logger.LOG("UbiC/MellabexServerCommunications", "notificationTokenOnServer(): " + e.toString());
			} catch (IOException e) {
				Logger.LOG("UbiC/MellabexServerCommunications", "notificationTokenOnServer(): " + e.toString());
			} catch (Exception e) {
				new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.WARNING);
				Logger.LOG("UbiC/MellabexServerCommunications", "notificationTokenOnServer(): " + e.toString());
			}
		} else {
			returnValue = false;
		}

		return returnValue;
	}
	
	/**
	 * Fetches the customer's bookings, keeps those with status id 2 that belong to the logged-in
	 * customer, and sorts them newest date first. It stores the first one with
	 * BookingData.saveCurrentJourney and returns it. The not-signed-in path, a non-200 status, an
	 * empty body, no match and an exception all store null as the current journey and return null.
	 */
	public static BookingData checkCurrentBooking() {
		List<BookingData> bookingsList = new ArrayList<BookingData>();
		try {
			if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {

				MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.ridebackend.example/resources/bookings/",
						C.HTTP_HEADER_CONTENT_TYPE_JSON);

				Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): status code "
						+ result.getStatusCode());

				// The 201 path returns before saveCurrentJourney runs, so a previously stored
				// journey stays stored, unlike the other null paths.
				if (result.getStatusCode() == 201) {
					// no booking found - return immediately
					return null;
				} else if (result.getStatusCode() == 200 && result.getContent() != null
						&& !result.getContent().equals("")) {
					// "booking" holds either an array of bookings or a single booking object
					JSONObject jObj = new JSONObject(result.getContent());

					// Without a "booking" key the list stays empty and control falls through to
					// storing null.
					if (jObj.has("booking")) {
						JSONArray jArray;
						try {
							// getJSONArray throws JSONException when "booking" is a single object,
							// which sends control to the catch below that parses it as one
							// booking.
							jArray = jObj.getJSONArray("booking");
							boolean bookingToBeDeleted = false;
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject json_data = jArray.getJSONObject(i);
								BookingData b = new BookingData();
								try {
									b.fromJson(json_data);
									// A booking customer id of 0 is accepted as matching. A
									// booking for another customer marks the whole response for
									// discarding and ends the loop by pushing i past the length.
									// For example, with three bookings and a mismatch at i = 0, i
									// becomes 1000 and then 1001 after the increment.
									if (b.getCustomerId() != 0 && b.getCustomerId() != Integer.parseInt(Customer.getCustomerId())) {
										bookingToBeDeleted = true;
										new SystemReport(MellabexLib.app, "BookingsList", SystemReport.SEVERE,
												"The booking isn't for the logged in customer",
												"Logged in customer: " + Customer.getFirstName() + " " + Customer.getLastName()
														+ " with id " + Customer.getCustomerId()
														+ ", booking received is booking with id " + b.getId() + " for customer with id "
														+ b.getCustomerId());
										i = 1000 + i; // break the for loop
									}
								} catch (ParseException e) {
									// A booking that fails to parse is reported and skipped while
									// the rest are still examined; once a mismatch is flagged,
									// failures are no longer reported.
									if (!bookingToBeDeleted) {
										new SystemReport(MellabexLib.app, e, "MellabexServerCommunications",
												SystemReport.SEVERE);
										Logger.LOG("UbiC/MellabexServerCommunications",
												"checkCurrentBooking(): " + e.toString());
									}
									continue;
								} catch (JSONException e) {
									if (!bookingToBeDeleted) {
										new SystemReport(MellabexLib.app, e, "MellabexServerCommunications",
												SystemReport.SEVERE);
										Logger.LOG("UbiC/MellabexServerCommunications",
												"checkCurrentBooking(): " + e.toString());
									}
									continue;
								}
								// Status id 2 is the only status kept; bookings in every other
								// status are dropped.
								if (!bookingToBeDeleted && b.getStatusId() == 2) {
									bookingsList.add(b);
								}
							}
							// One mismatched booking empties the list, including bookings already
							// accepted before it, so null ends up stored and returned.
							if (bookingToBeDeleted) {
								bookingsList.clear();
							}
						} catch (Exception e) {
							// Single-object form of "booking". Here a parse failure excludes the
							// booking by setting the discard flag instead of skipping with
							// continue.
							JSONObject json_data = jObj.getJSONObject("booking");
							BookingData b = new BookingData();
							boolean bookingToBeDeleted = false;
							try {
								b.fromJson(json_data);
								if (b.getCustomerId() != 0 && b.getCustomerId() != Integer.parseInt(Customer.getCustomerId())) {
									bookingToBeDeleted = true;
									new SystemReport(MellabexLib.app, "BookingsList", SystemReport.SEVERE,
											"The booking isn't for the logged in customer",
											"Logged in customer: " + Customer.getFirstName() + " " + Customer.getLastName()
													+ " with id " + Customer.getCustomerId()
													+ ", booking received is booking with id " + b.getId() + " for customer with id "
													+ b.getCustomerId());
								}
							} catch (ParseException e1) {
								if (!bookingToBeDeleted) {
									new SystemReport(MellabexLib.app, e1, "MellabexServerCommunications",
											SystemReport.SEVERE);
									Logger.LOG("UbiC/MellabexServerCommunications",
											"checkCurrentBooking(): " + e1.toString());
								}
								bookingToBeDeleted = true;
							} catch (JSONException e1) {
								if (!bookingToBeDeleted) {
									new SystemReport(MellabexLib.app, e1, "MellabexServerCommunications",
											SystemReport.SEVERE);
									Logger.LOG("UbiC/MellabexServerCommunications",
											"checkCurrentBooking(): " + e1.toString());
								}
								bookingToBeDeleted = true;
							}
							if (!bookingToBeDeleted && b.getStatusId() == 2) {
								bookingsList.add(b);
							}
						}
						// Orders by date descending. Pairs where either date is null compare as
						// equal, so Collections.sort, being stable, keeps them in server order.
						Comparator<BookingData> comparator = new Comparator<BookingData>() {
							@Override
							public int compare(BookingData object1, BookingData object2) {
								if (object1.getDate() != null && object2.getDate() != null) {
									return object2.getDate().compareTo(object1.getDate());
								} else {
									return 0;
								}
							}
						};
						// A failing sort is swallowed and the list keeps the order it had.
						try {
							Collections.sort(bookingsList, comparator);
						} catch (Exception e) {
							//ignore
						}
					}
				}
				//get the first of the list which is the latest one
				if (bookingsList.size() > 0) {
					BookingData.saveCurrentJourney(bookingsList.get(0));
					return bookingsList.get(0);
				}
				BookingData.saveCurrentJourney(null);
				return null;
			}
			BookingData.saveCurrentJourney(null);
			return null;

		} catch (ClientProtocolException e) {
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.WARNING);
			Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): " + e.toString());
		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): " + e.toString());
		} catch (Exception e) {
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.WARNING);
			Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): " + e.toString());
		}

		BookingData.saveCurrentJourney(null);
		return null;
	}

	/**
	 * Returns true when the server's published version code is higher than this package's
	 * installed versionCode, and checks at most once per seven days. The timestamp in
	 * MellabexLib.mPrefs is written only after a 200 response with a body. A failed request is
	 * therefore retried on the next call, while a response whose JSON cannot be read still starts
	 * a new seven-day wait.
	 */
	public static boolean checkAppVersion(Context context) {
		boolean returnValue = false;
		if (!Customer.getFirstName().equals("") && Customer.isLoggedIn()) {

			// check at most once a week
			if (MellabexLib.mPrefs.getLong("version_check_done_date", 0) + 604800000L < System.currentTimeMillis()) {
				MyHttpResponse result = null;
				try {

					result = HTTPUtils.doHTTPGetRequest(
							"https://api.ridebackend.example/resources/setting/appParameter/?paramName=app_android_users_version_code",
							C.HTTP_HEADER_CONTENT_TYPE_JSON);
					Logger.LOG("UbiC/MellabexServerCommunications", "checkAppVersion(): status code "
							+ result.getStatusCode() + result.getContent());

				} catch (IOException e) {
					Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
				} catch (Exception e) {
					new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.WARNING);
					Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
				}
				if (result != null && result.getStatusCode() == 200 && result.getContent() != null
						&& !result.getContent().equals("")) {
					SharedPreferences.Editor editor = MellabexLib.mPrefs.edit();
					editor.putLong("version_check_done_date", System.currentTimeMillis());
					// commit writes the timestamp synchronously, before the body is parsed.
					editor.commit();
					try {
						JSONObject jObj = new JSONObject(result.getContent());

						// Without parameterValue the result stays false. For example, server code
						// 42 against installed 41 returns true, while 41 against 41 returns false.
						if (jObj.has("parameterValue")) {
							int versionCode = jObj.getInt("parameterValue");
							int currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
							if (versionCode > currentVersion) {
								returnValue = true;
							}
						}
					} catch (JSONException e) {
						new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.SEVERE);
						Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
					} catch (PackageManager.NameNotFoundException e) {
						new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.SEVERE);
						Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
					}
				}
			}

		}

		return returnValue;
	}

	/**
	 * Fetches the referral service and stores referralAmount on Customer. A failed request, a
	 * non-200 status, an empty body, a missing key or unreadable JSON resets the stored amount to
	 * 0.0. When the user is not signed in nothing is changed.
	 */
	public static void checkReferralReward() {
		if (!Customer.getFirstName().equals("") && Customer.isLoggedIn()) {
			MyHttpResponse result = null;
			try {
				
				result = HTTPUtils.doHTTPGetRequest(
						"https://api.ridebackend.example/resources/referralService?type=1", null);
				Logger.LOG("UbiC/MellabexServerCommunications", "checkReferralReward(): status code "
						+ result.getStatusCode() + result.getContent());

			} catch (IOException e) {
				Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
			} catch (Exception e) {
				new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.WARNING);
				Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
			}
			if (result != null && result.getStatusCode() == 200 && result.getContent() != null
					&& !result.getContent().equals("")) {
				try {
					JSONObject jObj = new JSONObject(result.getContent());
					if (jObj.has("referralAmount")) {
						double amount = jObj.getDouble("referralAmount");
						Customer.setReferralRewardAmount(amount);
					} else {
						Customer.setReferralRewardAmount(0.0);
					}
				} catch (JSONException e) {
					Customer.setReferralRewardAmount(0.0);
					new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.SEVERE);
					Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
				}
			} else {
				Customer.setReferralRewardAmount(0.0);
			}
		}

	}

	/**
	 * Asks the timezone service for the current time at the given place and returns a Calendar set
	 * to it. Returns null when the request fails, the status is not 200, the body is empty or
	 * parsing throws. The country is URL-encoded, while latitude and longitude are appended as
	 * plain decimal strings.
	 */
	public static Calendar getLocationLocalTime(String country, double latitude, double longitude) {
		MyHttpResponse result = null;
		try {
			result = HTTPUtils.doHTTPGetRequest(
					"https://api.ridebackend.example/resources/countryTimezoneService/?country="
							+ Uri.encode(country) + "&lat=" + latitude + "&lng=" + longitude,
					C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("UbiC/MellabexServerCommunications", "getLocationLocalTime(): status code "
					+ result.getStatusCode() + result.getContent());

		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunication", "getLocationLocalTime(): " + e.toString());
		} catch (Exception e) {
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.WARNING);
			Logger.LOG("UbiC/MellabexServerCommunication", "getLocationLocalTime(): " + e.toString());
		}
		if (result != null && result.getStatusCode() == 200 && result.getContent() != null
				&& !result.getContent().equals("")) {
			try {
				JSONObject jObj = new JSONObject(result.getContent());
				// The calendar starts at the device's current instant, which is what comes back
				// when currentTime is absent or empty.
				Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());
				if (jObj.has("currentTime")) {
					String timeStr = jObj.getString("currentTime");
					if (timeStr.length() > 0) {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", LocaleUtils.getAppLocale());
						// The parser uses the location's time zone when one is given, so the
						// calendar's fields read as the location's local time.
						String parseZone = jObj.optString("timezone");
						if (parseZone.length() > 0) {
							simpleDateFormat.setTimeZone(TimeZone.getTimeZone(parseZone));
						}
						Date d = simpleDateFormat.parse(timeStr);
						cal.setTime(d);
					}
				}
				// Setting the zone after setTime keeps the instant but makes fields such as
				// HOUR_OF_DAY read as the location's wall-clock time. TimeZone.getTimeZone falls
				// back to GMT for an unrecognised id, and without a timezone the calendar keeps
				// the default zone.
				if (jObj.has("timezone")) {
					String timeZone = jObj.getString("timezone");
					if (timeZone.length() > 0) {
						TimeZone timeZoneObj = TimeZone.getTimeZone(timeZone);
						cal.setTimeZone(timeZoneObj);
						return cal;
					} else
						return cal;
				}
				return cal;
			} catch (Exception e) {
				new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.SEVERE);
				Logger.LOG("UbiC/MellabexServerCommunication", "getLocationLocalTime(): " + e.toString());
			} 
		}
		return null;
	}

	/**
	 * Builds the referral invitation text from referralAmount and referrerAmount plus the
	 * customer's currency, and stores it through CommonUtils.setReferralInformationMessage. The
	 * message stays empty unless both amounts parse to non-zero values. A missing key leaves an
	 * empty string, which Float.parseFloat rejects with NumberFormatException, landing in the
	 * generic catch. When the user is not signed in nothing is stored and "" is returned.
	 */
	public static String getReferralInformationMessage() {
		String message = "";
		if (!Customer.getFirstName().equals("") && Customer.isLoggedIn()) {
			final String url = "https://api.ridebackend.example/resources/referralService?type=1";
			String referralAmount = "";
			String referrerAmount = "";
			try {
				MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url, null);
				if (response != null && response.getStatusCode() == 200) {
					//get referral and referrer amount
					JSONObject obj = new JSONObject(response.getContent());
					if (obj.has("referralAmount")) {
						referralAmount = obj.getString("referralAmount");
						Logger.LOG("referralAmount", referralAmount + "");
					}
					if (obj.has("referrerAmount")) {
						referrerAmount = obj.getString("referrerAmount");
						Logger.LOG("referrerAmount", referrerAmount + "");
					}

					float referralAmount_f = Float.parseFloat(referralAmount);
					float referrerAmount_f = Float.parseFloat(referrerAmount);

					if (referralAmount != null && !referralAmount.equals("") && (referralAmount_f != 0)
							&& referrerAmount != null && !referralAmount.equals("") && referrerAmount_f != 0) {
						
						String currency = Customer.getCustomerCurrency();
						// The int casts drop fractions; for example, amounts 5.75 and 10.0 are
						// shown as 5 and 10.
						message = PlaceHolderString.getString(MellabexLib.app.getResources(),
								R.string.refferal_info_message_format, currency, (int) referralAmount_f, currency ,(int) referrerAmount_f);
					}
					Logger.LOG("DEBUG", "getFacebookReferralMsgTask: response code: " + response.getStatusCode() + ", content: " + response.getContent());
				}

			}  catch (IOException e) {
				Logger.LOG("UbiC/MellabexServerCommunications", "getRefferalInformationMessage: " + e.toString());
				new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.SEVERE);
			} catch (Exception e) {
				Logger.LOG("UbiC/MellabexServerCommunications", "getRefferalInformationMessage: " + e.toString());
				new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.SEVERE);
			}
			CommonUtils.setReferralInformationMessage(message);
		}
		return message;
	}

	/**
	 * Fetches the application configuration, passing the stored last-update date as a query
	 * parameter, and parses the body with Gson. If the result has a lastUpdatedDate,
	 * saveApplicationConfigurationUpdatedDate is called when no date is saved yet (null or "0") or
	 * when the new date is after the saved one. Returns null on an exception, or when Gson yields
	 * null, as it does for an empty body.
	 */
	public static ApplicationConfiguration getApplicationConfiguration() {
		final String url = "https://api.ridebackend.example/resources/applicationInstanceConfig?lastUpdateDate="
				+ CommonUtils.getApplicationConfigurationUpdatedDate(true);
		try {
			MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url, null);
			Logger.LOG("DEBUG", "getApplicationConfiguration: response code: " + response.getStatusCode() + 
					", content: " + response.getContent());
			ApplicationConfiguration configuration = new Gson().fromJson(response.getContent(), ApplicationConfiguration.class);
			if (configuration != null) {
				String lastUpdated = configuration.getLastUpdatedDate();
				if (lastUpdated != null && !lastUpdated.equals("")) {
					String lastSavedDateString = CommonUtils.getApplicationConfigurationUpdatedDate(false);
					if (lastSavedDateString != null && !lastSavedDateString.equals("0")) {
						Date lastSavedDate = CommonUtils.getDate(lastSavedDateString);
						Date lastUpdateDate = CommonUtils.getDate(configuration.getLastUpdatedDate()); 
						if (lastUpdateDate.after(lastSavedDate)) {
							CommonUtils.saveApplicationConfigurationUpdatedDate(); 
						}
						return configuration;
					} else
						CommonUtils.saveApplicationConfigurationUpdatedDate();
				}
				return configuration;
			} 
		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getApplicationConfiguration: " + e.toString());
		} catch (Exception e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getApplicationConfiguration: " + e.toString());
		}
		return null;
	}
	
	/**
	 * Requests cancellation with a GET to the booking's cancel path. An IOException yields a
	 * response with status -1 and empty content, while any other exception yields null, so callers
	 * can tell a network failure from other errors.
	 */
	public static MyHttpResponse cancelBookingFor(int bookingID) {
		MyHttpResponse result = null;
		try {
			Logger.LOG("UbiC/cancelBookingFor", "URL " + "https://api.ridebackend.example/resources/bookings/" + bookingID + "/cancel/");
			result = HTTPUtils.doHTTPGetRequest("https://api.ridebackend.example/resources/bookings/" + bookingID + "/cancel/",
					C.HTTP_HEADER_CONTENT_TYPE_JSON, false, true);
		} catch (IOException e) {
			Logger.LOG("UbiC/cancelBookingFor", e.toString());
			result = new MyHttpResponse(-1, "");
		} catch (Exception e) {
			Logger.LOG("UbiC/cancelBookingFor", e.toString());
			result = null;
		}
		return result;
	}

	/**
	 * Loads the first 20 bookings (start=0, max=20), parses them with
	 * BookingUtils.parseBookingListResponse, caches the raw JSON and clears Customer's
	 * changed-booking flag. Returns null when not signed in, and an empty list for 403 or any
	 * other failing status, which are only logged. IOException from the request propagates to the
	 * caller.
	 */
	public static ArrayList<BookingData> getjourneyListASync(Context context) throws IOException {
		ArrayList<BookingData> journeyList = new ArrayList<BookingData>();
		if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
			MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.ridebackend.example/resources/bookings/?start=0&max=20",
					C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("UbiC/BookingsList", "status is " + result.getStatusCode() + result.getContent());
			if (result.getStatusCode() == 200 && result.getContent() != null && !result.getContent().equals("")) {
				journeyList = BookingUtils.parseBookingListResponse(context, result.getContent());
				CommonUtils.saveBookingListJSON(result.getContent());
				Customer.setChangedBooking(false);
			} else if (result.getStatusCode() == 403) {
				Logger.LOG("UbiServerCommunications/getJourneyListASync",
						context.getResources().getString(R.string.err_authentication));
			} else {
				Logger.LOG("UbiServerCommunications/getJourneyListASync",
						context.getResources().getString(R.string.mb_error));
			}
		} else {
			journeyList = null;
		}

		return journeyList;
	}

	/**
	 * Fetches the same first 20 bookings as getjourneyListASync but only caches the raw JSON,
	 * without parsing it or changing Customer's changed-booking flag.
	 */
	public static void downloadAndSaveBookingList() {
		try {
			String response = "";
			if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
				MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.ridebackend.example/resources/bookings/?start=0&max=20",
						C.HTTP_HEADER_CONTENT_TYPE_JSON);
				// Only a 200 status is cached, and only if its body is non-empty. Only IOException
				// is caught here.
				if (result.getStatusCode() == 200) {
					response = result.getContent();
					if (response != null && !response.equalsIgnoreCase("")) {
						CommonUtils.saveBookingListJSON(response);
					}
				}
			}
		} catch (IOException e) {
			Logger.LOG("UbiC/DownloadBookingListNetworkCommand", "DownloadBookingList: " + e.toString());
		}
	}

	/**
	 * Downloads the user's saved locations within one degree each way of MyLocation, up to 30,
	 * processes them into categories for Cache and stores the raw JSON in preferences. For
	 * example, latitude 51.5 and longitude -0.1 ask for latitudes 50.5 to 52.5 and longitudes -1.1
	 * to 0.9. Only isLoggedIn is checked here, not the user name.
	 */
	public static void downloadUserLocationsAndSaveIt(Context context) {
		double latLeft = MyLocation.getLocationLat() - 1;
		double latRight = MyLocation.getLocationLat() + 1;
		double longBottom = MyLocation.getLocationLong() - 1;
		double longTop = MyLocation.getLocationLong() + 1;
		List<PlaceCategoryData> list = null;
		MyHttpResponse response;
		try {
			if (Customer.isLoggedIn()) {
				final String url = "https://api.ridebackend.example/resources/locations" + "?latLow=" + latLeft + "&latHigh=" + latRight + "&lngLow="
						+ longBottom + "&lngHigh=" + longTop + "&max=30";
				response = HTTPUtils.doHTTPGetRequest(url, C.HTTP_HEADER_CONTENT_TYPE_JSON);
				if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals("")) {
					String responseStr = response.getContent();
					Logger.LOG("CONTENT", responseStr);
					JSONObject result = new JSONObject(responseStr);
					// The starting list passed is null, and the flag is true, where
					// downloadPublicPlacesAndSaveIt passes false.
					Cache.saveUserLocationPlaces(PlaceCategoryData.processMellaBexLocationsResult(list, context, result, true));
					CommonUtils.saveUserLocationsResponseToPref(responseStr);
				} else {
					Logger.LOG("UbiC/Search", "DoMellabexCategoriesTask/code: " + response.getStatusCode());
				}
			}
		} catch (ClientProtocolException e) {
			Logger.LOG("UbiC/HomeScreen", "DownloadPublicLocationsTask: " + e.toString());
		} catch (IOException e) {
			Logger.LOG("UbiC/HomeScreen", "DownloadPublicLocationsTask: " + e.toString());
		} catch (JSONException e) {
			Logger.LOG_E("UbiC/HomeScreen/DownloadPublicLocationsTask:", e);
		}
	}

	/**
	 * Downloads public places around current and replaces the cached set. It skips the request
	 * when cached places exist and current is within 10 km of the last successfully fetched
	 * location. For example, 8.5 km away with a non-empty cache skips, while 12 km away, or an
	 * empty cache, requests again.
	 */
	public static void downloadPublicPlacesAndSaveIt(Context context, LatLng current) {
		String url = "";
		List<PlaceCategoryData> list = null;
		MyHttpResponse response;
		try {
			LatLng lastRequest = CommonUtils.getLastPoiRequestLocation();
			double distanceBetweenKM = CommonUtils.getDistanceBetweenKM(current, lastRequest);
			List<PlaceCategoryData> publicPlaces = Cache.getPublicPlaces();
			// skip the request while cached places exist within 10 km of the last request
			if (distanceBetweenKM <= 10.0 && publicPlaces.size() > 0) {
				return;
			}
			url = "https://api.ridebackend.example/resources/places/search/" + "?lat=" + current.latitude + "&long=" + current.longitude;
			response = HTTPUtils.doHTTPGetRequest(url);
			// A 204 returns without touching the cache or the stored request location, so the next
			// call requests again.
			if (response.getStatusCode() == 204) {
				return;
			}
			String responseStr = response.getContent();
			Logger.LOG("CONTENT PLACES", responseStr);
			if (responseStr != null && !responseStr.equalsIgnoreCase("")) {
				JSONObject result = new JSONObject(responseStr);
				Cache.savePublicPlaces(PlaceCategoryData.processMellaBexLocationsResult(list, context, result, false));
				CommonUtils.savePublicPlacesJSON(responseStr);
				// The request location is saved only after a parsed response, which anchors the 10
				// km check to the last successful download.
				CommonUtils.saveLastPoiRequestLocation(current);
			}
		} catch (ClientProtocolException e) {
			Logger.LOG("UbiC/HomeScreen", "DownloadPublicLocationsTask: " + e.toString());
		} catch (IOException e) {
			Logger.LOG("UbiC/HomeScreen", "DownloadPublicLocationsTask: " + e.toString());
		} catch (JSONException e) {
			Logger.LOG_E("UbiC/HomeScreen/DownloadPublicLocationsTask:", e);
		}
		// Runs after the catches as well, so a failed request still logs its URL, but neither
		// early return reaches it.
		Logger.LOG("URL", url);
	}
	
	/**
	 * Asks the server to send a test push notification to this device id with an empty POST body.
	 * An IOException gives a response with status -1, and any other exception gives null.
	 */
	public static MyHttpResponse testPushNotification() {
		MyHttpResponse result = null;
		try {
			result = HTTPUtils.doHTTPPostRequest("https://api.ridebackend.example/resources/tests/pushNotifications/send/device/"
					+ HTTPUtils.getDeviceId(), "");
		} catch (IOException e) {
			Logger.LOG("UbiC/testPushNotification", e.toString());
			result = new MyHttpResponse(-1, "");
		} catch (Exception e) {
			Logger.LOG_E("Test Push Notification", e);
		    result = null;
		}
		return result;
	}

}
