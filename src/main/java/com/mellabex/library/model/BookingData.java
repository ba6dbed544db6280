/*
 * Carries one booking through its life: draft, quoted, submitted, then tracked or kept as a
 * favourite. Backend JSON comes in through fromJson, which reads the journey fields and then the
 * quote through readQuote. fromQuoteJson also uses readQuote, but first clears the earlier prices.
 * toJson builds on toJsonForBooking, so the fields sent to quote and book are written in one
 * place. saveCurrentJourney stores the toJson string in the shared preferences. The Parcel
 * constructor and writeToParcel must keep the same field order, and the id and journey name come
 * from JourneyData.
 */
package com.mellabex.library.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.LocaleUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A booking: the journey (pick-up, drop-off, time, vehicle, passengers), its quote and, once
 * booked, what the backend tells about it. Passed between screens as a Parcelable under its class
 * name. A booking not yet submitted, or kept as a favourite, has no status (null).
 */
public class BookingData extends JourneyData implements Parcelable {

	/** Payment types as the backend names them; getPaymentType gives 1 card, 2 prepaid, 0 cash. */
	private static final String PAYMENT_CARD = "card_or_epayment";
	private static final String PAYMENT_PREPAID = "prepaid";
	/** Id of the public places category "Airport" (its name's hash code). */
	private static final int AIRPORT_CATEGORY_ID = 672986283;
	/** Dates go both ways as local time; the Z is literal, as CommonUtils.getDate reads it. */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private int mCustomerId;
	/**
	 * Boxed so that "no status" is null rather than 0; a status of 0 from the backend stays
	 * distinct from a booking never submitted.
	 */
	private Integer mStatusId = null;
	private Date mDate;
	private boolean mAsap;
	private String mCreated;
	/**
	 * Places start as empty objects, not null; setFrom and setTo can still store null, which is
	 * why the address and JSON methods check for it.
	 */
	private PlaceData mFrom = new PlaceData();
	private PlaceData mTo = new PlaceData();
	private VehicleTypeData mVehicleType = new VehicleTypeData();
	/**
	 * A new booking counts one passenger until the user changes it.
	 */
	private int mJourneyPassengers = 1;
	private int mLargeLuggage = 0;
	private JourneyOptionalData mJourneyOptionalData = new JourneyOptionalData();
	private int mPriorityCompanyId;
	private String mVoucherCode = "";

	/**
	 * 0 means no quote has been taken; toJsonForBooking sends it either way.
	 */
	private int mQuoteId;
	/**
	 * Prices are boxed so that a field the backend left out stays null; getFormattedQuote relies
	 * on that to pick between the minimum and the maximum.
	 */
	private Double mPrice;
	private Double mMinPrice;
	private Double mMaxPrice;
	private String mCurrency = "";
	/** Price with the voucher for each payment type; null without a voucher, -1 if it does not apply. */
	private Double mCashDiscount;
	private Double mCardDiscount;
	private Double mPrepaidDiscount;
	/**
	 * Each payment type counts as offered unless a quote says otherwise; fromQuoteJson restores
	 * these to true before reading.
	 */
	private boolean mHasCash = true;
	private boolean mHasCard = true;
	private boolean mHasPrepaid = true;
	private String mErrorMessage = "";
	/**
	 * Default fare type, also restored by fromQuoteJson when a quote answer gives none.
	 */
	private String mFareType = "fixed_point_to_point";
	/**
	 * Code kept as an int; fromJson maps the backend's string to it and toJson maps it back.
	 */
	private int mPaymentType;

	private String mCompanyName = "";
	private String mCompanyPhone = "";
	/** Journey time in minutes. */
	private int mEstimatedTime;
	private boolean mHasRating;
	private boolean mHasDriver;
	private boolean mHasLoyaltyToken;
	private String mVehicleRegistrationPlate;

	private boolean mForOtherCustomer;
	private String mOtherCustomerFirstName = "";
	private String mOtherCustomerLastName = "";
	private String mOtherCustomerPhone = "";
	private String mOtherCustomerPhoneCode = "";

	public BookingData() {
		super();
	}

