// Stand-in for the Facebook SDK 3.x: a Facebook user as the Graph API describes one.
package com.facebook.model;

public interface GraphUser {

	String getFirstName();

	String getLastName();

	/** A field of the user by its Graph name (e.g. "email"), or null. */
	Object getProperty(String propertyName);
}
