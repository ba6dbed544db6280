package com.mellabex.library.viewsutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.fragments.BookingInfo;
import com.mellabex.library.booking.fragments.BookingInfov2;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.SystemReport;

/**
 * Utils class with methods to assist some UI changes.
 * 
 */

public class UIUtils {

	/**
	 * @param visibility
	 *            View.GONE, View.VISIBLE or View.INVISIBLE
	 * @param views
	 *            list of views
	 */
	public static void setVisibility(int visibility, View[] views) {

		// Null entries are skipped, and a failure on one view is reported as a warning without
		// stopping the rest.
		for (View v : views) {

			if (v != null) {

				try {
					v.setVisibility(visibility);
				} catch (Exception e) {
					new SystemReport(MellabexLib.app, e, "UIUtils", SystemReport.WARNING);
				}
			}
		}
	}

	/**
	 * The BookingInfoClass will differ based on the application
	 * configuration (new or old layout)
	 */
	public static Class<?> getBookingInfoClass(Context context) {

		// getBookingInfoFragment reads the same flag, so the class returned here matches the
		// fragment created there.
		boolean isBookingInfoV2Enabled = ApplicationConfiguration.getInstance().getFunctionality().isNewBookingDetailsEnabled();

		return isBookingInfoV2Enabled ? BookingInfov2.class : BookingInfo.class;
	}

	/**
	 * The BookingInfoFragment will differ based on the application
	 * configuration (new or old layout)
	 */
	public static Fragment getBookingInfoFragment(Context context) {

		boolean isBookingInfoV2Enabled = ApplicationConfiguration.getInstance().getFunctionality().isNewBookingDetailsEnabled();

		return isBookingInfoV2Enabled ? new BookingInfov2() : new BookingInfo();
	}

	/**
	 * scaledDensity includes the user's font scale; e.g. 30 px at scaledDensity 1.5 gives 20 sp.
	 */
	public static float pixelsToSp(Context context, float px) {

		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

		return px / scaledDensity;
	}

	/**
	 * Inverse of pixelsToSp: 20 sp at scaledDensity 1.5 gives 30 px.
	 */
	public static float spToPixels(Context context, float sp) {

		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

		return sp * scaledDensity;
	}

	public static int dipToPixels(Resources resource, float dip) {

		float scale = resource.getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest instead of truncating; e.g. 3 dip at
		// density 1.5 gives 4.5 + 0.5, cast to 5 rather than 4.
		float px = (dip * scale + 0.5f);

		return (int) px;
	}

	/**
	 * This method disables hardwareAcceleration for a view by switching it to
	 * a software layer, from the moment it is called when it remains
	 * disabled. - From Android 3 onwards.
	 * 
	 * @param view
	 *            the view to switch to a software layer
	 */
	@SuppressLint("NewApi")
	public static void disableHardwareAccelerationFor(View view) {

		// setLayerType exists from API 11, so older versions are left unchanged.
		if (Build.VERSION.SDK_INT >= 11) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

	}

	@SuppressLint("NewApi")
	public static int getScreenWidth() {

		int width;

		WindowManager wm = (WindowManager) MellabexLib.app.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();

		// Newer versions read the size through getSize, and older ones fall back to getWidth on
		// the same default display.
		if (Build.VERSION.SDK_INT >= 13) {

			display.getSize(size);
			width = size.x;
		} else {

			width = display.getWidth();
		}

		return width;
	}

	/**
	 * Compute the width of a string drawn with the given text size
	 */
	public static float calcTextWidth(CharSequence cha, float textSize) {

		// A fresh TextPaint uses the default typeface, so the width ignores the typeface of the
		// view that draws the text.
		TextPaint paint = new TextPaint();
		paint.setTextSize(textSize);
		return paint.measureText(cha, 0, cha.length());

	}
}
