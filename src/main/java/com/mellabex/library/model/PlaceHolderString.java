package com.mellabex.library.model;

import android.content.res.Resources;

import com.mellabex.library.R;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.LocaleUtils;

/**
 * Reads a "_format" string and fills the app's placeholders in it: {app_name}, {company_name}
 * (the publisher's name from the configuration, else the app name) and {version} (the version
 * name). Further arguments fill the string's format specifiers, as String.format does.
 */
public class PlaceHolderString {

	public static String getString(Resources res, int resId, Object... args) {
		String appName = res.getString(R.string.app_name);
		String companyName = ApplicationConfiguration.getInstance().getPublisher().getCompanyName();
		if (companyName == null || companyName.equals("")) {
			companyName = appName;
		}

		// A manifest without a version name gives null.
		String version = CommonUtils.getAppVersionNumberFromManifest();

		String text = res.getString(resId)
				.replace("{app_name}", appName)
				.replace("{company_name}", companyName)
				.replace("{version}", version != null ? version : "");

		if (args.length > 0) {
			text = String.format(LocaleUtils.getAppLocale(), text, args);
		}
		return text;
	}
}
