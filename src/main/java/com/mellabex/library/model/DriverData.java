/*
 * An immutable driver record: the constructor fixes all six values and afterwards they are only
 * read. Nothing is checked, so nulls or out-of-range values pass through unchanged.
 */
package com.mellabex.library.model;

/**
 * The driver of a booking. The rating is in whole stars.
 */
public class DriverData {

	private int mId;
	private String mFirstName;
	private String mLastName;
	private int mRating;
	private String mPhoneAreaCode;
	private String mPhone;

	public DriverData(int id, String firstName, String lastName, int rating, String phoneAreaCode, String phone) {
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mRating = rating;
		mPhoneAreaCode = phoneAreaCode;
		mPhone = phone;
	}

	public int getId() {
		return mId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	/**
	 * Returns whole stars exactly as given to the constructor; no range is enforced.
	 */
	public int getRating() {
		return mRating;
	}

	public String getPhoneAreaCode() {
		return mPhoneAreaCode;
	}

	public String getPhone() {
		return mPhone;
	}
}
