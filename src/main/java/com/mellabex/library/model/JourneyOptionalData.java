/*
 * Carries an optional flight number and driver comments, both null until set, and passes them
 * between Android components as a Parcelable.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The optional parts of a journey: flight number and comments for the driver.
 */
public class JourneyOptionalData implements Parcelable {

	private String mFlightNo;
	private String mComments;

	public JourneyOptionalData() {
	}

	public String getFlightNo() {
		return mFlightNo;
	}

	public void setFlightNo(String flightNo) {
		mFlightNo = flightNo;
	}

	public String getComments() {
		return mComments;
	}

	public void setComments(String comments) {
		mComments = comments;
	}

	// PARCELABLE METHODS

	public JourneyOptionalData(Parcel in) {
		// Reads in the order writeToParcel writes: flight number first, then comments. Swapping
		// either side would swap the two values. A null string round-trips as null.
		mFlightNo = in.readString();
		mComments = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mFlightNo);
		out.writeString(mComments);
	}

	public static final Parcelable.Creator<JourneyOptionalData> CREATOR = new Parcelable.Creator<JourneyOptionalData>() {
		public JourneyOptionalData createFromParcel(Parcel in) {
			return new JourneyOptionalData(in);
		}

		public JourneyOptionalData[] newArray(int size) {
			return new JourneyOptionalData[size];
		}
	};
}
