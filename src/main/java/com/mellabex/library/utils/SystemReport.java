package com.mellabex.library.utils;

import android.content.Context;
import android.util.Log;

import com.mellabex.library.analytics.UbiAnalytics;

/**
 * Reports an error at the moment it is built: it is logged and handed to the analytics trackers.
 * It is built inside catch blocks, so it never throws itself.
 */
public class SystemReport {
	public static final int SEVERE = 1;
	public static final int WARNING = 2;

	public SystemReport(Context context, Exception e, String source, int level) {
		try {
			Logger.LOG("UbiC/SystemReport", getLevelName(level) + " in " + source + ": " + e);
			Logger.LOG_E("UbiC/" + source, e);
			UbiAnalytics.getInstance().trackException(e);
		} catch (Exception reportError) {
			Log.w("UbiC/SystemReport", "report failed: " + reportError);
		}
	}

	public SystemReport(Context context, String source, int level, String title, String details) {
		try {
			Logger.LOG("UbiC/SystemReport", getLevelName(level) + " in " + source + ": " + title + " - " + details);
			UbiAnalytics.getInstance().trackEvent("SystemReport", source, title, details);
		} catch (Exception reportError) {
			Log.w("UbiC/SystemReport", "report failed: " + reportError);
		}
	}

	private static String getLevelName(int level) {
		return level == SEVERE ? "SEVERE" : "WARNING";
	}
}
