// Stand-in for Google Play services maps: a map that keeps its markers and camera and draws the
// markers, placed by Web-Mercator math around the camera target, over a plain background.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private final MapSurface view;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2f;

	GoogleMap(Context context) {
		view = new MapSurface(context);
	}

	View getView() {
		return view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, view, options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		target = update.target;
		zoom = update.zoom;
		view.invalidate();
	}

	/** Moves straight to the new camera (no animation). */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** World position 0..1 of a longitude and latitude (Web Mercator). */
	private static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	private static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private final class MapSurface extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final SparseArray<Bitmap> icons = new SparseArray<Bitmap>();

		MapSurface(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.rgb(229, 227, 223));
			float density = getResources().getDisplayMetrics().density;
			double worldSize = 256.0 * density * Math.pow(2, zoom);
			for (Marker marker : markers) {
				LatLng p = marker.getPosition();
				if (p == null) {
					continue;
				}
				float x = (float) ((worldX(p.longitude) - worldX(target.longitude)) * worldSize + getWidth() / 2.0);
				float y = (float) ((worldY(p.latitude) - worldY(target.latitude)) * worldSize + getHeight() / 2.0);
				Bitmap icon = marker.getIcon() == null ? null : icon(marker.getIcon().getResourceId());
				if (icon != null) {
					// Anchored at the middle of its bottom edge.
					canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), paint);
				} else {
					// A marker with no icon is drawn as a red dot here, where the library draws
					// its default pin.
					paint.setColor(Color.RED);
					canvas.drawCircle(x, y, 8 * density, paint);
				}
			}
		}

		private Bitmap icon(int resourceId) {
			Bitmap icon = icons.get(resourceId);
			if (icon == null) {
				icon = BitmapFactory.decodeResource(getResources(), resourceId);
				icons.put(resourceId, icon);
			}
			return icon;
		}
	}
}