	/**
	 * A pick-up time can be booked when it is set and not yet past.
	 */
	public static boolean isDateAcceptable(Date date) {
		// The check is strict: a time equal to now or earlier fails, and so does null.
		return date != null && date.after(new Date());
	}

	/**
	 * Keeps the customer's live booking (status 2) in the preferences; null clears it.
	 */
	public static void saveCurrentJourney(BookingData booking) {
		SharedPreferences.Editor editor = MellabexLib.getSharedPrefs().edit();
		if (booking == null) {
			editor.remove("current_journey");
		} else {
			try {
				// Stores the full toJson form, so a later fromJson on the stored string restores
				// the status, quote and company fields as well.
				editor.putString("current_journey", booking.toJson().toString());
			} catch (JSONException e) {
				// On a JSON failure the key is removed, so an earlier journey is not left stored
				// in place of this one.
				editor.remove("current_journey");
			}
		}
		// commit writes at once, so a read straight after this call sees the new value or the
		// removal.
		editor.commit();
	}

	/**
	 * Sets every field the JSON has and leaves the others as they are. The shape is the
	 * backend's booking (see toJson).
	 */
	public void fromJson(JSONObject json) throws JSONException, ParseException {
		// Each field is guarded by has(), so a partial answer updates only what it carries; a key
		// of the wrong type makes getInt or getString throw JSONException.
		if (json.has("id")) setId(json.getInt("id"));
		if (json.has("customerId")) mCustomerId = json.getInt("customerId");
		if (json.has("statusId")) mStatusId = json.getInt("statusId");
		// Parsed through CommonUtils.getDate, the reader that DATE_FORMAT is written for; a bad
		// string throws the declared ParseException.
		if (json.has("date")) mDate = CommonUtils.getDate(json.getString("date"));
		if (json.has("asap")) mAsap = json.getBoolean("asap");
		if (json.has("created")) mCreated = json.getString("created");
		if (json.has("origin")) mFrom = readPlace(json.getJSONObject("origin"));
		if (json.has("destination")) mTo = readPlace(json.getJSONObject("destination"));
		// Gets the whole booking object, not just vehicleCategory, because the service level is a
		// sibling key.
		if (json.has("vehicleCategory")) mVehicleType = readVehicleType(json);
		if (json.has("passengers")) mJourneyPassengers = json.getInt("passengers");
		if (json.has("largeLuggage")) mLargeLuggage = json.getInt("largeLuggage");
		if (json.has("comments")) mJourneyOptionalData.setComments(json.getString("comments"));
		if (json.has("flightNumber")) mJourneyOptionalData.setFlightNo(json.getString("flightNumber"));
		if (json.has("priorityCompanyId")) mPriorityCompanyId = json.getInt("priorityCompanyId");
		if (json.has("voucherCode")) mVoucherCode = json.getString("voucherCode");
		if (json.has("journeyName")) setJourneyName(json.getString("journeyName"));

		// Unlike fromQuoteJson, no reset happens first, so quote fields the answer lacks keep
		// their earlier values.
		readQuote(json);
		if (json.has("paymentTypeId")) {
			String payment = json.getString("paymentTypeId");
			// "card_or_epayment" gives 1 and "prepaid" gives 2; "cash" or any other string gives
			// 0, which toJson writes back as "cash".
			mPaymentType = payment.equals(PAYMENT_CARD) ? 1 : payment.equals(PAYMENT_PREPAID) ? 2 : 0;
		}

		if (json.has("companyName")) mCompanyName = json.getString("companyName");
		if (json.has("companyPhone")) mCompanyPhone = json.getString("companyPhone");
		if (json.has("estimatedTime")) mEstimatedTime = json.getInt("estimatedTime");
		if (json.has("hasRating")) mHasRating = json.getBoolean("hasRating");
		// Only the key's presence counts and its content is not read; fromJson never sets this
		// back to false.
		if (json.has("driver")) mHasDriver = true;
		if (json.has("hasLoyaltyToken")) mHasLoyaltyToken = json.getBoolean("hasLoyaltyToken");
		if (json.has("numberPlate")) mVehicleRegistrationPlate = json.getString("numberPlate");
		// Missing name or phone parts become empty strings; if the key is absent, the lead
		// passenger fields keep their earlier values.
		if (json.has("otherCustomer")) {
			JSONObject other = json.getJSONObject("otherCustomer");
			mForOtherCustomer = true;
			mOtherCustomerFirstName = other.optString("firstName", "");
			mOtherCustomerLastName = other.optString("lastName", "");
			mOtherCustomerPhone = other.optString("phone", "");
			mOtherCustomerPhoneCode = other.optString("phoneCode", "");
		}
	}

