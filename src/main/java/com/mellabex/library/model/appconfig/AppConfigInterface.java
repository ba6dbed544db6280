/*
 * Declares two Context-taking operations for configuration holders: reloading all data and
 * committing all data.
 */
package com.mellabex.library.model.appconfig;

import android.content.Context;

public interface AppConfigInterface {
	public void reloadAllData(Context context);
	public void commitAllData(Context context);
}
