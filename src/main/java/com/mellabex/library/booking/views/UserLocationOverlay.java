package com.mellabex.library.booking.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.viewsutils.GPSOverlay;

/**
 * The user's location marker. While the map is zoomed out for a poor accuracy (see
 * MyMapView.setZoomedOutForAccuracy), it also draws the accuracy circle around the location.
 */
public class UserLocationOverlay extends GPSOverlay {

	private Context mContext;
	private GeoPoint mPoint = null;

	public UserLocationOverlay(Drawable defaultMarker, boolean centred, Context context) {
		super(defaultMarker, centred);
		mContext = context;
	}

	@Override
	public void addOverlay(GeoPoint point) {
		mPoint = point;
		super.addOverlay(point);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && mPoint != null && mapView instanceof MyMapView && ((MyMapView) mapView).isZoomedOutForAccuracy()) {
			// The radius in pixels is the screen distance to the point the accuracy (metres) lies
			// north of the location; one degree of latitude is about 111,320 m.
			Projection projection = mapView.getProjection();
			int north = (int) (MyLocation.getLocationAccuracy() / 111320.0 * 1E6);
			Point centre = projection.toPixels(mPoint, null);
			Point edge = projection.toPixels(new GeoPoint(mPoint.getLatitudeE6() + north, mPoint.getLongitudeE6()), null);
			float radius = Math.abs(centre.y - edge.y);

			int colour = DynamicColors.getColouredItem(mContext.getResources());
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(48, Color.red(colour), Color.green(colour), Color.blue(colour)));
			canvas.drawCircle(centre.x, centre.y, radius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(colour);
			canvas.drawCircle(centre.x, centre.y, radius, paint);
		}
		super.draw(canvas, mapView, shadow);
	}

}
