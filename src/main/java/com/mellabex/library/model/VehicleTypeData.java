/*
 * Holds one vehicle type's notice time, passenger and luggage capacities and service level, plus a
 * UI selection flag and a default flag. It moves between Android components as a Parcelable. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, and CREATOR is
 * what the platform calls to rebuild an instance. getNoticeFormatted turns the notice count into
 * display text from string resources.
 */
package com.mellabex.library.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellabex.library.R;

public class VehicleTypeData implements Parcelable {

	private int mId;
	private String mType;
	private int mNotice;
	private int mPassengers;
	private int mSmallLuggage;
	private int mLargeLuggage;
	private boolean mSelected;
	
	private boolean mDefault;
	
	private int mServiceLevelId;
	private String mServiceLevelName;

	/**
	 * Sets the name to an empty string so getName never starts out null, while the service level
	 * name stays null until set.
	 */
	public VehicleTypeData() {
		mType = "";
	}
	
	/**
	 * Large luggage comes before small luggage in the parameters, and a new instance always starts
	 * unselected.
	 */
	public VehicleTypeData(int id, String type, int notice, int passengers, int largeLuggage, int smallLuggage, boolean defaultVt, int serviceLevelId, String serviceLevelName) {
		mId = id;
		mType = type;
		mNotice = notice;
		mPassengers = passengers;
		mLargeLuggage = largeLuggage;
		mSmallLuggage = smallLuggage;
		mSelected = false;
		
		mDefault = defaultVt;
		
		mServiceLevelId = serviceLevelId;
		mServiceLevelName = serviceLevelName;
	}
	
	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mType;
	}

	public void setName(String name) {
		mType = name;
	}

	public int getNotice() {
		return mNotice;
	}

	public void setNotice(int notice) {
		mNotice = notice;
	}
	
	/**
	 * A notice of 0 gives the "now" resource string alone; any other value is prefixed, so 15
	 * becomes "15 " followed by the wait string.
	 */
	public String getNoticeFormatted(Context context)	{
		String sNotice;
		if (mNotice == 0) {
			sNotice = context.getResources().getString(R.string.b_vp_now);
		} else {
			sNotice = mNotice + " " + context.getResources().getString(R.string.b_vp_wait);
		}
		
		return sNotice;
	}

	public int getPassengersCapacity() {
		return mPassengers;
	}

	public void setPassengersCapacity(int capacity) {
		mPassengers = capacity;
	}

	public int getLargeLuggageCapacity() {
		return mLargeLuggage;
	}

	public void setLargeLuggageCapacity(int capacity) {
		mLargeLuggage = capacity;
	}

	public int getSmallLuggageCapacity() {
		return mSmallLuggage;
	}

	public void setSmallLuggageCapacity(int capacity) {
		mSmallLuggage = capacity;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean is) {
		mSelected = is;
	}

	public boolean isDefault() {
		return mDefault;
	}

	public void setDefault(boolean is) {
		mDefault = is;
	}
	
	public int getServiceLevelId() {
		return mServiceLevelId;
	}

	public void setServiceLevelId(int serviceLevelId) {
		mServiceLevelId = serviceLevelId;
	}
	
	public String getServiceLevelName() {
		return mServiceLevelName;
	}

	public void setServiceLevelName(String serviceLevelName) {
		mServiceLevelName = serviceLevelName;
	}
	
	// Parcelling part
    public VehicleTypeData(Parcel in){
		// The reads must follow writeToParcel's order field for field, or values land in the wrong
		// fields.
		mId = in.readInt();
		mType = in.readString();
		mNotice = in.readInt();
		mPassengers = in.readInt();
		mLargeLuggage = in.readInt();
		mSmallLuggage = in.readInt();
		
		// The array length must equal the two-element array written in writeToParcel, because
		// readBooleanArray throws when the lengths differ.
		boolean[] myBooleanArr = new boolean[2];
		in.readBooleanArray(myBooleanArr);
        mSelected = myBooleanArr[0];
        mDefault = myBooleanArr[1];
        
        mServiceLevelId = in.readInt();
        mServiceLevelName = in.readString();
	}
    
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mId);
		out.writeString(mType);
		out.writeInt(mNotice);
		out.writeInt(mPassengers);
		out.writeInt(mLargeLuggage);
		out.writeInt(mSmallLuggage);
		// Both flags travel as one array, read back as index 0 for selected and index 1 for
		// default.
		out.writeBooleanArray(new boolean[] {mSelected, mDefault});
		out.writeInt(mServiceLevelId);
		out.writeString(mServiceLevelName);
	}
	
	public static final Parcelable.Creator<VehicleTypeData> CREATOR = new Parcelable.Creator<VehicleTypeData>() {
	    @Override
	    public VehicleTypeData createFromParcel(Parcel in) {
	        return new VehicleTypeData(in);
	    }
	
	    @Override
	    public VehicleTypeData[] newArray(int size) {
	        return new VehicleTypeData[size];
	    }
	};

}