	/**
	 * Takes the prices of a quote answer (same names as in the booking), replacing those of an
	 * earlier quote: a field the answer lacks is cleared, so an answer without a quote leaves the
	 * booking unquoted (quote id 0).
	 */
	public void fromQuoteJson(JSONObject json) throws JSONException {
		// Every field that readQuote can set is put back to its start value first, so nothing from
		// an earlier quote survives. For example, an answer with price but no cashDiscount leaves
		// mCashDiscount null.
		mQuoteId = 0;
		mPrice = null;
		mMinPrice = null;
		mMaxPrice = null;
		mCashDiscount = null;
		mCardDiscount = null;
		mPrepaidDiscount = null;
		mHasCash = true;
		mHasCard = true;
		mHasPrepaid = true;
		mErrorMessage = "";
		mCurrency = "";
		mFareType = "fixed_point_to_point";
		readQuote(json);
	}

	/**
	 * Shared by fromJson and fromQuoteJson, since a quote answer and a booking use the same names
	 * for these fields.
	 */
	private void readQuote(JSONObject json) throws JSONException {
		if (json.has("quoteId")) mQuoteId = json.getInt("quoteId");
		if (json.has("price")) mPrice = json.getDouble("price");
		if (json.has("minPrice")) mMinPrice = json.getDouble("minPrice");
		if (json.has("maxPrice")) mMaxPrice = json.getDouble("maxPrice");
		if (json.has("currency")) mCurrency = json.getString("currency");
		if (json.has("cashDiscount")) mCashDiscount = json.getDouble("cashDiscount");
		if (json.has("cardDiscount")) mCardDiscount = json.getDouble("cardDiscount");
		if (json.has("prepaidDiscount")) mPrepaidDiscount = json.getDouble("prepaidDiscount");
		if (json.has("hasCash")) mHasCash = json.getBoolean("hasCash");
		if (json.has("hasCard")) mHasCard = json.getBoolean("hasCard");
		if (json.has("hasPrepaid")) mHasPrepaid = json.getBoolean("hasPrepaid");
		if (json.has("errorMessage")) mErrorMessage = json.getString("errorMessage");
		if (json.has("fareTypeId")) mFareType = json.getString("fareTypeId");
	}

