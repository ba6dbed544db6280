package com.mellabex.library.model;

/**
 * Result of a reverse geocoding: the place found, or none. No place without an error means the
 * coordinate has no address.
 */
public class AddressTaskResult {

	public PlaceData place;
	private boolean mHasError;

	public AddressTaskResult(PlaceData place, boolean hasError) {
		this.place = place;
		this.mHasError = hasError;
	}

	public boolean getHasError() {
		return mHasError;
	}

	public boolean getNoAddressAtCoordinate() {
		return place == null && !mHasError;
	}
}
