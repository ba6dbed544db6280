package com.mellabex.library.model;

/**
 * A fare type offered in a coverage area, such as "metered" or "fixed_point_to_point".
 */
public class FareType {

	private String mId;

	public FareType(String id) {
		mId = id;
	}
}
