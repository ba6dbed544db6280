// Stand-in for the old Google Maps add-on: the activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Whether the activity shows a route (the add-on's terms asked every map screen to say). */
	protected abstract boolean isRouteDisplayed();
}
