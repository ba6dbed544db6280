/*
 * An immutable vehicle description: the constructor fixes make, model, colour and plate without
 * checks, and afterwards they are only read through getters.
 */
package com.mellabex.library.model;

/**
 * The vehicle a driver is on the road with.
 */
public class VehicleData {

	private String mMake;
	private String mModel;
	private String mColour;
	private String mPlate;

	public VehicleData(String make, String model, String colour, String plate) {
		mMake = make;
		mModel = model;
		mColour = colour;
		mPlate = plate;
	}

	public String getMake() {
		return mMake;
	}

	public String getModel() {
		return mModel;
	}

	public String getColour() {
		return mColour;
	}

	public String getPlate() {
		return mPlate;
	}
}
