package com.mellabex.library.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import com.mellabex.library.MellabexLib;

public class Logger {
	/**
	 * Used only as the default when the "applicationLogging" preference is unset. With false,
	 * nothing is logged until that preference is set to true.
	 */
	private static final boolean IS_LOG = false;

	/**
	 * This method checks for <b>applicationLogging</b> preference before
	 * logging. <br>
	 * When <b>true</b> it will log. <br>
	 * Long texts are logged in chunks of 3000 characters.
	 * 
	 * @param TAG
	 * @param text
	 */
	public static void LOG(String TAG, String text) {

		boolean isEnabledInPref = PreferenceManager.getDefaultSharedPreferences(MellabexLib.app).getBoolean("applicationLogging", Logger.IS_LOG);

		// Check here if logging is enabled
		if (isEnabledInPref) {
			// Splits text into at most four pieces. 7500 characters log as 3000, 3000 and 1500.
			// Anything past 9000 goes into the last piece in full. Null text throws, but only when
			// logging is on.
			int chunk = 3000;
			if (text.length() < chunk) {
				Log.w(TAG, text);
			} else if (text.length() < 2 * chunk) {
				Log.w(TAG, text.substring(0, chunk));
				Log.w(TAG, text.substring(chunk, text.length()));
			} else if (text.length() < 3 * chunk) {
				Log.w(TAG, text.substring(0, chunk));
				Log.w(TAG, text.substring(chunk, 2 * chunk));
				Log.w(TAG, text.substring(2 * chunk, text.length()));
			} else {
				Log.w(TAG, text.substring(0, chunk));
				Log.w(TAG, text.substring(chunk, 2 * chunk));
				Log.w(TAG, text.substring(2 * chunk, 3 * chunk));
				Log.w(TAG, text.substring(3 * chunk, text.length()));
			}
		}
	}

	/**
	 * This method checks for <b>applicationLogging</b> preference before
	 * logging. <br>
	 * When <b>true</b> it will log. <br>
	 * ERROR
	 * 
	 * @param TAG
	 * @param text
	 */
	public static void LOG_H(String TAG, String text) {

		boolean isEnabledInPref = PreferenceManager.getDefaultSharedPreferences(MellabexLib.app)
				.getBoolean("applicationLogging", Logger.IS_LOG);

		// Check here if logging is enabled
		if (isEnabledInPref) {
			// At most two pieces here, and the second holds everything after 3000 characters.
			if (text.length() < 3000) {
				Log.e(TAG, text);
			} else {
				Log.e(TAG, text.substring(0, 3000));
				Log.e(TAG, text.substring(3000, text.length()));
			}
		}
	}

	/**
	 * This method directly logs without checking for <b>applicationLogging</b>
	 * preference.<br>
	 * <i>Strictly for debugging purposes*</i> <b>NOT TO BE USED FOR ANY
	 * PRODUCTION.</b>
	 * 
	 * @param TAG
	 * @param text
	 */
	public static void LOG_FORCE_H(String TAG, String text) {
		// Logs even when the preference is off.
		Log.e(TAG, text);
	}

	/**
	 * This method checks for <b>applicationLogging</b> preference before
	 * logging. <br>
	 * When <b>true</b> it will log the stack trace. <br>
	 * ERROR
	 * 
	 * @param TAG
	 * @param e
	 */
	public static void LOG_E(String TAG, Exception e) {

		boolean isEnabledInPref = PreferenceManager.getDefaultSharedPreferences(MellabexLib.app)
				.getBoolean("applicationLogging", Logger.IS_LOG);

		// Check here if logging is enabled
		if (isEnabledInPref) {
			String text = Log.getStackTraceString(e);
			Log.e(TAG, text);
		}
	}


}
