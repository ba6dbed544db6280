// Stand-in for Google Play services maps: a marker on a GoogleMap, which keeps it in its list and
// redraws when it moves or is removed.
package com.google.android.gms.maps.model;

import java.util.List;

import android.view.View;

public final class Marker {

	private final List<Marker> markers;
	private final View mapView;
	private final BitmapDescriptor icon;
	private LatLng position;

	/** Made by GoogleMap.addMarker, which passes its marker list and view. */
	public Marker(List<Marker> markers, View mapView, MarkerOptions options) {
		this.markers = markers;
		this.mapView = mapView;
		this.icon = options.getIcon();
		this.position = options.getPosition();
	}

	public void remove() {
		markers.remove(this);
		mapView.invalidate();
	}

	public void setPosition(LatLng position) {
		this.position = position;
		mapView.invalidate();
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