	/**
	 * Everything fromJson reads, in the same shape.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		// Starts from the booking form, so the journey, voucher, quote id and lead passenger
		// fields appear here in the shape toJsonForBooking gives them.
		JSONObject json = toJsonForBooking();
		json.put("id", getId());
		json.put("customerId", mCustomerId);
		// Android's JSONObject.put with a null value removes the key, so a null status, created
		// time, price or plate is left out of the JSON, and fromJson then leaves that field as it
		// is.
		json.put("statusId", mStatusId);
		json.put("created", mCreated);
		json.put("journeyName", getJourneyName());
		json.put("price", mPrice);
		json.put("minPrice", mMinPrice);
		json.put("maxPrice", mMaxPrice);
		json.put("currency", mCurrency);
		json.put("cashDiscount", mCashDiscount);
		json.put("cardDiscount", mCardDiscount);
		json.put("prepaidDiscount", mPrepaidDiscount);
		json.put("hasCash", mHasCash);
		json.put("hasCard", mHasCard);
		json.put("hasPrepaid", mHasPrepaid);
		json.put("errorMessage", mErrorMessage);
		json.put("fareTypeId", mFareType);
		// Reverse of the mapping in fromJson: 1 gives "card_or_epayment", 2 gives "prepaid", and
		// anything else gives "cash".
		json.put("paymentTypeId", mPaymentType == 1 ? PAYMENT_CARD : mPaymentType == 2 ? PAYMENT_PREPAID : "cash");
		json.put("companyName", mCompanyName);
		json.put("companyPhone", mCompanyPhone);
		json.put("estimatedTime", mEstimatedTime);
		json.put("hasRating", mHasRating);
		// An empty object is enough, because fromJson only checks that the key exists.
		if (mHasDriver) json.put("driver", new JSONObject());
		json.put("hasLoyaltyToken", mHasLoyaltyToken);
		json.put("numberPlate", mVehicleRegistrationPlate);
		return json;
	}

	/**
	 * The journey as it is sent to quote and book: places, time, vehicle, passengers, luggage,
	 * flight and comments, voucher, the quote taken and the lead passenger when it is someone
	 * else. The caller adds the payment.
	 */
	public JSONObject toJsonForBooking() throws JSONException {
		JSONObject json = new JSONObject();
		// A null place is left out and not written as an empty object.
		if (mFrom != null) json.put("origin", PlaceCategoryData.placeToJson(mFrom));
		if (mTo != null) json.put("destination", PlaceCategoryData.placeToJson(mTo));
		// A new formatter is made on each call; the time is local, formatted in the app's locale,
		// and ends in a literal Z as DATE_FORMAT sets.
		if (mDate != null) json.put("date", new SimpleDateFormat(DATE_FORMAT, LocaleUtils.getAppLocale()).format(mDate));
		json.put("asap", mAsap);
		// The vehicle and its service level go out as two sibling objects; readVehicleType joins
		// them again and uses service level id 1 when the level is missing.
		if (mVehicleType != null) {
			JSONObject vehicle = new JSONObject();
			vehicle.put("id", mVehicleType.getId());
			vehicle.put("name", mVehicleType.getName());
			vehicle.put("requiredNoticeTime", mVehicleType.getNotice());
			vehicle.put("capacityPassengers", mVehicleType.getPassengersCapacity());
			vehicle.put("capacityLargeLuggage", mVehicleType.getLargeLuggageCapacity());
			vehicle.put("capacitySmallLuggage", mVehicleType.getSmallLuggageCapacity());
			vehicle.put("defaultCategoryForCountry", mVehicleType.isDefault());
			json.put("vehicleCategory", vehicle);
			JSONObject serviceLevel = new JSONObject();
			serviceLevel.put("id", mVehicleType.getServiceLevelId());
			serviceLevel.put("name", mVehicleType.getServiceLevelName());
			json.put("serviceLevel", serviceLevel);
		}
		json.put("passengers", mJourneyPassengers);
		json.put("largeLuggage", mLargeLuggage);
		if (mJourneyOptionalData != null) {
			json.put("comments", mJourneyOptionalData.getComments());
			json.put("flightNumber", mJourneyOptionalData.getFlightNo());
		}
		json.put("priorityCompanyId", mPriorityCompanyId);
		json.put("voucherCode", mVoucherCode);
		// Sent even when 0, which marks a booking without a taken quote.
		json.put("quoteId", mQuoteId);
		// The lead passenger is sent only when the booking is for someone else; otherwise the
		// stored names are kept but not sent.
		if (mForOtherCustomer) {
			JSONObject other = new JSONObject();
			other.put("firstName", mOtherCustomerFirstName);
			other.put("lastName", mOtherCustomerLastName);
			other.put("phone", mOtherCustomerPhone);
			other.put("phoneCode", mOtherCustomerPhoneCode);
			json.put("otherCustomer", other);
		}
		return json;
	}

	private static PlaceData readPlace(JSONObject json) throws JSONException {
		PlaceData place = PlaceCategoryData.placeFromJson(json);
		// placeTypes is added on top of placeFromJson; isAirportBooking reads it.
		if (json.has("placeTypes")) place.setPlaceTypes(json.getString("placeTypes"));
		return place;
	}

