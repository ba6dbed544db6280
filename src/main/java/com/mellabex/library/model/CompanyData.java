/*
 * A mutable holder for one company record: a caller builds it with the no-argument constructor and
 * then sets fields one at a time. Setters store each value exactly as given, with no checks, and
 * getters return it unchanged. Distance, favourite, priority, rating and rating count keep Java's
 * 0 or false until they are set.
 */
package com.mellabex.library.model;

/**
 * A cab company from the companies directory. Texts start empty and the position starts at
 * -1000, off the map, until the directory gives one.
 */
public class CompanyData {
	private String mCarSizesBitmask = "";
	private String mCarTypesBitmask = "";
	private String mCompanyAddress1 = "";
	private String mCompanyAddress2 = "";
	private String mCompanyCity = "";
	private String mCompanyCountry = "";
	private String mCompanyId = "";
	private String mCompanyName = "";
	private String mCompanyPostcode = "";
	private String mCompanyState = "";
	private String mCompanyType = "";
	private String mCompanyWebsite = "";
	private String mLicenseAuthority = "";
	private String mLicenseNumber = "";
	private String mOrderEmail = "";
	private String mOrderPhone = "";
	private String mPaymentTypesBitmask = "";
	private String mRowFromWeb = "";
	private String mServicesBitmask = "";
	/**
	 * The value -1000 lies outside both valid ranges (latitude -90..90, longitude -180..180), so
	 * no real coordinate can match it. An unset position must be detected by comparing against
	 * -1000, not 0, because 0,0 is a valid point.
	 */
	private double mCompanyLatitude = -1000;
	private double mCompanyLongitude = -1000;
	/**
	 * Nothing in this class computes this value. It stays 0 until setDistance is called, so a 0
	 * cannot be told apart from a company at the searched point.
	 */
	private double mDistance;
	private boolean mFavorite;
	private int mPriority;
	/**
	 * Nothing clamps this value: setrating stores any float, including values above 10 or below 0.
	 */
	private float mRating;
	/**
	 * This count is kept separately from mRating, so a caller that changes one must update the
	 * other itself.
	 */
	private int mNumRating;

	public CompanyData() {
	}

	public void setCarSizesBitmask(String value) {
		mCarSizesBitmask = value;
	}

	public void setCarTypesBitmask(String value) {
		mCarTypesBitmask = value;
	}

	public String getCompanyAddress1() {
		return mCompanyAddress1;
	}

	/**
	 * Stores the value as given. Passing null replaces the empty-string default, after which the
	 * matching getter returns null.
	 */
	public void setCompanyAddress1(String value) {
		mCompanyAddress1 = value;
	}

	public String getCompanyAddress2() {
		return mCompanyAddress2;
	}

	public void setCompanyAddress2(String value) {
		mCompanyAddress2 = value;
	}

	public String getCompanyCity() {
		return mCompanyCity;
	}

	public void setCompanyCity(String value) {
		mCompanyCity = value;
	}

	public void setCompanyCountry(String value) {
		mCompanyCountry = value;
	}

	public String getCompanyId() {
		return mCompanyId;
	}

	public void setCompanyId(String value) {
		mCompanyId = value;
	}

	public String getCompanyName() {
		return mCompanyName;
	}

	public void setCompanyName(String value) {
		mCompanyName = value;
	}

	public String getCompanyPostcode() {
		return mCompanyPostcode;
	}

	public void setCompanyPostcode(String value) {
		mCompanyPostcode = value;
	}

	public void setCompanyState(String value) {
		mCompanyState = value;
	}

	public String getCompanyType() {
		return mCompanyType;
	}

	public void setCompanyType(String value) {
		mCompanyType = value;
	}

	public String getCompanyWebsite() {
		return mCompanyWebsite;
	}

	public void setCompanyWebsite(String value) {
		mCompanyWebsite = value;
	}

	public void setLicenseAuthority(String value) {
		mLicenseAuthority = value;
	}

	public void setLicenseNumber(String value) {
		mLicenseNumber = value;
	}

	public void setOrderEmail(String value) {
		mOrderEmail = value;
	}

	public String getOrderPhone() {
		return mOrderPhone;
	}

	public void setOrderPhone(String value) {
		mOrderPhone = value;
	}

	public void setPaymentTypesBitmask(String value) {
		mPaymentTypesBitmask = value;
	}

	public void setRowFromWeb(String value) {
		mRowFromWeb = value;
	}

	public void setServicesBitmask(String value) {
		mServicesBitmask = value;
	}

	/**
	 * Returns -1000 until setCompanyLatitude is called. Check for that value before placing the
	 * company on a map.
	 */
	public double getCompanyLatitude() {
		return mCompanyLatitude;
	}

	public void setCompanyLatitude(double latitude) {
		mCompanyLatitude = latitude;
	}

	public double getCompanyLongitude() {
		return mCompanyLongitude;
	}

	public void setCompanyLongitude(double longitude) {
		mCompanyLongitude = longitude;
	}

	/** Distance from the searched point. */
	public double getDistance() {
		return mDistance;
	}

	public void setDistance(double distance) {
		mDistance = distance;
	}

	public boolean isFavorite() {
		return mFavorite;
	}

	public void setFavorite(boolean favorite) {
		mFavorite = favorite;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	/** The directory rating, out of 10. */
	public float getrating() {
		return mRating;
	}

	/**
	 * Stored unchanged, with no rounding to the scale of 10 described on getrating.
	 */
	public void setrating(float rating) {
		mRating = rating;
	}

	public int getnumRating() {
		return mNumRating;
	}

	public void setnumRating(int numRating) {
		mNumRating = numRating;
	}
}
