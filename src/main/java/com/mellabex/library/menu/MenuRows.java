/*
 * Integer ids for drawer entries, returned by the adapter's getItemId and switched on by the click
 * handler.
 */
package com.mellabex.library.menu;

public class MenuRows {
	public final static int PROFILE = 0;
	public final static int NEW_BOOKING = 1;
	public final static int BOOKINGS_LIST = 2;
	public final static int CAB_CREDIT = 3;
	public final static int FIND_COMPANY = 4;
	public final static int FAVOURITES = 5;
	public final static int ABOUT = 6;
}
