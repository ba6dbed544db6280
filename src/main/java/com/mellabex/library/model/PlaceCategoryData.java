package com.mellabex.library.model;

import android.content.Context;
import android.location.Location;

import com.mellabex.library.location.MyLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of places shown as one tab of the search: the user's recents (id -1) and favourites
 * (id -2), or one public category, whose id is the hash code of its name (so "Airport" is
 * 672986283 and "Train Station" -258814244). Each place carries its category id as its id and the
 * server's location id as its location id.
 */
public class PlaceCategoryData {

	private int mId;
	private List<PlaceData> mPlaces = new ArrayList<PlaceData>();

	public PlaceCategoryData(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public List<PlaceData> getPlaces() {
		return mPlaces;
	}

	/**
	 * Sorts the locations of a /locations or /places/search/ answer into categories, adding to
	 * the given list (a new one when null) and returning it. "location" holds an array of
	 * locations or a single one. User locations go to recents or favourites by their flags; a
	 * user location that is neither (such as home) is left out. Public places go to the category
	 * they name.
	 */
	public static List<PlaceCategoryData> processMellaBexLocationsResult(List<PlaceCategoryData> list, Context context,
			JSONObject result, boolean isUserLocations) throws JSONException {
		if (list == null) {
			list = new ArrayList<PlaceCategoryData>();
		}
		if (!result.has("location")) {
			return list;
		}
		JSONArray locations = result.optJSONArray("location");
		if (locations == null) {
			locations = new JSONArray();
			locations.put(result.getJSONObject("location"));
		}

		for (int i = 0; i < locations.length(); i++) {
			JSONObject json = locations.getJSONObject(i);
			int categoryId;
			if (isUserLocations) {
				if (isFlagSet(json, "isFavourite")) {
					categoryId = -2;
				} else if (isFlagSet(json, "isRecent")) {
					categoryId = -1;
				} else {
					continue;
				}
			} else {
				categoryId = json.optString("category", "").hashCode();
			}

			PlaceData place = placeFromJson(json);
			place.setId(categoryId);
			place.setIsFavourite(categoryId == -2);
			place.setRecent(categoryId == -1);
			float[] distance = new float[1];
			Location.distanceBetween(MyLocation.getLocationLat(), MyLocation.getLocationLong(), place.getLatitude(),
					place.getLongitude(), distance);
			place.setDistance(distance[0]);

			PlaceCategoryData category = null;
			for (PlaceCategoryData c : list) {
				if (c.getId() == categoryId) {
					category = c;
					break;
				}
			}
			if (category == null) {
				category = new PlaceCategoryData(categoryId);
				list.add(category);
			}
			category.getPlaces().add(place);
		}
		return list;
	}

	/**
	 * A place in the shape the backend uses for locations (the one saveFavouitePlace posts):
	 * "NA" as street or street number means none.
	 */
	static PlaceData placeFromJson(JSONObject json) throws JSONException {
		PlaceData place = new PlaceData();
		place.setLocationId(json.optInt("id", 0));
		place.setName(json.optString("name", ""));
		place.setPOI(json.optString("poi", ""));
		place.setBuildingDetails(json.optString("addressDetails", ""));
		String streetNumber = json.optString("streetNumber", "");
		place.setStreetNumber(streetNumber.equals("NA") ? "" : streetNumber);
		String street = json.optString("street", "");
		place.setStreet(street.equals("NA") ? "" : street);
		place.setCity(json.optString("city", ""));
		place.setPostcode(json.optString("postcode", ""));
		place.setCountry(json.optString("country", ""));
		place.setCountryFullName(json.optString("countryFullName", ""));
		place.setLatitude(json.has("latitude") ? json.getDouble("latitude") : 0d);
		place.setLongitude(json.has("longitude") ? json.getDouble("longitude") : 0d);
		return place;
	}

	static JSONObject placeToJson(PlaceData place) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", place.getLocationId());
		json.put("name", place.getName());
		json.put("poi", place.getPOI());
		json.put("addressDetails", place.getBuildingDetails());
		json.put("streetNumber", place.getStreetNumber());
		json.put("street", place.getStreet());
		json.put("city", place.getCity());
		json.put("postcode", place.getPostcode());
		json.put("country", place.getCountry());
		json.put("countryFullName", place.getCountryFullName());
		json.put("latitude", place.getLatitude());
		json.put("longitude", place.getLongitude());
		return json;
	}

	/** The backend sends flags as "1"/"0" strings or as booleans. */
	private static boolean isFlagSet(JSONObject json, String key) {
		String value = json.optString(key, "");
		return value.equals("1") || value.equalsIgnoreCase("true");
	}
}
