/*
 * An immutable address value passed between Android components as a Parcelable. The constructor
 * takes all five parts and only getters follow, so an address is rebuilt rather than edited.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A billing or home address entered on the payment address screen.
 */
public class PaymentAddressData implements Parcelable {

	private String mAddress1;
	private String mAddress2;
	private String mCity;
	private String mPostcode;
	private String mCountry;

	/**
	 * Parts are stored as given, with no trimming or checks. Null is allowed and survives
	 * parcelling.
	 */
	public PaymentAddressData(String address1, String address2, String city, String postcode, String country) {
		mAddress1 = address1;
		mAddress2 = address2;
		mCity = city;
		mPostcode = postcode;
		mCountry = country;
	}

	public String getAddress1() {
		return mAddress1;
	}

	public String getAddress2() {
		return mAddress2;
	}

	public String getCity() {
		return mCity;
	}

	public String getPostcode() {
		return mPostcode;
	}

	public String getCountry() {
		return mCountry;
	}

	// PARCELABLE METHODS

	public PaymentAddressData(Parcel in) {
		// Same order as writeToParcel.
		mAddress1 = in.readString();
		mAddress2 = in.readString();
		mCity = in.readString();
		mPostcode = in.readString();
		mCountry = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes the five strings in constructor order, and the Parcel constructor reads them back
		// in exactly this order. Adding a field means adding it at the same position in both.
		out.writeString(mAddress1);
		out.writeString(mAddress2);
		out.writeString(mCity);
		out.writeString(mPostcode);
		out.writeString(mCountry);
	}

	public static final Parcelable.Creator<PaymentAddressData> CREATOR = new Parcelable.Creator<PaymentAddressData>() {
		public PaymentAddressData createFromParcel(Parcel in) {
			return new PaymentAddressData(in);
		}

		public PaymentAddressData[] newArray(int size) {
			return new PaymentAddressData[size];
		}
	};
}
