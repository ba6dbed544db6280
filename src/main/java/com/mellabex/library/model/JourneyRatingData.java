package com.mellabex.library.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer's rating of a finished booking: driver, vehicle and punctuality stars, the
 * complaint flag and comments. Read from the same shape RateBooking posts.
 */
public class JourneyRatingData {

	private float mDriverRating;
	private float mCarRating;
	private float mPunctualityRating;
	private boolean mComplaint;
	private String mComments = "";

	public JourneyRatingData() {
	}

	/**
	 * "ratingCriterias" holds "ratingCriteria", an array of (or a single) criteriaName /
	 * criteriaValue pair, with the names driver, vehicle and punctuality.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		if (json.has("comments") && !json.isNull("comments")) {
			mComments = json.getString("comments");
		}
		if (json.has("isComplaint")) {
			mComplaint = json.getBoolean("isComplaint");
		}
		if (json.has("ratingCriterias")) {
			JSONObject criterias = json.getJSONObject("ratingCriterias");
			JSONArray list = criterias.optJSONArray("ratingCriteria");
			if (list == null) {
				list = new JSONArray();
				if (criterias.has("ratingCriteria")) {
					list.put(criterias.getJSONObject("ratingCriteria"));
				}
			}
			for (int i = 0; i < list.length(); i++) {
				JSONObject criteria = list.getJSONObject(i);
				String name = criteria.getString("criteriaName");
				float value = (float) criteria.getDouble("criteriaValue");
				if (name.equalsIgnoreCase("driver")) {
					mDriverRating = value;
				} else if (name.equalsIgnoreCase("vehicle")) {
					mCarRating = value;
				} else if (name.equalsIgnoreCase("punctuality")) {
					mPunctualityRating = value;
				}
			}
		}
	}

	public float getDriverRating() {
		return mDriverRating;
	}

	public float getCarRating() {
		return mCarRating;
	}

	public float getPunctualityRating() {
		return mPunctualityRating;
	}

	public boolean isComplaint() {
		return mComplaint;
	}

	public String getComments() {
		return mComments;
	}
}
