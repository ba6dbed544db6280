package com.mellabex.library.booking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * The booking map. It tells whether the map is still moving after the finger lifted, and keeps
 * whether Map zoomed out for a poor location accuracy (UserLocationOverlay then draws the
 * accuracy circle).
 */
public class MyMapView extends MapView {

	private GeoPoint mLastCentre = null;
	private boolean mZoomedOutForAccuracy = false;

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mLastCentre = getMapCenter();
		}
		return handled;
	}

	/**
	 * True while the centre still moves: it differs from the centre seen when the finger lifted or
	 * at the previous call.
	 */
	public boolean isScrolling() {
		GeoPoint centre = getMapCenter();
		boolean scrolling = mLastCentre == null || centre.getLatitudeE6() != mLastCentre.getLatitudeE6()
				|| centre.getLongitudeE6() != mLastCentre.getLongitudeE6();
		mLastCentre = centre;
		return scrolling;
	}

	public void setZoomedOutForAccuracy(boolean zoomedOut) {
		mZoomedOutForAccuracy = zoomedOut;
		invalidate();
	}

	public boolean isZoomedOutForAccuracy() {
		return mZoomedOutForAccuracy;
	}

}
