/*
 * Holds the data for one coverage area: lists of vehicle types, service levels and fare types,
 * plus hailing data and a booking centre. The constructor creates each of them empty, so the
 * getters return non-null values until a setter passes null. Setters replace the held reference
 * outright, and getters hand back the same list objects, so a caller's edits change this Coverage.
 * The vehicle lookup scans the held vehicle list.
 */
package com.mellabex.library.model;

import java.util.ArrayList;
import java.util.Iterator;

public class Coverage {
	
	private ArrayList<VehicleTypeData> mVehicleTypes;
	private ArrayList<ServiceLevelData> mServiceLevelsInfo;
	private ArrayList<FareType> mFareTypes;
	private HailingData mHailingData;
	private BookingCentre mBookingCentre;
	
	/******* CONSTRUCTOR *******/
	
	public Coverage() {
		mVehicleTypes = new ArrayList<VehicleTypeData>();
		mServiceLevelsInfo = new ArrayList<ServiceLevelData>();
		mFareTypes = new ArrayList<FareType>();
		mHailingData = new HailingData();
		mBookingCentre = new BookingCentre();
	}
	
	/******* SETTERS, GETTERS AND PULBIC FUNCTIONS *******/
	
	public ArrayList<VehicleTypeData> getVehicleTypes() {
		return mVehicleTypes;
	}
	
	public void setVehicleTypes(ArrayList<VehicleTypeData> list) {
		mVehicleTypes = list;
	}
	
	public ArrayList<ServiceLevelData> getServiceLevelsInfo() {
		return mServiceLevelsInfo;
	}
	
	public void setServiceLevelsInfo(ArrayList<ServiceLevelData> list) {
		mServiceLevelsInfo = list;
	}
	
	public ArrayList<FareType> getFareTypes() {
		return mFareTypes;
	}
	
	public void setFareTyoes(ArrayList<FareType> list) {
		mFareTypes = list;
	}
	
	public HailingData getHailingData() {
		return mHailingData;
	}
	
	public void setHailingData(HailingData data) {
		mHailingData = data;
	}
	
	
	public boolean areThereAvailableVehicles() {
		return mVehicleTypes.size() > 0;
	}
	
	/**
	 * Scans in list order and returns the first vehicle whose large-luggage and passenger
	 * capacities both reach the request. For example, with 2 bags and 4 seats, a 3-bag, 4-seat
	 * vehicle matches. Returns null when nothing fits, including when the list is empty.
	 */
	public VehicleTypeData getAVehicleForSpec(int luggage, int seats) {
		Iterator<VehicleTypeData> it = mVehicleTypes.iterator();
		VehicleTypeData v;
		while (it.hasNext()) {
			v = (VehicleTypeData) it.next();
			if (v.getLargeLuggageCapacity() >= luggage && v.getPassengersCapacity() >= seats) {
				return v;
			}
		}
		return null;
	}
	
	public BookingCentre getBookingCentre() {
		return mBookingCentre;
	}
	
	public void setBookingCentre(BookingCentre bc) {
		mBookingCentre = bc;
	}
	
}
