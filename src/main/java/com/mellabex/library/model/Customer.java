/*
 * Keeps the signed-in customer's account in the library's shared preferences, with no instance
 * state. Each static getter reads one key with a default, and each setter commits one key at once.
 * Login and logout flip the session flag. The download method fetches the extended profile and
 * writes the parsed fields under the same keys the getters read, so its results appear to every
 * caller and persist across runs. Also holds input checks for email and phone, extraction of a
 * customer id from a login answer, and rebuilding of the stored home address as a PlaceData.
 */
package com.mellabex.library.model;

import android.content.SharedPreferences.Editor;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.customer.login.others.FacebookLogin;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.MellabexServerCommunications;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer {

	/*
	 * STATIC METHODS
	 * 
	 * SET OF FUNCTION FOR STORING AND RETRIEVING CUSTOMER ACCOUNT INFORMATION
	 */
	
	public static void login(String username, String password, String customerId) {
		// Sets the flag read by isLoggedIn and stamps the login time used by getTimeLoggedIn. The
		// name, password and id are stored as given, and commit writes them synchronously.
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("isLoggedIn", true);
		editor.putLong("timeLoggedIn", System.currentTimeMillis());
		editor.putString("userName", username);
		editor.putString("password", password);
		editor.putString("customerId", customerId);
		editor.commit();
	}
	
	public static void logout() {
		// Clears only the flag and the customer id, leaving the userName and password keys in
		// place. It then also ends the Facebook session and empties the cached home address and
		// saved-locations answers.
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("isLoggedIn", false);
		editor.putString("customerId", "");
		editor.commit();
		FacebookLogin.logoutCompletely();
		CommonUtils.saveHomeAddressJSON("");
		CommonUtils.saveUserLocationsResponseToPref("");
	}
	
	// One download at a time: each clears the stored Facebook state before refilling it from its
	// answer, so two running side by side could leave the older answer's state behind.
	public static synchronized int downloadCustomerDetailsFromServer() {
		
		// Every failure inside this block ends in the two catches below. Both return 404, the same
		// value as the not-logged-in case.
		try {
		
		// Not logged in means no request is made at all, and the result is 404.
		if (!isLoggedIn()) return 404;

		/*
         * Getting saved places
         */
		MellabexServerCommunications.downloadUserLocationsAndSaveIt(MellabexLib.app);
		
		String url = "https://api.ridebooking.example/resources/customers/" + getCustomerId() + "/extendedProfile/";
		
		/*
		 * Getting customer details and extended info
		 */
		MyHttpResponse customerDetailsResponse = HTTPUtils.doHTTPGetRequest(url, null);
		
		Logger.LOG("UbiC/Customer", "downloadCustomerDetailsFromServer(): status code " + customerDetailsResponse.getStatusCode() + ", details: " + customerDetailsResponse.getContent());
		// Only a 200 answer with a non-blank body changes stored state. Any other status is
		// returned untouched, and the stored preferences stay as they were.
		if (customerDetailsResponse.getStatusCode() == 200) {
			if (customerDetailsResponse.getContent() != null && !customerDetailsResponse.getContent().trim().equals("")) {
				
				JSONObject jsonData = new JSONObject(customerDetailsResponse.getContent());
				// These defaults are written at the end even when the answer has no
				// customerAccounts, so such an answer resets the stored balance to 0 and the
				// currency to the pound sign.
				double prepaidCredits = 0;
				String currencySymbol = "£";
				// Facebook state is reset before parsing, so an account whose userAuths no longer
				// list Facebook ends up unlinked with an empty email.
				OAuthUtils.setFacebookLinked(false);
				OAuthUtils.setFacebookEmail("");
				
				// This editor batches names, contact fields, tokens, balance, currency and
				// verification, and is committed once at the end. The service level, home address,
				// verification rule and referral values go through their own setters and are saved
				// immediately. An exception partway therefore keeps those but drops the whole
				// batch.
				Editor customerDetailsPreferenceEditor = MellabexLib.getSharedPrefs().edit();
				
				if (jsonData.has("serviceLevel")) {
					// Nested values are read with getString and parsed again as JSON, the same
					// pattern used for every nested field below.
					JSONObject serviceLevelJObject = new JSONObject(jsonData.getString("serviceLevel"));
					if (serviceLevelJObject.has("id")) {
						setServiceLevelId(serviceLevelJObject.getInt("id"));
					}
					// The name is looked up from whatever id is stored now. If the answer's
					// serviceLevel has no id, the previous id, or the default 1, is used.
					setServiceLevelName(ServiceLevelData.getServiceLevelNameFromId(getServiceLevelId(), MellabexLib.app.getApplicationContext()));
				}
				
				if (jsonData.has("homeLocation")) {
					// Stored as raw JSON text; parseHomeAddress turns it back into a PlaceData.
					CommonUtils.saveHomeAddressJSON(jsonData.getString("homeLocation"));
				}
				
				if (jsonData.has("userAuths")) {

					String userAuths = jsonData.getString("userAuths");
					JSONObject userAuthsJ = new JSONObject(userAuths);
					if (userAuthsJ.has("userAuth")) {
						// userAuth may be an array or a single object. The array parse is tried
						// first, and if anything in it throws, the catch parses the value as one
						// object.
						try {
							JSONArray userAuth = new JSONArray(userAuthsJ.getString("userAuth"));
							for (int k=0; k<userAuth.length(); ++k) {
								JSONObject json_data = userAuth.getJSONObject(k);
								boolean isFacebook = false;
								if (json_data.has("authProviderName")) {
									String authProviderName = json_data.getString("authProviderName");
									// The match on the provider name is exact and case-sensitive.
									// An email is kept only for an entry that names Facebook, so
									// with several Facebook entries the last one's email wins.
									if (authProviderName.equals("Facebook")) {
										isFacebook = true;
										OAuthUtils.setFacebookLinked(true);
									}
								}
								if (json_data.has("userAuthEmail")) {
									String email = json_data.getString("userAuthEmail");
									if (isFacebook) {
										OAuthUtils.setFacebookEmail(email);
									}
								}						
	
							}
						}
						catch (Exception e) {
							// Repeats the loop body for the single-object form, so changes to one
							// path need the same change in the other.
							JSONObject json_data = new JSONObject(userAuthsJ.getString("userAuth"));
							boolean isFacebook = false;
							if (json_data.has("authProviderName")) {
								String authProviderName = json_data.getString("authProviderName");
								if (authProviderName.equals("Facebook")) {
									isFacebook = true;
									OAuthUtils.setFacebookLinked(true);
								}
							}
							if (json_data.has("userAuthEmail")) {
								String email = json_data.getString("userAuthEmail");
								if (isFacebook) {
									OAuthUtils.setFacebookEmail(email);
								}
							}		
						}
					}
				}
				
				if (jsonData.has("customerAccounts")) {
					String customerAccounts = jsonData.getString("customerAccounts");
					JSONObject customerAccountsJ = new JSONObject(customerAccounts);
					if (customerAccountsJ.has("customerAccount")) {
						// Uses the same array-or-single-object fallback as userAuth above.
						try {
							JSONArray customerAccount = new JSONArray(customerAccountsJ.getString("customerAccount"));
							// With several accounts, the last one carrying each field wins. For
							// example, balances 5 then 12 leave 12.
							for (int k=0; k<customerAccount.length(); ++k) {
								JSONObject json_data = customerAccount.getJSONObject(k);
								if (json_data.has("balance")) {
									prepaidCredits = json_data.getDouble("balance");
								}
								if (json_data.has("currency")) {
									JSONObject jsonCurrency = new JSONObject(json_data.getString("currency"));
									if (jsonCurrency.has("currencySymbol")) {
										currencySymbol = jsonCurrency.getString("currencySymbol");
									}
								}					
							}						
						}
						catch (Exception e) {
							JSONObject json_data = new JSONObject(customerAccountsJ.getString("customerAccount"));
							if (json_data.has("balance")) {
								prepaidCredits = json_data.getDouble("balance");
							}
							if (json_data.has("currency")) {
								JSONObject jsonCurrency = new JSONObject(json_data.getString("currency"));
								if (jsonCurrency.has("currencySymbol")) {
									currencySymbol = jsonCurrency.getString("currencySymbol");
								}
							}
						}
					}
				}
				
				if (jsonData.has("verificationRequiredBeforeBooking")) {
					setRequiresVerificationBeforeBooking(jsonData.getBoolean("verificationRequiredBeforeBooking"));
				}
				else {
					// A missing key stores false, so a true from an earlier download does not
					// carry over.
					setRequiresVerificationBeforeBooking(false);
				}
				
				// Without referralCode, every referral value keeps what was stored before. With
				// it, each missing field is reset to "N/A" or 0.
				if (jsonData.has("referralCode")) {
					JSONObject referralObj = new JSONObject(jsonData.getString("referralCode"));
					if (referralObj.has("referralCodeValue")) {
						setReferralCode(referralObj.getString("referralCodeValue"));
					}
					else {
						setReferralCode("N/A");
					}
					if (referralObj.has("totalInviteCount")) {
						setReferralInvites(referralObj.getInt("totalInviteCount"));
					}
					else {
						setReferralInvites(0);
					}
					if (referralObj.has("totalJoinCount")) {
						setReferralJoins(referralObj.getInt("totalJoinCount"));
					}
					else {
						setReferralJoins(0);
					}
					if (referralObj.has("totalRewardCount")) {
						setReferralRewards(referralObj.getInt("totalRewardCount"));
					}
					else {
						setReferralRewards(0);
					}
					if (referralObj.has("totalRewardAmount")) {
						setReferralAmount(referralObj.getDouble("totalRewardAmount"));
					}
					else {
						setReferralAmount(0.0);
					}
				}			
				
				// Missing profile fields are written as "" or 0, replacing any older values rather
				// than keeping them.
				customerDetailsPreferenceEditor.putString("firstName", jsonData.has("firstName")?jsonData.getString("firstName"):"");
				customerDetailsPreferenceEditor.putString("lastName", jsonData.has("lastName")?jsonData.getString("lastName"):"");
				customerDetailsPreferenceEditor.putString("email", jsonData.has("email")?jsonData.getString("email"):"");
				customerDetailsPreferenceEditor.putString("phoneNumber", jsonData.has("phoneNumber")?jsonData.getString("phoneNumber"):"");
				customerDetailsPreferenceEditor.putString("phoneNumberCountryCode", jsonData.has("phoneNumberCountryCode")?jsonData.getString("phoneNumberCountryCode"):"");
				customerDetailsPreferenceEditor.putInt("loyaltyTokens", (jsonData.has("loyaltyTokens")?jsonData.getInt("loyaltyTokens"):0));
				// Set to true on every parsed 200 answer, whatever the answer contains.
				setReferralEnabled(true);
				// The balance is narrowed to a float, so a value such as 12.345 is stored only
				// approximately.
				customerDetailsPreferenceEditor.putFloat("prepaid", new Float(prepaidCredits));
				customerDetailsPreferenceEditor.putString("currency", currencySymbol);
				
				if (jsonData.has("verified")) {
					// The value is compared as the text "true", so a JSON true or the string
					// "true" counts as verified. Any other value, including "TRUE", stores false.
					customerDetailsPreferenceEditor.putBoolean("phone_nb_verified", jsonData.getString("verified").equals("true"));
				}
				else {
					customerDetailsPreferenceEditor.putBoolean("phone_nb_verified", false);
				}
				
				customerDetailsPreferenceEditor.commit();
			}	
		}
		
		// The server's status passes straight through, so for example a 401 reaches the caller as
		// 401.
		return customerDetailsResponse.getStatusCode();
		}
		catch (IOException e) {
			return 404;
		}
		catch (Exception e) {
			// Any other failure, such as malformed JSON, is logged and also reported as 404.
			Logger.LOG("Customer", "" + e.getLocalizedMessage());
			return 404;
		}
	}
	
	public static boolean isLoggedIn() {
		return MellabexLib.getSharedPrefs().getBoolean("isLoggedIn", false);
	}
	
	public static String getUserName() {
		return MellabexLib.getSharedPrefs().getString("userName", "");
	}
	
	public static void setUserName(String username) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("userName", username);
		editor.commit();
	}
	
	public static String getPassword() {
		return MellabexLib.getSharedPrefs().getString("password", "");
	}
	
	public static void setPassword(String password) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("password", password);
		editor.commit();
	}
	
	public static void setCustomerId(String custId) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("customerId", custId);
		editor.commit();
	}
	
	public static String getCustomerId() {
		return MellabexLib.getSharedPrefs().getString("customerId", "");
	}
	
	public static long getTimeLoggedIn() {
		// With no stored time, the result is 20 seconds before now, so a caller sees a recent
		// login time rather than zero.
		return MellabexLib.getSharedPrefs().getLong("timeLoggedIn", System.currentTimeMillis() - 20000);
	}
	
	public static String getEmail() {
		return MellabexLib.getSharedPrefs().getString("email", "");
	}
	
	public static String getPhoneNumberCountryCode() {
		return MellabexLib.getSharedPrefs().getString("phoneNumberCountryCode", "");
	}
	
	public static String getPhoneNumber() {
		return MellabexLib.getSharedPrefs().getString("phoneNumber", "");
	}
	
	/**
	 * With both parts stored, code "44" and number "7700900123" give "+447700900123". With no
	 * code, the number alone is returned, which may be empty. With a code but no number, the
	 * result is "".
	 */
	public static String getFormattedPhoneNumber() {
		if (getPhoneNumberCountryCode() != null && !getPhoneNumberCountryCode().equals("") && getPhoneNumber() != null && !getPhoneNumber().equals("")) {
			return "+" + getPhoneNumberCountryCode() + getPhoneNumber();
		}
		else if ((getPhoneNumberCountryCode() == null || getPhoneNumberCountryCode().equals("")) && getPhoneNumber() != null) {
			return getPhoneNumber();
		}
		else {
			return "";
		}
	}
	
	public static String getFirstName() {
		return MellabexLib.getSharedPrefs().getString("firstName", "");
	}
	
	public static void setFirstName(String firstname) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("firstName", firstname);
		editor.commit();
	}
	
	public static String getLastName() {
		return MellabexLib.getSharedPrefs().getString("lastName", "");
	}
	
	public static void setLastName(String lastname) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("lastName", lastname);
		editor.commit();
	}
	
	public static int getServiceLevelId() {
		return MellabexLib.getSharedPrefs().getInt("serviceLevelId", 1);
	}
	
	public static void setServiceLevelId(int serviceLevelId) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putInt("serviceLevelId", serviceLevelId);
		editor.commit();
	}
	
	public static String getServiceLevelName() {
		return MellabexLib.getSharedPrefs().getString("serviceLevelName", "Standard");
	}
	
	public static void setServiceLevelName(String serviceLevelName) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("serviceLevelName", serviceLevelName);
		editor.commit();
	}
	
	public static long getValidateUserAsked() {
		// The key contains spaces and must be spelled exactly like this in both methods. The
		// default 0 is what is returned before any time is stored.
		return MellabexLib.getSharedPrefs().getLong("validate user asked", 0l);
	}
	
	public static void setValidateUserAsked(long time) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putLong("validate user asked", time);
		editor.commit();
	}
	
	public static String getCustomerBalanceFormatted() {
		// Pairs the stored float balance with the currency symbol saved by the download.
		Float balance = MellabexLib.getSharedPrefs().getFloat("prepaid", 0);
		return CurrencyUtils.getFormattedCurrencyWithSymbol(Double.valueOf(balance), getCustomerCurrency());
	}
	
	public static String getCustomerCurrency() {
		return MellabexLib.getSharedPrefs().getString("currency", "");
	}
	
	public static float getCustomerBalance() {
		return MellabexLib.getSharedPrefs().getFloat("prepaid", 0);
	}
	
	public static void setCustomerBalance(float bal) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putFloat("prepaid", bal);
		editor.commit();
	}
	
	public static boolean isPhoneNumberVerified() {
		return MellabexLib.getSharedPrefs().getBoolean("phone_nb_verified", false);
	}
	
	public static void setPhoneNumberVerified(boolean is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("phone_nb_verified", is);
		editor.commit();
	}
	
	public static boolean requiresVerificationBeforeBooking() {
		return MellabexLib.getSharedPrefs().getBoolean("requires_verification_before_booking", false);
	}
	
	public static void setRequiresVerificationBeforeBooking(boolean is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("requires_verification_before_booking", is);
		editor.commit();
	}
	
	public static boolean checkEmail(String email) {
		Pattern p = Pattern.compile("[a-zA-Z0-9_.-]+@[a-zA-Z0-9_.-]+");
		Matcher m = p.matcher(email);
		if (m.matches()) {
			return true;
		}
		return false;
	}
	
	public static boolean checkPhoneNumber(String phoneNumber) {
		
		// Spaces, dots and plus signs are removed first, and what remains must be digits only.
		// "+44 7700.900" passes, while dashes or brackets fail. Because the pattern allows zero
		// digits, an empty string also passes.
		String str = phoneNumber.replace(" ", "").replace(".", "").replace("+", "");
		
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(str);
		if (m.matches()) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * Takes everything before the first semicolon of the trimmed "text" field. For example,
	 * "12345;abc" gives "12345". With no text field or no semicolon, the result is "".
	 */
	public static String getCustomerIdFromMellaBexJSON(JSONObject json) throws JSONException {
		String custId = "";
		if (json.has("text")) {
			String textStr = json.getString("text").trim();
		    if (textStr != null && !textStr.equalsIgnoreCase("")) {
		        int indexOfSemicolon = textStr.indexOf(";");
		        if (indexOfSemicolon != -1) {
		        	custId = textStr.substring(0, indexOfSemicolon);
		        }
		    }
		}
		return custId;
	}
	
	public static boolean hasChangedBooking() {
		return MellabexLib.getSharedPrefs().getBoolean("booking_changed", false);
	}
	
	public static void setChangedBooking(boolean is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("booking_changed", is);
		editor.commit();
	}
	
	/**
	 * Joins the first and last names with a space only when both are present. "Ana" and "" give
	 * "Ana". When both are empty, it falls back to the stored userName.
	 */
	public static String getDisplayName() {
		String name = "";
		
		name += getFirstName().equals("")?"":getFirstName();
		name += getLastName().equals("")?"":(getFirstName().equals("")?getLastName():(" " + getLastName()));
		
		if (name.equals("")) {
			name = getUserName();
		}
		
		return name;
	}
	
	public static boolean isReferralEnabled() {
		return MellabexLib.getSharedPrefs().getBoolean("referral_enabled", false);
	}
	
	public static void setReferralEnabled(boolean is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("referral_enabled", is);
		editor.commit();
	}
	
	public static String getReferralCode() {
		return MellabexLib.getSharedPrefs().getString("referral_code", "");
	}
	
	public static void setReferralCode(String is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("referral_code", is);
		editor.commit();
	}
	
	public static int getReferralInvites() {
		return MellabexLib.getSharedPrefs().getInt("referral_invites", 0);
	}
	
	public static void setReferralInvites(int is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putInt("referral_invites", is);
		editor.commit();
	}
	
	public static int getReferralJoins() {
		return MellabexLib.getSharedPrefs().getInt("referral_joins", 0);
	}
	
	public static void setReferralJoins(int is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putInt("referral_joins", is);
		editor.commit();
	}
	
	public static int getReferralRewards() {
		return MellabexLib.getSharedPrefs().getInt("referral_rewards", 0);
	}
	
	public static void setReferralRewards(int is) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putInt("referral_rewards", is);
		editor.commit();
	}
	
	public static float getReferralAmount() {
		return MellabexLib.getSharedPrefs().getFloat("referral_amount", 0f);
	}
	
	public static void setReferralAmount(double is) {
		// The double is narrowed to a float for storage, and the same holds in
		// setReferralRewardAmount.
		float value = (float)is;
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putFloat("referral_amount", value);
		editor.commit();
	}
	
	public static float getReferralRewardAmount() {
		return MellabexLib.getSharedPrefs().getFloat("referral_reward_amount", 0f);
	}
	
	public static int getReferralRewardAmountInt() {
		// Truncates toward zero, so a stored 2.9 gives 2.
		return (int)getReferralRewardAmount();
	}
	
	public static void setReferralRewardAmount(double is) {
		float value = (float)is;
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putFloat("referral_reward_amount", value);
		editor.commit();
	}
	
	public static boolean isReferralRewardEnabled() {
		// True exactly when the stored reward amount is above zero. The default 0 therefore means
		// disabled.
		return (getReferralRewardAmount() > 0f);
	}
	
	public static int getLoyaltyTokens() {
		return MellabexLib.getSharedPrefs().getInt("loyaltyTokens", 0);
	}
	
	/**
	 * Returns null when no home address is stored, or when a required key is missing or malformed;
	 * in that case the JSONException is only logged. Country, latitude, longitude, streetNumber,
	 * street, city and postcode are required, while addressDetails is optional and defaults to "".
	 */
	public static PlaceData parseHomeAddress() {

		String json = CommonUtils.getHomeAddressJSON();
		PlaceData placeData = null;
        if (json != null && !json.equals("")) {
        	try {
    			JSONObject homeLocation = new JSONObject(json);
    			String country = homeLocation.getString("country");
    			double lat = homeLocation.getDouble("latitude");
    			double lon = homeLocation.getDouble("longitude");
    			String streetNb = homeLocation.getString("streetNumber");
    			// A street number of exactly "NA" is stored as empty, and the street gets the same
    			// treatment below.
    			if (streetNb != null && !streetNb.equals("") && streetNb.equals("NA")) {
    				streetNb = "";
    			}
    			String street = homeLocation.getString("street");
    			if (street != null && !street.equals("") && street.equals("NA")) {
    				street = "";
    			}
    			String city = homeLocation.getString("city");
    			String postcode = homeLocation.getString("postcode");
    			String note = homeLocation.has("addressDetails") ? homeLocation.getString("addressDetails") : "";
    			
    			placeData = new PlaceData();
    			placeData.setId(-3);
    			placeData.setCountry(country);
    			placeData.setLatitude(lat);
    			placeData.setLongitude(lon);
    			placeData.setStreetNumber(streetNb);
    			placeData.setStreet(street);
    			placeData.setCity(city);
    			placeData.setPostcode(postcode);
    			placeData.setBuildingDetails(note);
    		} catch (JSONException e) {
    			Logger.LOG_E("HomeAddressActivity/makeHomePlaceData", e);
    		}
        }
        
        return placeData;
	}
	
}