	private static VehicleTypeData readVehicleType(JSONObject json) throws JSONException {
		JSONObject vehicle = json.getJSONObject("vehicleCategory");
		// optJSONObject gives null when the key is absent, and then the service level falls back
		// to id 1 with an empty name. Every vehicle field falls back to 0, "" or false.
		JSONObject serviceLevel = json.optJSONObject("serviceLevel");
		return new VehicleTypeData(vehicle.optInt("id", 0), vehicle.optString("name", ""), vehicle.optInt("requiredNoticeTime", 0),
				vehicle.optInt("capacityPassengers", 0), vehicle.optInt("capacityLargeLuggage", 0), vehicle.optInt("capacitySmallLuggage", 0),
				vehicle.optBoolean("defaultCategoryForCountry", false), serviceLevel != null ? serviceLevel.optInt("id", 1) : 1,
				serviceLevel != null ? serviceLevel.optString("name", "") : "");
	}

	// JOURNEY

	public int getCustomerId() {
		return mCustomerId;
	}

	/** Null while the booking has no status: not yet booked, or a favourite. */
	public Integer getStatusId() {
		return mStatusId;
	}

	public void setStatusId(int statusId) {
		mStatusId = statusId;
	}

	/** The pick-up time; null means as soon as possible. */
	public Date getDate() {
		return mDate;
	}

	public void setDateF(Date date) {
		mDate = date;
	}

	public void setAsap(boolean asap) {
		mAsap = asap;
	}

	public String getCreated() {
		return mCreated;
	}

	public PlaceData getFrom() {
		return mFrom;
	}

	public void setFrom(PlaceData from) {
		mFrom = from;
	}

	public PlaceData getTo() {
		return mTo;
	}

	public void setTo(PlaceData to) {
		mTo = to;
	}

	public String getFullFromAddress() {
		return mFrom != null ? mFrom.getFullAddress() : "";
	}

	public String getFullToAddress() {
		return mTo != null ? mTo.getFullAddress() : "";
	}

	public boolean hasOrigin(Context context) {
		return mFrom != null && mFrom.isValid(context);
	}

	public boolean hasDestination(Context context) {
		return mTo != null && mTo.isValid(context);
	}

	/** A pick-up at an airport: a place of the airport category, or one Google types as an airport. */
	public boolean isAirportBooking() {
		// Substring match on the place types string, so any type whose name contains "airport"
		// makes this true.
		return mFrom != null && (mFrom.getId() == AIRPORT_CATEGORY_ID
				|| (mFrom.getPlaceTypes() != null && mFrom.getPlaceTypes().contains("airport")));
	}

	public VehicleTypeData getVehicleType() {
		return mVehicleType;
	}

	public void setVehicleType(VehicleTypeData vehicleType) {
		mVehicleType = vehicleType;
	}

	public int getJourneyPassengers() {
		return mJourneyPassengers;
	}

	public void setJourneyPassengers(int passengers) {
		mJourneyPassengers = passengers;
	}

	/** The passengers booked for. */
	public int getPassenger() {
		// Same value as getJourneyPassengers.
		return mJourneyPassengers;
	}

	public int getLargeLuggage() {
		return mLargeLuggage;
	}

	public void setLargeLuggage(int largeLuggage) {
		mLargeLuggage = largeLuggage;
	}

	public JourneyOptionalData getJourneyOptionalData() {
		return mJourneyOptionalData;
	}

	public void setJourneyOptionalData(JourneyOptionalData journeyOptionalData) {
		mJourneyOptionalData = journeyOptionalData;
	}

	public String getComments() {
		// Null, not empty, when there is no optional data.
		return mJourneyOptionalData != null ? mJourneyOptionalData.getComments() : null;
	}

	public void setPriorityCompanyId(int companyId) {
		mPriorityCompanyId = companyId;
	}

	public String getVoucherCode() {
		return mVoucherCode;
	}

	public void setVoucherCode(String voucherCode) {
		mVoucherCode = voucherCode;
	}

	// QUOTE

	public int getQuoteId() {
		return mQuoteId;
	}

	public Double getPrice() {
		return mPrice;
	}

	/** -1 means no quote could be given and 0 a quote error. */
	public Double getMinPrice() {
		return mMinPrice;
	}

