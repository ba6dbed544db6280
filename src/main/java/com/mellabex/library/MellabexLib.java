/*
 * Sets up static state shared across the app: the first initialize call stores the context, opens
 * the private preferences file, writes a device id, builds the location helper, loads fonts from
 * assets and prepares analytics and the database helper. launchApp runs that setup on an AsyncTask
 * behind a progress dialog, bumps the stored launch counter, then starts the initialization
 * service and the map screen. Other classes reach this state through the static fields and
 * getters, so initialize must run first or they see null.
 */
package com.mellabex.library;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.booking.Map;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.services.InitializationIntentService;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;

import java.util.Arrays;

public class MellabexLib extends Application {

	/**
	 * Holds the first context passed to initialize; is118 and setupFonts read it.
	 */
	public static Context app;
	public static MyLocation mLoc;
	public static SharedPreferences mPrefs;
	private static String FONT_FILE_NAME = "custom_font.ttf";
	public static String ICON_FONT_FILE_NAME = "icomoonubicabs.ttf";

	/**
	 * Stays null when the asset is absent or loading fails, so callers must allow a null typeface.
	 */
	public static Typeface APP_FONT = null;
	public static Typeface ICON_FONT = null;

	@Override
	public void onCreate() {
		super.onCreate();
		initialize(this);
	}

	public static void launchApp(final Context context) {

		if (context == null) {
			Logger.LOG_FORCE_H("Taxi", "Context cannot be null !");
			
		} else {

			AsyncTaskExecutor.execute(new AsyncTask<Void, Void, Void>() {

				ProgressDialog pd = null;

				@Override
				protected void onPreExecute() {
					// onPreExecute runs on the main thread, so the dialog is up before the
					// background work starts and is closed in onPostExecute.
					pd = new ProgressDialog(context);
					pd.setMessage(context.getString(R.string.waitWhileLoading));
					pd.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Setup and the counter bump come before the service and activity start, so
					// both find initialized state.
					initialize(context);
					addLaunch();
					context.startService(new Intent(context, InitializationIntentService.class));
					Intent launcher = new Intent(context, Map.class);
					context.startActivity(launcher);

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// here close progress dialog
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				}

			});

		}
	}

	public static void initialize(Context context) {

		// Later calls do nothing; from onCreate the stored context is the Application itself.
		if (app == null) {
			app = context;
			mPrefs = app.getSharedPreferences("mellaBex_shared_pref_file", Context.MODE_PRIVATE);
			CommonUtils.writeDeviceID();
			mLoc = new MyLocation();

			setupFonts();
			
			//Register uncaught exceptions
			UbiAnalytics.setupUncaughtExceptions();
			UbiAnalytics.getInstance();			
			
			DBHelper.getInstance(context);
			
		}

	}

	public static SharedPreferences getSharedPrefs() {
		return mPrefs;
	}

	public static int getLaunches() {
		SharedPreferences prefs = getSharedPrefs();
		return prefs.getInt("app_launch", 0);
	}

	public static void addLaunch() {
		SharedPreferences prefs = getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		// Reads the count (0 if absent) and writes it plus one, so a first launch stores 1; commit
		// writes synchronously.
		editor.putInt("app_launch", getLaunches() + 1);
		editor.commit();
	}

	public static MyLocation getMyLocation() {
		return mLoc;
	}


	public static boolean is118() {
		String currentPackageName = app.getPackageName();
		return (currentPackageName != null) && (currentPackageName.equalsIgnoreCase(app.getString(R.string.package_name_118)));
	}

	private static void setupFonts() {
		String fontFileName = "custom_font.ttf";

		if (fontFileName != null && !fontFileName.equalsIgnoreCase("")) {
			FONT_FILE_NAME = fontFileName;
		}

		try {

			// Checks the asset root listing first, so a missing file leaves APP_FONT null instead
			// of reaching createFromAsset.
			boolean isFontPresent = Arrays.asList(app.getResources().getAssets().list("")).contains(FONT_FILE_NAME);
			if (isFontPresent) {
				Typeface font = Typeface.createFromAsset(app.getAssets(), FONT_FILE_NAME);
				if (font != null) {
					APP_FONT = font;
				}
			}

			if (Arrays.asList(app.getResources().getAssets().list("")).contains(ICON_FONT_FILE_NAME)) {
				Typeface font = Typeface.createFromAsset(app.getAssets(), ICON_FONT_FILE_NAME);
				if (font != null) {
					ICON_FONT = font;
				}
			}

		} catch (Exception e) {
			// On any failure the typefaces keep their previous values.
			e.printStackTrace();
		}
		
	}

}
