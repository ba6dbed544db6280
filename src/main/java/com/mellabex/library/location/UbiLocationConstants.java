package com.mellabex.library.location;

/**
 * Different location constants
 */
public class UbiLocationConstants {
    /*
     * Constants for location update parameters
     */
    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    public static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    // A fast frequency ceiling in milliseconds
    public static final long FASTEST_INTERVAL =
            MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

    /** Default parameters **/
    public static final String DEFAULT_STREET = "Horse Guards Rd";
    public static final String DEFAULT_POSTCODE = "SW1A 2";
    public static final String DEFAULT_CITY = "London";
    public static final String DEFAULT_COUNTRY = "UK";
    public static final String DEFAULT_COUNTRY_FULL = "United Kingdom";
    public static final float ACCURACY_DEFAULT = 1000.0f;
    public static final long UPDATED_DEFAULT = 0;

    // Default location radius
    public static int DEFAULT_RADIUS = 150;
    // Maximum distance between the old location and the new location
    public static int MAX_DISTANCE = DEFAULT_RADIUS / 2;
    /**
     * This is 900000 ms. DEFAULT_RADIUS, MAX_DISTANCE and MAX_TIME are not final. MAX_DISTANCE is
     * computed once at class load (150 / 2 = 75) and does not follow later changes to
     * DEFAULT_RADIUS.
     */
    public static long MAX_TIME = 15 * 60 * 1000; // 15 minutes

}
