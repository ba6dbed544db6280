// Stand-in for the old Google Maps add-on: a plain working map view. It keeps a centre and a zoom
// level (1..21; the world is 256 * 2^(zoom-1) pixels wide, Web Mercator), draws a plain
// background with a tile grid and its overlays over it, pans with a drag, zooms with a pinch, and
// hands taps to its overlays. No map tiles are loaded.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Paint gridPaint = new Paint();
	private final ScaleGestureDetector scaleDetector;
	private final int touchSlop;

	private int zoom = MIN_ZOOM;
	// The centre as a fraction 0..1 of the world's width and height.
	private double centreX = 0.5;
	private double centreY = 0.5;

	private float lastX;
	private float lastY;
	private float downX;
	private float downY;
	private boolean tap;
	private float pinchFactor = 1f;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double world = worldSize();
			out.x = (int) Math.round((worldX(in.getLongitudeE6() / 1E6) - centreX) * world + getWidth() / 2.0);
			out.y = (int) Math.round((worldY(in.getLatitudeE6() / 1E6) - centreY) * world + getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize();
			double wx = centreX + (x - getWidth() / 2.0) / world;
			double wy = centreY + (y - getHeight() / 2.0) / world;
			double longitude = wx * 360.0 - 180.0;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
			return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		// This stub accepts any context and reads no apiKey attribute, while the add-on's MapView
		// throws unless it is created inside a MapActivity and given an API key.
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		gridPaint.setColor(Color.rgb(208, 205, 198));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				pinchFactor = 1f;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				pinchFactor *= detector.getScaleFactor();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// Each doubling of the finger spread is one zoom level.
				setZoom(zoom + (int) Math.round(Math.log(pinchFactor) / Math.log(2)));
			}
		});
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, zoom - 1);
	}

	private static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	private static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return projection.fromPixels(getWidth() / 2, getHeight() / 2);
	}

	/**
	 * Ignored here, so the map never changes its look; the add-on's MapView switches to satellite
	 * imagery.
	 */
	public void setSatellite(boolean on) {
	}

	void setCenter(GeoPoint point) {
		centreX = worldX(point.getLongitudeE6() / 1E6);
		centreY = worldY(point.getLatitudeE6() / 1E6);
		invalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return zoom;
	}

	private void panBy(float dx, float dy) {
		double world = worldSize();
		centreX = ((centreX - dx / world) % 1.0 + 1.0) % 1.0;
		centreY = Math.max(0.0, Math.min(1.0, centreY - dy / world));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = downX = event.getX();
			lastY = downY = event.getY();
			tap = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			tap = false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Carry on panning from the finger that stays down.
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(stay);
			lastY = event.getY(stay);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
				tap = false;
			}
			if (!tap && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				panBy(event.getX() - lastX, event.getY() - lastY);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (tap) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(229, 227, 223));
		// Tile grid, moving with the map.
		double world = worldSize();
		float left = (float) (getWidth() / 2.0 - centreX * world);
		float top = (float) (getHeight() / 2.0 - centreY * world);
		for (float x = left % 256f; x < getWidth(); x += 256f) {
			canvas.drawLine(x, 0, x, getHeight(), gridPaint);
		}
		for (float y = top % 256f; y < getHeight(); y += 256f) {
			canvas.drawLine(0, y, getWidth(), y, gridPaint);
		}
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight());
		}
	}
}
