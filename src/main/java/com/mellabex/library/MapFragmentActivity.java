package com.mellabex.library;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * A UbiActivity whose pages may hold a UbiMapFragment. The map belongs to that fragment, so the
 * activity reports the fragment's map.
 */
public class MapFragmentActivity extends UbiActivity {

	/**
	 * True once a UbiMapFragment of this activity has got its map.
	 */
	public boolean isMapAvailable() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof UbiMapFragment && ((UbiMapFragment) fragment).isMapAvailable()) {
					return true;
				}
			}
		}
		return false;
	}

}
