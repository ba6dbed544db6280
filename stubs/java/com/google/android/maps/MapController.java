// Stand-in for the old Google Maps add-on: moves and zooms its MapView (moves are immediate).
package com.google.android.maps;

public final class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Sets the zoom level, held within the map's levels, and returns the level set. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/** Returns false when the map is already at its closest zoom. */
	public boolean zoomIn() {
		int old = mapView.getZoomLevel();
		return mapView.setZoom(old + 1) != old;
	}

	/** Returns false when the map is already at its widest zoom. */
	public boolean zoomOut() {
		int old = mapView.getZoomLevel();
		return mapView.setZoom(old - 1) != old;
	}
}
