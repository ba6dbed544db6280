// Stand-in for Google Play services maps: a marker image, here an app drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** The drawable resource the map draws for the marker. */
	public int getResourceId() {
		return resourceId;
	}
}
