/*
 * A place or address record for Android. It holds address parts, coordinates and flags, and builds
 * display strings from whichever parts are non-empty. It judges whether an address is complete or
 * valid, using an application configuration switch that can require a postcode. It builds places
 * from geocoder Address objects and from two JSON response shapes: a Google Geocode style
 * "results" array, and a postcode lookup with "premise_data". Instances travel between components
 * through a Parcel, so writeToParcel and the Parcel constructor must keep the same field order.
 * equals and hashCode both use the getFullAddress text, ignoring case.
 */
package com.mellabex.library.model;

import android.content.Context;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceData implements Parcelable {

	/**
	 * Joins the address parts. getFullAddressWithoutPostcodeAndCity strips a trailing separator by
	 * cutting two characters, so it relies on this value being exactly two characters long.
	 */
	private static final String SEP = ", ";
	
	private int mId;
	private String mName;
	private String mBuildingDetails;
	private String mPOI;
	private String mStreetNumber;
	private String mStreet;
	private String mCity;
	private String mPostcode;
	private String mCountry;
	private String mCountryFullName;
	/**
	 * Boxed, but writeToParcel and isAtCoordinate unbox it, so it must be non-null when the object
	 * is parcelled or compared by coordinate.
	 */
	private Double mLatitude;
	private Double mLongitude;
	private boolean mIsRecent;
	/**
	 * Starts at -1 from the no-argument constructor; nothing in this class reads it beyond the
	 * getter and parcelling.
	 */
	private int mType;
	private int mPlaceId;
	private int mLocationId;
	/**
	 * Defaults to empty rather than null. processGoogleAPIResults fills it with the raw JSON text
	 * of a result's "types" array.
	 */
	private String mPlaceTypes = "";
	private boolean mIsGoogleSearchResult;
	private boolean mIsSimpleGeoSearchResult;
	private boolean isFavourite = false;
	private double distance;

	/**
	 * Coordinates start at 0 instead of null, so a freshly built place can be parcelled without
	 * unboxing a null.
	 */
	public PlaceData() {
		super();
		mType = -1;
		mLatitude = 0d;
		mLongitude = 0d;
	}

	public int getId() {
		return mId;
	}

	public void setId(final int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(final String name) {
		mName = name;
	}

	public String getStreet() {
		return mStreet;
	}

	public void setStreet(final String street) {
		mStreet = street;
	}

	public String getStreetNumber() {
		return mStreetNumber;
	}

	public void setStreetNumber(final String streetNumber) {
		mStreetNumber = streetNumber;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(final String city) {
		mCity = city;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(final String country) {
		mCountry = country;
	}

	public String getCountryFullName() {
		return mCountryFullName;
	}

	public void setCountryFullName(final String countryFullName) {
		mCountryFullName = countryFullName;
	}

	public String getPostcode() {
		return mPostcode;
	}

	public void setPostcode(final String postcode) {
		mPostcode = postcode;
	}

	public Double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(final Double latitude) {
		mLatitude = latitude;
	}

	public Double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(final Double longitude) {
		mLongitude = longitude;
	}

	public boolean isRecent() {
		return mIsRecent;
	}

	public void setRecent(final boolean isRecent) {
		mIsRecent = isRecent;
	}

	public boolean isGoogleSearchResult() {
		return mIsGoogleSearchResult;
	}

	public void setGoogleSearchResult(final boolean isGoogleSearchResult) {
		mIsGoogleSearchResult = isGoogleSearchResult;
	}

	public boolean isSimpleGeoSearchResult() {
		return mIsSimpleGeoSearchResult;
	}

	public void setSimpleGeoSearchResult(final boolean isSimpleGeoSearchResult) {
		mIsSimpleGeoSearchResult = isSimpleGeoSearchResult;
	}

	public int getType() {
		return mType;
	}

	public void setType(final int t) {
		mType = t;
	}

	public String getPlaceTypes() {
		return mPlaceTypes;
	}

	public void setPlaceTypes(final String placeTypes) {
		mPlaceTypes = placeTypes;
	}

	public String getBuildingDetails() {
		return mBuildingDetails;
	}

	public void setBuildingDetails(final String buildingDetails) {
		mBuildingDetails = buildingDetails;
	}

	public String getPOI() {
		return mPOI;
	}

	public void setPOI(final String poi) {
		mPOI = poi;
	}

	public int getPlaceId() {
		return mPlaceId;
	}

	public void setPlaceId(final int value) {
		mPlaceId = value;
	}

	public int getLocationId() {
		return mLocationId;
	}

	public void setLocationId(final int value) {
		mLocationId = value;
	}

	public boolean isFavourite() {
		return isFavourite;
	}

	public void setIsFavourite(boolean isFavourite) {
		this.isFavourite = isFavourite;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	// Return full address in one string
	public String getFullAddress() {
		// Each part is added only when non-null and non-empty, and each part except the postcode
		// carries its own trailing separator. Example: POI "Café", number "12", street "High St",
		// city "Leeds", no postcode gives "Café, 12 High St, Leeds, " with the separator still on
		// the end.
		String fullAddress = "";

		fullAddress += (mPOI != null && mPOI.length() > 0 ? mPOI + SEP : "");

		fullAddress += (mBuildingDetails != null && mBuildingDetails.length() > 0 ? mBuildingDetails + SEP : "");

		// The street number is joined to the street by a single space, not by the separator. A
		// number with no street leaves "12 " followed directly by the city.
		fullAddress += (((mStreetNumber != null && mStreetNumber.length() > 0 ? mStreetNumber + " " : "") + (mStreet != null
				&& mStreet.length() > 0 ? mStreet + SEP : "")) + (mCity != null && mCity.length() > 0 ? mCity + SEP : "") + (mPostcode != null && mPostcode
				.length() > 0 ? mPostcode : ""));

		return fullAddress;
	}

	/**
	 * Stops at the street, and the street gets no trailing separator. A trailing separator can
	 * therefore only come from the building or POI parts, which the two checks below remove.
	 */
	public String getFullAddressWithoutPostcodeAndCity() {
		String fullAddress = "";

		fullAddress += (mPOI != null && mPOI.length() > 0 ? mPOI + SEP : "");

		fullAddress += (mBuildingDetails != null && mBuildingDetails.length() > 0 ? mBuildingDetails + SEP : "");

		fullAddress += ((mStreetNumber != null && mStreetNumber.length() > 0 ? mStreetNumber + " " : "") + (mStreet != null && mStreet.length() > 0 ? mStreet
				: ""));

		// Example: building "Flat 2" with no number or street builds "Flat 2, ", which has length
		// 8 > 2, so it is cut back to "Flat 2".
		if (mBuildingDetails != null && mBuildingDetails.length() > 0 && (mStreetNumber == null || mStreetNumber.length() == 0)
				&& (mStreet == null || mStreet.length() == 0) && fullAddress.length() > 2) {
			fullAddress = fullAddress.substring(0, fullAddress.length() - 2);
		}

		// Handles a POI with no street. If a building was also set, the step above has already
		// removed the separator, so endsWith fails and nothing more is cut. Example: "Café, Flat
		// 2, " becomes "Café, Flat 2" once, not twice.
		if (mPOI != null && mPOI.length() > 0 && (mStreetNumber == null || mStreetNumber.length() == 0) && (mStreet == null || mStreet.length() == 0)
				&& fullAddress.endsWith(SEP)) {
			fullAddress = fullAddress.substring(0, fullAddress.length() - 2);
		}

		return fullAddress;
	}

	/**
	 * Leaves out building details and street number but keeps POI, street, city and postcode. An
	 * empty postcode leaves a trailing separator after the city.
	 */
	public String getFullAddressWithoutRefineDetails() {
		String fullAddress = "";

		fullAddress += (mPOI != null && mPOI.length() > 0 ? mPOI + SEP : "");

		fullAddress += ((mStreet != null && mStreet.length() > 0 ? mStreet + SEP : "") + (mCity != null && mCity.length() > 0 ? mCity + SEP : "") + (mPostcode != null && mPostcode
				.length() > 0 ? mPostcode : ""));

		return fullAddress;
	}

	/**
	 * Same as the street/city/postcode tail of getFullAddressWithoutRefineDetails, without the
	 * POI.
	 */
	public String getAddressStreetCityPostcode() {
		String fullAddress = "";
		fullAddress += (mStreet != null && mStreet.length() > 0 ? mStreet + SEP : "") + (mCity != null && mCity.length() > 0 ? mCity + SEP : "") + (mPostcode != null && mPostcode
				.length() > 0 ? mPostcode : "");
		return fullAddress;
	}

	/**
	 * Example: city "Leeds", postcode "LS1" gives "Leeds, LS1"; city alone gives "Leeds, ".
	 */
	public String getAddressCityPostcode() {
		String fullAddress = "";
		fullAddress += (mCity != null && mCity.length() > 0 ? mCity + SEP : "") + (mPostcode != null && mPostcode.length() > 0 ? mPostcode : "");
		return fullAddress;
	}

	// Return first line of address in one string
	public String getFullAddressLine1() {
		String addressLine1 = "";

		if ((mBuildingDetails != null && !mBuildingDetails.equals("")) || (mPOI != null && !mPOI.equals(""))) {
			if (mBuildingDetails != null && !mBuildingDetails.equals("")) {
				// Example: building "Flat 2", number "12", street "High St" gives "Flat 2, 12 High
				// St". A building with no street gives "Flat 2, ".
				addressLine1 = mBuildingDetails + SEP + (mStreetNumber != null && mStreetNumber.length() > 0 ? mStreetNumber + " " : "")
						+ (mStreet != null && mStreet.length() > 0 ? mStreet : "");
			} else {
				addressLine1 = mPOI;
			}
		} else {
			addressLine1 = ((mStreetNumber != null && mStreetNumber.length() > 0 ? mStreetNumber + " " : "") + (mStreet != null && mStreet.length() > 0 ? mStreet
					: ""));
		}

		return addressLine1;
	}

	// Return the rest of the address: from street number onwards if only a
	// POI is set, otherwise city & postcode
	public String getFullAddressLine2() {
		String addressLine2 = "";
		// Must match the branches of getFullAddressLine1 so that the two lines together cover the
		// address without repeating the street.
		if ((mBuildingDetails == null || mBuildingDetails.equals("")) && (mPOI != null && !mPOI.equals(""))) {
			addressLine2 = (mStreetNumber != null && mStreetNumber.length() > 0 ? mStreetNumber + " " : "")
					+ (mStreet != null && mStreet.length() > 0 ? mStreet + SEP : "") + (mCity != null && mCity.length() > 0 ? mCity + SEP : "")
					+ (mPostcode != null && mPostcode.length() > 0 ? mPostcode : "");
		} else {
			addressLine2 = (mCity != null && mCity.length() > 0 ? mCity + SEP : "") + (mPostcode != null && mPostcode.length() > 0 ? mPostcode : "");
		}

		return addressLine2;
	}

	// Checks whether the PlaceData contains enough data to be a complete address
	public boolean isComplete(final Context context) {
		// Starts false, and only one of the matching rules below turns it true.
		boolean completeAddress = false;

		// The postcode rule applies only when the configuration switch is on and the place is not
		// exempt. Exemption needs a non-null country code and a full country name of exactly
		// "Colombia" or "India".
		if (ApplicationConfiguration.getInstance().getFunctionality().isForcePostCodeForAddressEnabled()
				&& !(mCountry != null && mCountryFullName != null && (mCountryFullName.equals("Colombia") || mCountryFullName.equals("India")))) {
			// Check street + street number OR building details + city & postcode,
			// OR POI, city & postcode, OR building details, city & postcode
			if (((mStreet != null && mStreet.length() > 0 && mCity != null && mCity.length() > 0 && mPostcode != null && mPostcode.length() > 0) && ((mBuildingDetails != null && mBuildingDetails
							.length() > 0) || (mStreetNumber != null && mStreetNumber.length() > 0))) ||
					((mPOI != null && mPOI.length() > 0 && mCity != null && mCity.length() > 0 && mPostcode != null && mPostcode.length() > 0) ||
					((mBuildingDetails != null && mBuildingDetails.length() > 0 && mCity != null && mCity.length() > 0 && mPostcode != null && mPostcode
							.length() > 0)))) {
				// Example, switch on: street "High St", number "12", city "Leeds", postcode "LS1"
				// passes the first clause. The same place without number or building fails unless
				// a POI or building with city and postcode is present.
				completeAddress = true;
			}
		} else {
			// Check street + street number OR building details + city, OR POI &
			// city, OR building details & city
			if (((mStreet != null && mStreet.length() > 0 && mCity != null && mCity.length() > 0) && ((mBuildingDetails != null && mBuildingDetails.length() > 0) || (mStreetNumber != null && mStreetNumber
							.length() > 0))) ||
					((mPOI != null && mPOI.length() > 0 && mCity != null && mCity.length() > 0) ||
					(mBuildingDetails != null && mBuildingDetails.length() > 0 && mCity != null && mCity.length() > 0))) {
				// Same three routes as above but without the postcode. Street plus city still
				// needs a number or building details, while a POI or building details with a city
				// is enough alone.
				completeAddress = true;
			}
		}

		return completeAddress;
	}

	/**
	 * Looser than isComplete. A non-empty POI alone passes, and street plus city passes without a
	 * number. Example: street "High St", city "Leeds", switch off is valid here but not complete.
	 */
	public boolean isValid(final Context context) {
		boolean completeAddress = false;

		// This branch returns true before the configuration is read, so the POI clauses in the
		// branches below only matter when the POI is empty.
		if (mPOI != null && mPOI.length() > 0) { // If POI then valid
			completeAddress = true;
		} else if (ApplicationConfiguration.getInstance().getFunctionality().isForcePostCodeForAddressEnabled()
				&& !(mCountry != null && mCountryFullName != null && (mCountryFullName.equals("Colombia") || mCountryFullName.equals("India")))) {
			// Check street, city & postcode, OR building details, city & postcode,
			// OR POI, city & postcode
			if (((mStreet != null && mStreet.length() > 0 && mCity != null && mCity.length() > 0 && mPostcode != null && mPostcode.length() > 0) ||
					((mBuildingDetails != null && mBuildingDetails.length() > 0 && mCity != null && mCity.length() > 0 && mPostcode != null && mPostcode
							.length() > 0))) ||
					((mPOI != null && mPOI.length() > 0 && mCity != null && mCity.length() > 0 && mPostcode != null && mPostcode.length() > 0))) {
				completeAddress = true;
			}
		} else {
			// Check street & city, OR building details & city, OR POI & city
			if (((mStreet != null && mStreet.length() > 0 && mCity != null && mCity.length() > 0)) ||
					((mBuildingDetails != null && mBuildingDetails.length() > 0 && mCity != null && mCity.length() > 0)) ||
					((mPOI != null && mPOI.length() > 0 && mCity != null && mCity.length() > 0))) {
				completeAddress = true;
			}
		}

		return completeAddress;
	}

	// Used to check if a PlaceData has neither city nor postcode
	public boolean isEmpty() {
		// Only city and postcode are checked. A place with just a street or a POI still counts as
		// empty.
		boolean empty = true;

		if ((mCity != null && mCity.length() > 0) || (mPostcode != null && mPostcode.length() > 0)) {
			empty = false;
		}

		return empty;
	}

	/**
	 * Builds a comma-joined area description from a platform geocoder Address, skipping names that
	 * contain, or are contained in, a name already used. Example: locality "Leeds", sub-admin
	 * "West Yorkshire", admin "England" gives "Leeds, West Yorkshire, England".
	 */
	public static String getCityDetailsFromGeocodeAddress(final Address address) {
		String cityDetails = "";
		if (address.getMaxAddressLineIndex() > 2) {
			if (address.getThoroughfare() != null) {
				if (!(address.getAddressLine(1).contains(address.getThoroughfare()) || address.getThoroughfare().contains(address.getAddressLine(1)))) {
					cityDetails += address.getAddressLine(1) + SEP;
				}
			} else {
				cityDetails += address.getAddressLine(1) + SEP;
			}

		}
		if (address.getSubAdminArea() != null && address.getLocality() != null) {
			// Locality and sub-admin area are both added only when neither name contains the
			// other; otherwise only the locality is kept.
			if (!(address.getSubAdminArea().contains(address.getLocality()) || address.getLocality().contains(address.getSubAdminArea()))) {
				cityDetails += address.getLocality() + SEP + address.getSubAdminArea() + SEP;
			} else {
				cityDetails += address.getLocality() + SEP;
			}
		} else if (address.getLocality() != null) {
			cityDetails += address.getLocality() + SEP;
		} else if (address.getSubAdminArea() != null) {
			cityDetails += address.getSubAdminArea() + SEP;
		}
		// The admin area is skipped when it overlaps the locality. With no locality it is added
		// unconditionally, even if it repeats the sub-admin area.
		if (address.getLocality() != null && address.getAdminArea() != null) {
			if (!(address.getAdminArea().contains(address.getLocality()) || address.getLocality().contains(address.getAdminArea()))) {
				cityDetails += address.getAdminArea() + SEP;
			}
		} else if (address.getAdminArea() != null) {
			cityDetails += address.getAdminArea() + SEP;
		}

		// Every appended piece ends with the separator, so cutting at the last comma removes the
		// final ", ". An empty result is returned as "".
		if (cityDetails.contains(",")) {
			cityDetails = cityDetails.substring(0, cityDetails.lastIndexOf(','));
		}

		return cityDetails;
	}

	public static String getAddressDetailsFromGeocodeAddress(final Address address) {
		String addressDetails = "";
		if (address.getThoroughfare() != null && address.getAddressLine(0) != null) {
			if (!address.getAddressLine(0).contains(address.getThoroughfare())) {
				addressDetails = address.getAddressLine(0);
			}
		}
		return addressDetails;
	}

	/**
	 * Example: feature "12" and thoroughfare "High St" give "12 High St". Feature "High St"
	 * overlaps the thoroughfare and gives just "High St". With no thoroughfare the result is "".
	 */
	public static String getStreetDetailsFromGeocodeAddress(final Address address) {
		String streetDetails = "";
		if (address.getThoroughfare() != null && address.getFeatureName() != null) {
			if (!(address.getFeatureName().contains(address.getThoroughfare()) || address.getThoroughfare().contains(address.getFeatureName()))) {
				streetDetails = address.getFeatureName() + " " + address.getThoroughfare();
			} else {
				streetDetails = address.getThoroughfare();
			}
		} else if (address.getThoroughfare() != null) {
			streetDetails = address.getThoroughfare();
		}
		return streetDetails;
	}

	/**
	 * Premises win over the POI, and the POI is used only when premises are null or empty.
	 * formattedAddress must be non-null, because it is split before any check.
	 */
	public static String getAddressDetailsFromGoogleAPI(final String formattedAddress, final String premises, final String poi) {
		String addressDetails = "";

		String firstLineOfFormattedAddress = formattedAddress.split(", ")[0];
		if ((premises == null || premises.equals(""))) {
			if (poi != null && !poi.equals("")) {
				addressDetails = poi;
			} else if (premises != null && !premises.equals("") && firstLineOfFormattedAddress != null && !firstLineOfFormattedAddress.equals("")) {
				if (firstLineOfFormattedAddress.contains(premises)) {
					addressDetails = firstLineOfFormattedAddress;
				}
			}
		} else {
			addressDetails = premises;
		}

		return addressDetails;
	}

	/**
	 * Takes the first non-empty value in this order: sub-administrative area, sub-locality, postal
	 * town, locality. processGoogleAPIResults passes administrative area level 3 as the
	 * sub-administrative area, so level 3 ranks above the locality.
	 */
	public static String getCityFromGoogleAPI(final String formattedAddress, final String street, final String locality, final String administrativeArea,
			final String subAdministrativeArea, final String subLocality, final String postalTown) {
		String cityDetails = "";

		String interimResult = "";

		if (subAdministrativeArea != null && !subAdministrativeArea.equals("")) {
			interimResult = subAdministrativeArea;
		} else if (subLocality != null && !subLocality.equals("")) {
			interimResult = subLocality;
		} else if (postalTown != null && !postalTown.equals("")) {
			interimResult = postalTown;
		} else if (locality != null && !locality.equals("")) {
			interimResult = locality;
		}

		if (interimResult.length() > 0) {
			cityDetails = interimResult;
		} else {
			// Fallback when no area name is known. Example: "12 High St, Leeds, LS1 1AA, UK"
			// splits into 4 parts, so index 1 gives "Leeds". Three or fewer parts leave the city
			// empty.
			String[] formattedAddressSplit = formattedAddress.split(", ");
			final int formattedAddressSplitLength = formattedAddressSplit.length;
			if (formattedAddressSplitLength > 3) {
				// Third from last element of the formatted address
				cityDetails = formattedAddressSplit[formattedAddressSplitLength - 3];
			}
		}

		return cityDetails;
	}

	// Returns a list of addresses, as a response to a google Geocode API call
	public static List<PlaceData> processGoogleAPIResults(final JSONObject result, final boolean breakOnFirstWithValidStreetAddress) throws JSONException {
		// In list mode this returns one place per result. In break mode it returns at most one
		// place: the first result once any route has been seen, or an empty list if no result has
		// a route.
		List<PlaceData> addressList = new ArrayList<PlaceData>();

		boolean foundAtLeastOneAddressWithStreet = false;

		if (result.has("results")) {
			String results = "";
			try {
				// If "results" cannot be read as a string, an empty list is returned instead of
				// throwing.
				results = result.getString("results");
			} catch (Exception e) {
				Logger.LOG("UbiC/PlaceData", "processGoogleAPIResults: 0 results");
				return addressList;
			}
			// Declared outside the loop so that, in break mode, premise, POI, city and area values
			// from earlier results carry into later ones.
			String formattedAddress = "";
			String premise = "";
			String poi = "";
			String subLocality = "";
			String administrativeAreaLevel2 = "";
			String administrativeAreaLevel3 = "";
			String city = "";
			String postalTown = "";
			JSONArray resultsJSON = new JSONArray(results);

			for (int i = 0; i < resultsJSON.length(); i++) {
				PlaceData currentPlaceData = new PlaceData();
				// In list mode each result is its own place, so nothing carries over from the one before.
				if (!breakOnFirstWithValidStreetAddress) {
					formattedAddress = premise = poi = subLocality = administrativeAreaLevel2 = administrativeAreaLevel3 = city = postalTown = "";
				}

				JSONObject currentResultJSON = resultsJSON.getJSONObject(i);
				if (currentResultJSON.has("address_components")) {
					JSONArray currentAddressComponentsJSON = new JSONArray(currentResultJSON.getString("address_components"));

					for (int j = 0; j < currentAddressComponentsJSON.length(); j++) {
						JSONObject currentAddressElementJSON = currentAddressComponentsJSON.getJSONObject(j);

						if (currentAddressElementJSON.has("types")) {
							String currentAddressElementTypes = currentAddressElementJSON.getString("types");
							// "types" is matched as raw JSON text with contains, so order matters.
							// "sublocality" is tested before "locality", because the "locality"
							// test would also match it.
							if (currentAddressElementTypes.contains("postal_code")) { // Postcode
								if (currentAddressElementJSON.has("long_name")) {
									currentPlaceData.setPostcode(currentAddressElementJSON.getString("long_name"));
								}
							} else if (currentAddressElementTypes.contains("sublocality")) { // Sublocality
								if (currentAddressElementJSON.has("long_name")) {
									subLocality = currentAddressElementJSON.getString("long_name");
								}
							} else if (currentAddressElementTypes.contains("country")) { // Country
								if (currentAddressElementJSON.has("short_name")) {
									currentPlaceData.setCountry(currentAddressElementJSON.getString("short_name"));
								}
								if (currentAddressElementJSON.has("long_name")) {
									currentPlaceData.setCountryFullName(currentAddressElementJSON.getString("long_name"));
								}
							} else if (currentAddressElementTypes.contains("locality")) { // City
								if (currentAddressElementJSON.has("long_name")) {
									city = currentAddressElementJSON.getString("long_name");
								}
							} else if (currentAddressElementTypes.contains("postal_town")) { // Postal town
								if (currentAddressElementJSON.has("long_name")) {
									postalTown = currentAddressElementJSON.getString("long_name");
								}
							} else if (currentAddressElementTypes.contains("route")) { // Street
								if (currentAddressElementJSON.has("long_name")) {
									String routeAddressElement = currentAddressElementJSON.getString("long_name");
									currentPlaceData.setStreet(routeAddressElement);
									// This flag is never reset between results, so in break mode
									// the result that first supplies a route is the one that stops
									// the loop.
									foundAtLeastOneAddressWithStreet = true;
								}
							} else if (currentAddressElementTypes.contains("street_number")) { // Street number
								if (currentAddressElementJSON.has("long_name")) {
									currentPlaceData.setStreetNumber(currentAddressElementJSON.getString("long_name"));
								}
							} else if (currentAddressElementTypes.contains("establishment")) { // Premise
								if (currentAddressElementJSON.has("long_name")) {
									premise = currentAddressElementJSON.getString("long_name");
								}
							} else if (currentAddressElementTypes.contains("point_of_interest")) { // POI
								if (currentAddressElementJSON.has("long_name")) {
									poi = currentAddressElementJSON.getString("long_name");
								}
							} else if (currentAddressElementTypes.contains("administrative_area_level_2")) { // Admin area
								if (currentAddressElementJSON.has("long_name")) {
									administrativeAreaLevel2 = currentAddressElementJSON.getString("long_name");
								}
							} else if (currentAddressElementTypes.contains("administrative_area_level_3")) { // Admin area
								if (currentAddressElementJSON.has("long_name")) {
									administrativeAreaLevel3 = currentAddressElementJSON.getString("long_name");
								}
							}
						}
					}
				}

				if (currentResultJSON.has("formatted_address")) {
					formattedAddress = currentResultJSON.getString("formatted_address");
				}

				// Save data to individual PlaceData
				if (currentResultJSON.has("types")) {
					String currentResultTypes = currentResultJSON.getString("types");
					// A locality result with no premise, POI, street or postcode gets the city
					// name as its POI. That makes isValid accept it and gives getFullAddressLine1
					// something to show.
					if (currentResultJSON.getString("types").contains("locality")) {
						if (premise.equals("") && poi.equals("")) {
							if ((currentPlaceData.getStreet() == null || currentPlaceData.getStreet().equals("")) && (currentPlaceData.getPostcode() == null || currentPlaceData
									.getPostcode().equals(""))) {
								currentPlaceData.setPOI(city);
							}
						}
					}
					currentPlaceData.setPlaceTypes(currentResultTypes);
				}

				// Runs after formattedAddress is read, since both helpers fall back on it. In
				// break mode a result without "formatted_address" reuses the previous result's
				// text.
				currentPlaceData.setBuildingDetails(getAddressDetailsFromGoogleAPI(formattedAddress, premise, poi));

				currentPlaceData.setCity(getCityFromGoogleAPI(formattedAddress, currentPlaceData.getStreet(), city, administrativeAreaLevel2,
						administrativeAreaLevel3, subLocality, postalTown));

				// geometry and location are read as strings and parsed again into objects;
				// latitude and longitude stay at 0 when absent.
				if (currentResultJSON.has("geometry")) {
					String currentGeometries = currentResultJSON.getString("geometry");
					JSONObject currentGeometriesJSON = new JSONObject(currentGeometries);
					if (currentGeometriesJSON.has("location")) {
						String currentLocation = currentGeometriesJSON.getString("location");
						JSONObject currentLocationJSON = new JSONObject(currentLocation);

						if (currentLocationJSON.has("lat")) {
							currentPlaceData.setLatitude(currentLocationJSON.getDouble("lat"));
						}
						if (currentLocationJSON.has("lng")) {
							currentPlaceData.setLongitude(currentLocationJSON.getDouble("lng"));
						}
					}
				}

				currentPlaceData.setGoogleSearchResult(true);

				// In break mode, results seen before any route are dropped, not added.
				if (breakOnFirstWithValidStreetAddress && foundAtLeastOneAddressWithStreet) {
					addressList.add(currentPlaceData);
					break;
				} else if (!breakOnFirstWithValidStreetAddress) {
					addressList.add(currentPlaceData);
				}
			}
		}

		return addressList;
	}

	public static List<PlaceData> processPostcodeAPIResults(final JSONObject result) throws JSONException {
		// Each premise becomes one place that shares the lookup's street ("address_1"), town and
		// postcode, and is flagged as a Google search result.
		List<PlaceData> addressList = new ArrayList<PlaceData>();

		String path = null;
		String city = null;
		String postcode = null;
		// The full country name is stored through setCountry, the field that holds the short code
		// in Google results. The full-name field stays null, so isComplete's country exemption
		// never applies to these places.
		String country = "United Kingdom";

		// A missing "ok" key is logged; "ok" set to false returns an empty list without logging.
		if (result.has("ok")) {
			Boolean ok = result.getBoolean("ok");
			if (ok) {
				if (result.has("data")) {
					JSONObject data = new JSONObject(result.getString("data"));
					if (data.has("address_1")) {
						path = data.getString("address_1");
					}
					if (data.has("town")) {
						city = data.getString("town");
					}
					if (data.has("postcode")) {
						postcode = data.getString("postcode");
					}
					if (data.has("premise_data")) {
						JSONArray premiseArray = new JSONArray(data.getString("premise_data"));
						for (int i = 0; i < premiseArray.length(); i++) {
							String org = null;
							String building = null;
							String number = null;
							JSONObject premise = premiseArray.getJSONObject(i);
							if (premise.has("org")) {
								org = premise.getString("org").trim();
							}
							if (premise.has("building")) {
								if (org == null || org.equals("")) {
									building = premise.getString("building").trim();
								} else {
									// Example: org "Acme", building "Unit 3" gives "Acme, Unit 3".
									building = org + ", " + premise.getString("building").trim();
								}
								// Clearing org here means the org-only fallback below is used only
								// when the premise has no "building" key.
								org = null;
							}
							if (premise.has("number")) {
								number = premise.getString("number");
							}

							PlaceData place = new PlaceData();
							if (building != null && !building.equals("")) {
								place.setBuildingDetails(building);
							} else if (org != null && !org.equals("")) {
								place.setBuildingDetails(org);
							}
							place.setCity(city);
							place.setCountry(country);
							place.setPostcode(postcode);
							place.setStreet(path);
							if (number != null) {
								place.setStreetNumber(number);
							}
							place.setGoogleSearchResult(true);
							addressList.add(place);
						}
					}
				}
			}
		} else {
			Logger.LOG("DEBUG", "No postcode results found");
		}

		return addressList;
	}

	// PARCELABLE METHODS

	public PlaceData(final Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them; any change to one side must
		// be mirrored on the other.
		super();

		mId = in.readInt();
		mName = in.readString();
		mBuildingDetails = in.readString();
		mPOI = in.readString();
		mStreetNumber = in.readString();
		mStreet = in.readString();
		mCity = in.readString();
		mPostcode = in.readString();
		mCountry = in.readString();
		mCountryFullName = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mType = in.readInt();
		mPlaceId = in.readInt();
		mLocationId = in.readInt();
		mPlaceTypes = in.readString();

		// The array length must match the four booleans written, in the same order: recent,
		// Google, SimpleGeo, favourite.
		boolean[] myBooleanArr = new boolean[4];
		in.readBooleanArray(myBooleanArr);
		mIsRecent = myBooleanArr[0];
		mIsGoogleSearchResult = myBooleanArr[1];
		mIsSimpleGeoSearchResult = myBooleanArr[2];
		isFavourite = myBooleanArr[3];
		distance = in.readDouble();
		
	}

	/**
	 * Android calls this to rebuild instances and arrays of PlaceData when a Parcel is read back.
	 */
	public static final Parcelable.Creator<PlaceData> CREATOR = new Parcelable.Creator<PlaceData>() {
		public PlaceData createFromParcel(final Parcel in) {
			return new PlaceData(in);
		}

		public PlaceData[] newArray(final int size) {
			return new PlaceData[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so the flags are zero.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(mId);
		out.writeString(mName);
		out.writeString(mBuildingDetails);
		out.writeString(mPOI);
		out.writeString(mStreetNumber);
		out.writeString(mStreet);
		out.writeString(mCity);
		out.writeString(mPostcode);
		out.writeString(mCountry);
		out.writeString(mCountryFullName);
		// Unboxes the coordinates, so both must be non-null here.
		out.writeDouble(mLatitude);
		out.writeDouble(mLongitude);
		out.writeInt(mType);
		out.writeInt(mPlaceId);
		out.writeInt(mLocationId);
		out.writeString(mPlaceTypes);
		// Packs the four flags into one array, read back in the same order by the Parcel
		// constructor.
		out.writeBooleanArray(new boolean[] {mIsRecent, mIsGoogleSearchResult, mIsSimpleGeoSearchResult, isFavourite });
		out.writeDouble(distance);
	}

	public boolean isAtSameLocationAsPlace(final PlaceData place) {
		boolean atSameLocation = false;

		// A null place or a null coordinate on the other place gives false rather than a
		// comparison.
		if (place == null || place.getLatitude() == null || place.getLongitude() == null) {
			atSameLocation = false;
		} else {
			LatLng coordinate = new LatLng(place.getLatitude(), place.getLongitude());
			atSameLocation = isAtCoordinate(coordinate);
		}

		return atSameLocation;
	}

	public boolean isAtCoordinate(final LatLng coordinate) {
		boolean atCoordinate = false;
		// Tolerance in degrees, applied to each axis with a strict less-than. Example: 51.5000005
		// against 51.5 differs by 0.0000005 and matches.
		final double leeway = 0.000001;
		boolean atSameLatitude = false;
		boolean atSameLongitude = false;

		if (coordinate != null) {
			if (Math.abs(coordinate.latitude - mLatitude) < leeway) {
				atSameLatitude = true;
			}

			if (Math.abs(coordinate.longitude - mLongitude) < leeway) {
				atSameLongitude = true;
			}

			if (atSameLatitude && atSameLongitude) {
				atCoordinate = true;
			}
		}

		return atCoordinate;
	}
	
	@Override
	public boolean equals(final Object o){
		boolean equal = false;
		// Compares only getFullAddress ignoring case, so coordinates, name, country and ids play
		// no part. Two places with every address part empty both give "" and are equal.
		if(o!=null && o instanceof PlaceData){			
			String fullAddress = ((PlaceData) o).getFullAddress();			
			equal = getFullAddress().equalsIgnoreCase(fullAddress);			
		}
		return equal;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		String fullAddress = getFullAddress();
		for (int i = 0; i < fullAddress.length(); i++) {
			// Folding each character through upper and then lower case mirrors the per-character
			// comparison of equalsIgnoreCase. Places that compare equal therefore get the same
			// hash, which hash-based collections rely on.
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(fullAddress.charAt(i)));
		}
		return hash;
	}
}
