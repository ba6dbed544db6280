package com.mellabex.library.booking.views;

import android.graphics.drawable.Drawable;

import com.mellabex.library.viewsutils.GPSOverlay;

/**
 * The pin of the currently selected place. Its own class lets Map find and remove the previous pin
 * among the map's overlays.
 */
public class SelectedPlaceOverlay extends GPSOverlay {

	public SelectedPlaceOverlay(Drawable defaultMarker, boolean centred) {
		super(defaultMarker, centred);
	}

}
