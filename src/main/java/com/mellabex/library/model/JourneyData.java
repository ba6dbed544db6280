package com.mellabex.library.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A journey the customer can keep as a favourite under a name. The id is the booking's id.
 */
public abstract class JourneyData {

	private int mId;
	private String mJourneyName = "";

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getJourneyName() {
		return mJourneyName;
	}

	public void setJourneyName(String journeyName) {
		mJourneyName = journeyName;
	}

	/**
	 * The journey in the backend's booking shape, so it can be stored and read back.
	 */
	public abstract JSONObject toJson() throws JSONException;
}
