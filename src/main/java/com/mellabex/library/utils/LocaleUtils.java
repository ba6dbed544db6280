package com.mellabex.library.utils;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.R;

import java.util.Locale;

/**
 * The app's own locale, built from its language and country codes, so dates, numbers and case
 * changes do not follow the device setting.
 */
public class LocaleUtils {

	public static Locale getAppLocale() {
		return new Locale(MellabexLib.app.getString(R.string.language_code), MellabexLib.app.getString(R.string.country_code));
	}
}
