package com.mellabex.library;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Fragment that adds a SupportMapFragment and fetches its GoogleMap.
 */
public class UbiMapFragment extends UbiFragment {

    public SupportMapFragment mMapFragment;
    public GoogleMap mMap;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        addMapFragment();

    }

    private void addMapFragment() {

        FragmentManager fm = getFragmentManager();
        // When a fragment with this id already exists, it is reused, and its map is fetched below.
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.mapFragment);

        if (mMapFragment == null) {

            mMapFragment = SupportMapFragment.newInstance();

            // commit() is asynchronous, so the map is not attached yet.
            fm.beginTransaction().add(R.id.map, mMapFragment).commit();
        }

        // the map may not be ready right after the commit, so fetch it again after short delays
        Handler handler = new Handler();
        Runnable mapRetry = new Runnable() {
            @Override
            public void run() {
                mMap = mMapFragment.getMap();
            }
        };
        handler.postDelayed(mapRetry, 100);
        // These checks run before any retry has run, so with mMap null all three are posted,
        // at 100, 200 and 500 ms from now. Each run overwrites mMap.
        if (mMap == null)
            handler.postDelayed(mapRetry, 200);
        if (mMap == null)
            handler.postDelayed(mapRetry, 500);

    }

    public boolean isMapAvailable() {
        // False until one of the retries has got a map.
        return mMap != null;
    }

}
