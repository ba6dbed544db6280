/*
 * A mutable card record passed between Android components as a Parcelable. Fields are set one by
 * one after the no-argument constructor. The texts start empty, while the CVV starts null and the
 * profile id starts at 0.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved payment card: its profile id on the server, what identifies it to the customer, its
 * currency and the security code entered for this payment.
 */
public class PaymentData implements Parcelable {

	private int mProfileId;
	private String mCardType = "";
	private String mLastDigits = "";
	private String mExpiryDate = "";
	private String mCurrency = "";
	/**
	 * This is the only text without an empty default, so getCVV returns null until setCVV is
	 * called. It is written into the Parcel with the other fields, so it travels with every
	 * parcelled copy.
	 */
	private String mCVV;

	public PaymentData() {
	}

	public int getProfileId() {
		return mProfileId;
	}

	public void setProfileId(int profileId) {
		mProfileId = profileId;
	}

	public String getCardType() {
		return mCardType;
	}

	public void setCardType(String cardType) {
		mCardType = cardType;
	}

	public String getLastDigits() {
		return mLastDigits;
	}

	public void setLastDigits(String lastDigits) {
		mLastDigits = lastDigits;
	}

	public String getExpiryDate() {
		return mExpiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		mExpiryDate = expiryDate;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public void setCurrency(String currency) {
		mCurrency = currency;
	}

	public String getCVV() {
		return mCVV;
	}

	public void setCVV(String cvv) {
		mCVV = cvv;
	}

	// PARCELABLE METHODS

	public PaymentData(Parcel in) {
		// Same order as writeToParcel.
		mProfileId = in.readInt();
		// The strings follow the int, in writeToParcel's order. A null written for any of them
		// reads back as null, overriding the empty default that the field initialiser set before
		// this constructor body ran.
		mCardType = in.readString();
		mLastDigits = in.readString();
		mExpiryDate = in.readString();
		mCurrency = in.readString();
		mCVV = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The int is written first, and readInt in the Parcel constructor must also stay first, or
		// every later field shifts by one.
		out.writeInt(mProfileId);
		out.writeString(mCardType);
		out.writeString(mLastDigits);
		out.writeString(mExpiryDate);
		out.writeString(mCurrency);
		out.writeString(mCVV);
	}

	public static final Parcelable.Creator<PaymentData> CREATOR = new Parcelable.Creator<PaymentData>() {
		public PaymentData createFromParcel(Parcel in) {
			return new PaymentData(in);
		}

		public PaymentData[] newArray(int size) {
			return new PaymentData[size];
		}
	};
}
