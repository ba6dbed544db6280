// Stand-in for the Subsampling Scale Image View library: a small image view that shows one decoded
// bitmap (sampled down when large), pans with a drag, scales with a pinch within the min/max scale,
// centres on a source point, and reports touch start/end, flings and image loading.
package com.davemorrissey.labs.subscaleview;

import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class SubsamplingScaleImageView extends View {

	/** The image is never scaled smaller than fitting wholly inside the view. */
	public static final int SCALE_TYPE_CENTER_INSIDE = 1;

	/** Image events: the image is ready to show, is loaded, or failed. */
	public interface OnImageEventListener {
		void onReady();
		void onImageLoaded();
		void onPreviewLoadError(Throwable e);
		void onImageLoadError(Throwable e);
		void onTileLoadError(Throwable e);
	}

	/** Touch events: a touch starts, a touch ends, a fling. */
	public interface OnImageEvents {
		void onClickStart();
		void onClickEnd();
		void onFling();
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dest = new RectF();

	private Bitmap bitmap;
	// Size of the source image in its own pixels (the bitmap may be sampled down from it).
	private int sWidth;
	private int sHeight;
	private boolean ready;

	// View pixels per source pixel, and the view position of the source's top left corner.
	private float scale = 1f;
	private final PointF vTranslate = new PointF();
	private float minScale = 0f;
	private float maxScale = 2f;
	private int minimumScaleType;
	private Float pendingScale;
	private PointF pendingCenter;

	private OnImageEventListener onImageEventListener;
	private OnImageEvents onImageEvents;

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private float lastX;
	private float lastY;

	public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (ready) {
					scaleAround(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				}
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (onImageEvents != null) {
					onImageEvents.onFling();
				}
				return true;
			}
		});
	}

	public void setOnImageEventListener(OnImageEventListener listener) {
		onImageEventListener = listener;
	}

	public void setOnImageEvent(OnImageEvents events) {
		onImageEvents = events;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
		refit();
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
		refit();
	}

	public void setMinimumScaleType(int scaleType) {
		minimumScaleType = scaleType;
		refit();
	}

	/** Scales the image and puts the given source pixel in the middle of the view. */
	public void setScaleAndCenter(float scale, PointF sCenter) {
		pendingScale = scale;
		pendingCenter = sCenter;
		checkReady();
		invalidate();
	}

	/**
	 * Decodes the image, sampled down by powers of two so it stays within memory, and reports the
	 * outcome on the main looper.
	 */
	public void setImage(ImageSource imageSource) {
		bitmap = null;
		ready = false;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decode(imageSource.resource, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				throw new IllegalStateException("Cannot decode image resource " + imageSource.resource);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
			Bitmap decoded = decode(imageSource.resource, options);
			if (decoded == null) {
				throw new IllegalStateException("Cannot decode image resource " + imageSource.resource);
			}
			sWidth = bounds.outWidth;
			sHeight = bounds.outHeight;
			bitmap = decoded;
		} catch (final Throwable e) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (onImageEventListener != null) {
						onImageEventListener.onImageLoadError(e);
					}
				}
			});
			return;
		}
		checkReady();
		invalidate();
	}

	private Bitmap decode(int resId, BitmapFactory.Options options) throws Exception {
		// Raw bytes, so source pixels are the image's own pixels whatever the screen density.
		InputStream in = getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private static int sampleSize(int width, int height) {
		long budget = Runtime.getRuntime().maxMemory() / 8;
		int sample = 1;
		while ((long) (width / sample) * (height / sample) * 4 > budget || Math.max(width, height) / sample > 4096) {
			sample *= 2;
		}
		return sample;
	}

	/** Once both the image and the view size are known, places the image and reports it. */
	private void checkReady() {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		if (pendingScale != null) {
			scale = pendingScale;
			vTranslate.set(getWidth() / 2f - pendingCenter.x * pendingScale, getHeight() / 2f - pendingCenter.y * pendingScale);
			pendingScale = null;
			pendingCenter = null;
		} else if (!ready) {
			scale = effectiveMinScale();
			vTranslate.set(0, 0);
		}
		fitToBounds();
		if (!ready) {
			ready = true;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (onImageEventListener != null) {
						onImageEventListener.onReady();
						onImageEventListener.onImageLoaded();
					}
				}
			});
		}
	}

	private void refit() {
		if (ready) {
			fitToBounds();
			invalidate();
		}
	}

	private float effectiveMinScale() {
		float min = minScale;
		if (minimumScaleType == SCALE_TYPE_CENTER_INSIDE && sWidth > 0 && sHeight > 0) {
			min = Math.max(min, Math.min(getWidth() / (float) sWidth, getHeight() / (float) sHeight));
		}
		return Math.min(min, maxScale);
	}

	/** Keeps the scale within its limits and the image over the view (centred when smaller). */
	private void fitToBounds() {
		float oldScale = scale;
		scale = Math.max(effectiveMinScale(), Math.min(maxScale, scale));
		if (scale != oldScale) {
			// Scale about the view's middle.
			vTranslate.x = getWidth() / 2f - (getWidth() / 2f - vTranslate.x) * scale / oldScale;
			vTranslate.y = getHeight() / 2f - (getHeight() / 2f - vTranslate.y) * scale / oldScale;
		}
		vTranslate.x = fitAxis(vTranslate.x, sWidth * scale, getWidth());
		vTranslate.y = fitAxis(vTranslate.y, sHeight * scale, getHeight());
	}

	private static float fitAxis(float translate, float imageSize, int viewSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2f;
		}
		return Math.max(viewSize - imageSize, Math.min(0f, translate));
	}

	private void scaleAround(float newScale, float focusX, float focusY) {
		newScale = Math.max(effectiveMinScale(), Math.min(maxScale, newScale));
		vTranslate.x = focusX - (focusX - vTranslate.x) * newScale / scale;
		vTranslate.y = focusY - (focusY - vTranslate.y) * newScale / scale;
		scale = newScale;
		fitToBounds();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (ready && oldw > 0 && oldh > 0) {
			// Keep the same source point in the middle.
			float cx = (oldw / 2f - vTranslate.x) / scale;
			float cy = (oldh / 2f - vTranslate.y) / scale;
			vTranslate.set(w / 2f - cx * scale, h / 2f - cy * scale);
		}
		checkReady();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		int index = event.getActionIndex();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			if (onImageEvents != null) {
				onImageEvents.onClickStart();
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// Carry on panning from the finger that stays down.
			int stay = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && index == 0 ? 1 : 0;
			lastX = event.getX(stay);
			lastY = event.getY(stay);
			break;
		case MotionEvent.ACTION_MOVE:
			if (ready && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				vTranslate.offset(event.getX() - lastX, event.getY() - lastY);
				fitToBounds();
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (onImageEvents != null) {
				onImageEvents.onClickEnd();
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (ready && bitmap != null) {
			dest.set(vTranslate.x, vTranslate.y, vTranslate.x + sWidth * scale, vTranslate.y + sHeight * scale);
			canvas.drawBitmap(bitmap, null, dest, paint);
		}
	}
}
