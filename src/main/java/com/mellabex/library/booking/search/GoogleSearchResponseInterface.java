package com.mellabex.library.booking.search;

import com.mellabex.library.model.PlaceData;

import java.util.ArrayList;

/**
 * The end of a place search. Status 0 means places were found, -2 that the search found none and
 * -1 that it failed.
 */
public interface GoogleSearchResponseInterface {

	void onComplete(int status, ArrayList<PlaceData> searchResults);
}
