package com.mellabex.library.viewsutils;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map overlay that draws its marker at each point added. A centred marker has its middle on the
 * point, otherwise its bottom centre (a pin) stands on it.
 */
public class GPSOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public GPSOverlay(Drawable defaultMarker, boolean centred) {
		super(centred ? boundCenter(defaultMarker) : boundCenterBottom(defaultMarker));
		// An empty overlay must still be populated before the map draws it.
		populate();
	}

	public void addOverlay(GeoPoint point) {
		mOverlays.add(new OverlayItem(point, "", ""));
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

}
