package com.mellabex.library.configs;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.mellabex.library.R;

/**
 * The hidden preferences, opened by the fifth tap on About in the menu. They are the default
 * shared preferences that the code reads: "applicationLogging" turns Logger's output on.
 */
public class AppPreferenceActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.sc_prefs_title);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

		CheckBoxPreference logging = new CheckBoxPreference(this);
		logging.setKey("applicationLogging");
		logging.setTitle(R.string.sc_prefs_logging_title);
		logging.setSummary(R.string.sc_prefs_logging_summary);
		// Same default as Logger's when the preference is unset.
		logging.setDefaultValue(false);
		screen.addPreference(logging);

		setPreferenceScreen(screen);
	}
}
