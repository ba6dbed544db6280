package com.mellabex.library.booking.search;

import com.mellabex.library.model.PlaceData;

/**
 * A tap in a search list: who is 0 to add the place to the favourites, 1 to remove it and 2 when
 * the row itself was chosen.
 */
public interface SearchCategorySelectionInterface {

	void onSelection(int who, PlaceData selectedPlace);
}
