// Stand-in for the old Google Maps add-on: turns points into screen pixels of a MapView and back.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** The view pixel of a point; fills and returns out, or a new Point when out is null. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
