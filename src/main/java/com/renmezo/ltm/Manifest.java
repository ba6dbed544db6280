/*
 * Holds the MAPS_RECEIVE permission name as a string constant.
 */
package com.renmezo.ltm;

public final class Manifest {

	public static final class permission {
		public static final java.lang.String MAPS_RECEIVE = "com.renmezo.ltm.permission.MAPS_RECEIVE";
	}
}