	public void setMinPrice(Double minPrice) {
		mMinPrice = minPrice;
	}

	public Double getMaxPrice() {
		return mMaxPrice;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public Double getCashDiscount() {
		return mCashDiscount;
	}

	public Double getCardDiscount() {
		return mCardDiscount;
	}

	public Double getPrepaidDiscount() {
		return mPrepaidDiscount;
	}

	public boolean hasCash() {
		return mHasCash;
	}

	public boolean hasCard() {
		return mHasCard;
	}

	public boolean hasPrepaid() {
		return mHasPrepaid;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/** "metered" or "fixed_point_to_point". */
	public String getFareType() {
		return mFareType;
	}

	/** 1 card, 2 prepaid, 0 cash. */
	public int getPaymentType() {
		return mPaymentType;
	}

	public String getFormattedPrice(Double price) {
		return CurrencyUtils.getFormattedCurrencyWithSymbol(price, mCurrency);
	}

	/** The quoted price, or the range when the minimum and maximum differ. */
	public String getFormattedQuote() {
		// Both null gives getFormattedPrice(null). Min 10 and max 10 gives one price. Only max 15
		// set gives 15. Min 10 and max 15 goes on to the range form.
		if (mMinPrice == null || mMaxPrice == null || mMinPrice.equals(mMaxPrice)) {
			return getFormattedPrice(mMinPrice != null ? mMinPrice : mMaxPrice);
		}
		return CurrencyUtils.getFormattedCurrencyWithSymbol(mMinPrice, mMaxPrice, mCurrency);
	}

	// BOOKED

	public String getCompanyName() {
		return mCompanyName;
	}

	public String getCompanyPhone() {
		return mCompanyPhone;
	}

	public int getEstimatedTime() {
		return mEstimatedTime;
	}

	public boolean hasRating() {
		return mHasRating;
	}

	public boolean hasDriver() {
		return mHasDriver;
	}

	public boolean hasLoyaltyToken() {
		return mHasLoyaltyToken;
	}

	public String getVehicleRegistrationPlate() {
		return mVehicleRegistrationPlate;
	}

	public void setVehicleRegistrationPlate(String plate) {
		mVehicleRegistrationPlate = plate;
	}

	// LEAD PASSENGER

	public boolean isForOtherCustomer() {
		return mForOtherCustomer;
	}

	public void setForOtherCustomer(boolean forOtherCustomer) {
		mForOtherCustomer = forOtherCustomer;
	}

	public String getOtherCustomerFirstName() {
		return mOtherCustomerFirstName;
	}

	public void setOtherCustomerFirstName(String firstName) {
		mOtherCustomerFirstName = firstName;
	}

	public String getOtherCustomerLastName() {
		return mOtherCustomerLastName;
	}

	public void setOtherCustomerLastName(String lastName) {
		mOtherCustomerLastName = lastName;
	}

	public String getOtherCustomerPhone() {
		return mOtherCustomerPhone;
	}

	public void setOtherCustomerPhone(String phone) {
		mOtherCustomerPhone = phone;
	}

	public String getOtherCustomerPhoneCode() {
		return mOtherCustomerPhoneCode;
	}

	public void setOtherCustomerPhoneCode(String phoneCode) {
		mOtherCustomerPhoneCode = phoneCode;
	}

	// PARCELABLE METHODS

	public BookingData(Parcel in) {
		// Reads follow writeToParcel in order and type.
		setId(in.readInt());
		setJourneyName(in.readString());
		mCustomerId = in.readInt();
		// readValue keeps null, matching writeValue, so a booking without a status stays without
		// one.
		mStatusId = (Integer) in.readValue(Integer.class.getClassLoader());
		Long date = (Long) in.readValue(Long.class.getClassLoader());
		// The date travels as epoch milliseconds in a Long, or null when unset.
		mDate = date != null ? new Date(date) : null;
		mCreated = in.readString();
		mFrom = in.readParcelable(PlaceData.class.getClassLoader());
		mTo = in.readParcelable(PlaceData.class.getClassLoader());
		mVehicleType = in.readParcelable(VehicleTypeData.class.getClassLoader());
		mJourneyPassengers = in.readInt();
		mLargeLuggage = in.readInt();
		mJourneyOptionalData = in.readParcelable(JourneyOptionalData.class.getClassLoader());
		mPriorityCompanyId = in.readInt();
		mVoucherCode = in.readString();
		mQuoteId = in.readInt();
		mPrice = (Double) in.readValue(Double.class.getClassLoader());
		mMinPrice = (Double) in.readValue(Double.class.getClassLoader());
		mMaxPrice = (Double) in.readValue(Double.class.getClassLoader());
		mCurrency = in.readString();
		mCashDiscount = (Double) in.readValue(Double.class.getClassLoader());
		mCardDiscount = (Double) in.readValue(Double.class.getClassLoader());
		mPrepaidDiscount = (Double) in.readValue(Double.class.getClassLoader());
		mErrorMessage = in.readString();
		mFareType = in.readString();
		mPaymentType = in.readInt();
		mCompanyName = in.readString();
		mCompanyPhone = in.readString();
		mEstimatedTime = in.readInt();
		mVehicleRegistrationPlate = in.readString();
		mOtherCustomerFirstName = in.readString();
		mOtherCustomerLastName = in.readString();
		mOtherCustomerPhone = in.readString();
		mOtherCustomerPhoneCode = in.readString();
		// The array length must equal the one writeToParcel writes, which is eight flags. Adding a
		// flag means changing both sides and this size.
		boolean[] flags = new boolean[8];
		in.readBooleanArray(flags);
		mAsap = flags[0];
		mHasCash = flags[1];
		mHasCard = flags[2];
		mHasPrepaid = flags[3];
		mHasRating = flags[4];
		mHasDriver = flags[5];
		mHasLoyaltyToken = flags[6];
		mForOtherCustomer = flags[7];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(getId());
		out.writeString(getJourneyName());
		out.writeInt(mCustomerId);
		out.writeValue(mStatusId);
		// A Long rather than writeLong, so an unset date is carried as null.
		out.writeValue(mDate != null ? Long.valueOf(mDate.getTime()) : null);
		out.writeString(mCreated);
		out.writeParcelable(mFrom, flags);
		out.writeParcelable(mTo, flags);
		out.writeParcelable(mVehicleType, flags);
		out.writeInt(mJourneyPassengers);
		out.writeInt(mLargeLuggage);
		out.writeParcelable(mJourneyOptionalData, flags);
		out.writeInt(mPriorityCompanyId);
		out.writeString(mVoucherCode);
		out.writeInt(mQuoteId);
		out.writeValue(mPrice);
		out.writeValue(mMinPrice);
		out.writeValue(mMaxPrice);
		out.writeString(mCurrency);
		out.writeValue(mCashDiscount);
		out.writeValue(mCardDiscount);
		out.writeValue(mPrepaidDiscount);
		out.writeString(mErrorMessage);
		out.writeString(mFareType);
		out.writeInt(mPaymentType);
		out.writeString(mCompanyName);
		out.writeString(mCompanyPhone);
		out.writeInt(mEstimatedTime);
		out.writeString(mVehicleRegistrationPlate);
		out.writeString(mOtherCustomerFirstName);
		out.writeString(mOtherCustomerLastName);
		out.writeString(mOtherCustomerPhone);
		out.writeString(mOtherCustomerPhoneCode);
		// Flag order is read back by index in the Parcel constructor; keep both in step.
		out.writeBooleanArray(new boolean[] { mAsap, mHasCash, mHasCard, mHasPrepaid, mHasRating, mHasDriver,
				mHasLoyaltyToken, mForOtherCustomer });
	}

	/**
	 * Parcelable needs this creator so screens can rebuild the booking from a Parcel.
	 */
	public static final Parcelable.Creator<BookingData> CREATOR = new Parcelable.Creator<BookingData>() {
		public BookingData createFromParcel(Parcel in) {
			return new BookingData(in);
		}

		public BookingData[] newArray(int size) {
			return new BookingData[size];
		}
	};
}
