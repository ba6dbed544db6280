/*
 * Carries a friend's name, Facebook id and two flags between Android components as a Parcelable.
 * There are no setters and the only constructor reads a Parcel, so values come only through
 * CREATOR.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend the user may tag in a Facebook post.
 */
public class FriendData implements Parcelable {

	private String mName;
	private String mFacebookId;
	private boolean mFacebookUser;
	private boolean mSelected;

	public String getName() {
		return mName;
	}

	public String getFacebookId() {
		return mFacebookId;
	}

	public boolean isFacebookUser() {
		return mFacebookUser;
	}

	public boolean isSelected() {
		return mSelected;
	}

	// PARCELABLE METHODS

	public FriendData(Parcel in) {
		// Reads strings in the same order writeToParcel writes them: name first, then Facebook id.
		mName = in.readString();
		mFacebookId = in.readString();
		// Both flags travel as one two-element boolean array. readBooleanArray needs an array of
		// the written length, so the size 2 here and the array in writeToParcel must change
		// together.
		boolean[] flags = new boolean[2];
		in.readBooleanArray(flags);
		mFacebookUser = flags[0];
		mSelected = flags[1];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mName);
		out.writeString(mFacebookId);
		out.writeBooleanArray(new boolean[] { mFacebookUser, mSelected });
	}

	public static final Parcelable.Creator<FriendData> CREATOR = new Parcelable.Creator<FriendData>() {
		public FriendData createFromParcel(Parcel in) {
			return new FriendData(in);
		}

		public FriendData[] newArray(int size) {
			return new FriendData[size];
		}
	};
}
