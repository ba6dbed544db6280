package com.mellabex.library.model;

import android.content.Context;

import com.mellabex.library.R;

/**
 * A service level (standard, premium, executive) with the description the server gives it.
 */
public class ServiceLevelData {

	private String mName;
	private String mDescription;

	public ServiceLevelData(String name, String description) {
		mName = name;
		mDescription = description;
	}

	/**
	 * The displayed name of a service level id: 1 standard, 2 premium, 3 executive. Any other id
	 * is shown as standard, the level a customer has by default.
	 */
	public static String getServiceLevelNameFromId(int id, Context context) {
		switch (id) {
		case 2:
			return context.getString(R.string.pr_premium);
		case 3:
			return context.getString(R.string.pr_executive);
		default:
			return context.getString(R.string.pr_standard);
		}
	}
}
