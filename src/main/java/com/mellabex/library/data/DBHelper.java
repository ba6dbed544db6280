package com.mellabex.library.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.model.JourneyData;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's database: key/value preferences too large for the shared preferences, the
 * customer's favourite and recent places, favourite journeys, cab companies called or kept as
 * favourites, and stored card security codes.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "mellabex.db";
	private static final int DB_VERSION = 1;

	/** Company rows: kept as favourite, or called (the call history). */
	private static final int CAB_FAVOURITE = 0;
	private static final int CAB_HISTORY = 1;

	private static DBHelper mInstance = null;

	public static synchronized DBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE prefs (pref_key TEXT PRIMARY KEY, pref_value TEXT)");
		db.execSQL("CREATE TABLE fav_locations (id INTEGER PRIMARY KEY AUTOINCREMENT, is_recent INTEGER, full_address TEXT, "
				+ "name TEXT, poi TEXT, building TEXT, street_number TEXT, street TEXT, city TEXT, postcode TEXT, country TEXT, "
				+ "country_full TEXT, latitude REAL, longitude REAL, location_id INTEGER, place_types TEXT)");
		db.execSQL("CREATE TABLE fav_bookings (id INTEGER PRIMARY KEY AUTOINCREMENT, booking_id INTEGER, name TEXT, journey TEXT)");
		db.execSQL("CREATE TABLE cab_companies (id INTEGER PRIMARY KEY AUTOINCREMENT, company_id TEXT, name TEXT, phone TEXT, "
				+ "type INTEGER, added INTEGER)");
		db.execSQL("CREATE TABLE cvv (profile_id INTEGER PRIMARY KEY, cvv TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// PREFERENCES

	/** "" when the key has no value. */
	public synchronized String getPrefValue(String key) {
		String value = "";
		Cursor c = getReadableDatabase().query("prefs", new String[] { "pref_value" }, "pref_key = ?", new String[] { key }, null, null, null);
		if (c.moveToFirst() && !c.isNull(0)) {
			value = c.getString(0);
		}
		c.close();
		return value;
	}

	public synchronized void addPref(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("pref_key", key);
		values.put("pref_value", value);
		getWritableDatabase().insertWithOnConflict("prefs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// FAVOURITE AND RECENT PLACES

	/**
	 * Keeps a place the customer went from or to (recent) or marked (favourite). A place that
	 * is not a valid address, or is already kept the same way, is not added again.
	 */
	public synchronized void addToFavoriteLocation(Context context, PlaceData place, boolean isRecent) {
		if (place == null || !place.isValid(context)) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		String fullAddress = place.getFullAddress().toLowerCase(LocaleUtils.getAppLocale());
		Cursor c = db.query("fav_locations", new String[] { "id" }, "full_address = ? AND is_recent = ?",
				new String[] { fullAddress, isRecent ? "1" : "0" }, null, null, null);
		boolean exists = c.moveToFirst();
		c.close();
		if (exists) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("is_recent", isRecent ? 1 : 0);
		values.put("full_address", fullAddress);
		values.put("name", place.getName());
		values.put("poi", place.getPOI());
		values.put("building", place.getBuildingDetails());
		values.put("street_number", place.getStreetNumber());
		values.put("street", place.getStreet());
		values.put("city", place.getCity());
		values.put("postcode", place.getPostcode());
		values.put("country", place.getCountry());
		values.put("country_full", place.getCountryFullName());
		values.put("latitude", place.getLatitude());
		values.put("longitude", place.getLongitude());
		values.put("location_id", place.getLocationId());
		values.put("place_types", place.getPlaceTypes());
		db.insert("fav_locations", null, values);
	}

	/**
	 * The favourites, and the recents too when asked, newest first. Each place's id is its row
	 * id, which removeFavoriteLocation takes.
	 */
	public synchronized List<PlaceData> getFavLocationList(boolean includeRecents) {
		List<PlaceData> places = new ArrayList<PlaceData>();
		Cursor c = getReadableDatabase().query("fav_locations", null, includeRecents ? null : "is_recent = 0", null, null, null, "id DESC");
		while (c.moveToNext()) {
			PlaceData place = new PlaceData();
			place.setId(c.getInt(c.getColumnIndex("id")));
			place.setRecent(c.getInt(c.getColumnIndex("is_recent")) == 1);
			place.setName(c.getString(c.getColumnIndex("name")));
			place.setPOI(c.getString(c.getColumnIndex("poi")));
			place.setBuildingDetails(c.getString(c.getColumnIndex("building")));
			place.setStreetNumber(c.getString(c.getColumnIndex("street_number")));
			place.setStreet(c.getString(c.getColumnIndex("street")));
			place.setCity(c.getString(c.getColumnIndex("city")));
			place.setPostcode(c.getString(c.getColumnIndex("postcode")));
			place.setCountry(c.getString(c.getColumnIndex("country")));
			place.setCountryFullName(c.getString(c.getColumnIndex("country_full")));
			place.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
			place.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
			place.setLocationId(c.getInt(c.getColumnIndex("location_id")));
			place.setPlaceTypes(c.getString(c.getColumnIndex("place_types")));
			places.add(place);
		}
		c.close();
		return places;
	}

	public synchronized void removeFavoriteLocation(int id) {
		getWritableDatabase().delete("fav_locations", "id = ?", new String[] { String.valueOf(id) });
	}

	// FAVOURITE JOURNEYS

	/**
	 * Keeps the journey under its name. Returns false, adding nothing, when a favourite journey
	 * already has that name. The journey is kept without a status.
	 */
	public synchronized boolean addToFavoriteBooking(JourneyData journey) throws JSONException {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query("fav_bookings", new String[] { "id" }, "lower(name) = lower(?)", new String[] { journey.getJourneyName() },
				null, null, null);
		boolean exists = c.moveToFirst();
		c.close();
		if (exists) {
			return false;
		}
		JSONObject json = journey.toJson();
		json.remove("statusId");
		ContentValues values = new ContentValues();
		values.put("booking_id", journey.getId());
		values.put("name", journey.getJourneyName());
		values.put("journey", json.toString());
		db.insert("fav_bookings", null, values);
		return true;
	}

	public synchronized boolean isBookingInFavourite(int bookingId) {
		Cursor c = getReadableDatabase().query("fav_bookings", new String[] { "id" }, "booking_id = ?",
				new String[] { String.valueOf(bookingId) }, null, null, null);
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * The favourite journeys, newest first, each with its name and no status. A stored journey
	 * that can't be read is left out.
	 */
	public synchronized ArrayList<BookingData> getFavoriteBookingList() {
		ArrayList<BookingData> journeys = new ArrayList<BookingData>();
		Cursor c = getReadableDatabase().query("fav_bookings", new String[] { "name", "journey" }, null, null, null, null, "id DESC");
		while (c.moveToNext()) {
			BookingData journey = new BookingData();
			try {
				journey.fromJson(new JSONObject(c.getString(1)));
				journey.setJourneyName(c.getString(0));
				journeys.add(journey);
			} catch (JSONException e) {
				Logger.LOG("UbiC/DBHelper", "getFavoriteBookingList: " + e.toString());
			} catch (ParseException e) {
				Logger.LOG("UbiC/DBHelper", "getFavoriteBookingList: " + e.toString());
			}
		}
		c.close();
		return journeys;
	}

	// CAB COMPANIES

	/**
	 * Adds the company to the call history (type 1), one row per call, or to the favourites
	 * (type 0), once.
	 */
	public synchronized void addCabCompany(CompanyData company, int type) {
		if (type == CAB_FAVOURITE && isCabInFavorite(company.getCompanyId())) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("company_id", company.getCompanyId());
		values.put("name", company.getCompanyName());
		values.put("phone", company.getOrderPhone());
		values.put("type", type == CAB_HISTORY ? CAB_HISTORY : CAB_FAVOURITE);
		values.put("added", System.currentTimeMillis());
		getWritableDatabase().insert("cab_companies", null, values);
	}

	public synchronized boolean isCabInFavorite(String companyId) {
		Cursor c = getReadableDatabase().query("cab_companies", new String[] { "id" }, "company_id = ? AND type = ?",
				new String[] { companyId, String.valueOf(CAB_FAVOURITE) }, null, null, null);
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	// CARDS

	/** Forgets the security code stored for the card. */
	public synchronized void deleteCVV(PaymentData card) {
		getWritableDatabase().delete("cvv", "profile_id = ?", new String[] { String.valueOf(card.getProfileId()) });
	}
}
