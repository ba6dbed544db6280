/*
 * Shows the assigned driver, vehicle and live driver position for the booking held by the hosting
 * BookingDetailsv2 activity, on a map beside a details panel. onResume decides whether the booking
 * is inside the tracking window; if it is, it starts one background task that loads driver and
 * vehicle details and then the portrait, and another that polls the driver's location and then
 * asks for a travel time. Results come back on the main thread and update shared fields that the
 * map and panel methods read. Each callback checks mActive, which is true only between onResume
 * and onPause, so late results are dropped once the fragment is paused. Markers are created lazily
 * and removed in onStop.
 */
package com.mellabex.library.booking.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mellabex.library.R;
import com.mellabex.library.UbiMapFragment;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.data.C;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.DriverData;
import com.mellabex.library.model.TrackingLocationData;
import com.mellabex.library.model.VehicleData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverInfov2 extends UbiMapFragment  {
	// max minutes before booking to start tracking driver:
	private static final int MAX_SECONDS_BEFORE_BOOKING = 15;
	//max minutes after booking's dropoff time is reached when to stop tracking:
	private static final int MAX_SECONDS_AFTER_DROPOFF = 10;
	//max number of times to attempt getting the driver info in case of errors:
	private static final int MAX_FAILED_ATTEMPTS = 2;
	//data:
	private BookingData mData;
	/**
	 * Filled by getDriverInfoASync on a background thread and read later on the main thread; it
	 * stays null when the response has no driver object, and the error dialog depends on that.
	 */
	private DriverData mDriver;
	/**
	 * Only set when a vehicle entry carries a vehicleOnRoad key, so it can stay null even when the
	 * details request succeeds.
	 */
	private VehicleData mVehicle;
	/**
	 * The last constructor argument is 0 here, while the driver location passes the reported age
	 * of its fix in that position.
	 */
	private TrackingLocationData mFrom;
	private TrackingLocationData mTo;
	/**
	 * Replaced only when a tracking response has non-zero latitude and longitude, so an empty fix
	 * keeps the previous position on the map.
	 */
	private TrackingLocationData mDriverLocation;
	//map:
	private Marker mPickupMarker;
	private Marker mDropoffMarker;
	private Marker mDriverMarker;
	/**
	 * Starts at 18 for the first zoom onto the pickup, and is recomputed and capped at 17 by
	 * setMapZoomAndCentre once tracking data arrives.
	 */
	private int mZoomLevel = 18;
	private double mMapCenterLat;
	private double mMapCenterLng;
	/**
	 * Counts consecutive failed tracking requests; with MAX_FAILED_ATTEMPTS at 2 a failure gets
	 * one immediate retry before the error path runs and the counter resets.
	 */
	private int mTrackingFailedAttempts;
	/**
	 * Same retry counter as the tracking one, but for the driver details request.
	 */
	private int mDriverFailedAttempts;
	/**
	 * Shared by both tasks: whichever callback runs first after the details request dismisses it.
	 */
	private MyProgressDialog dialogAsync;
	/**
	 * Set from the tracking response status when it is above 40; while true the map frames pickup
	 * to dropoff and the ETA panel is hidden.
	 */
	private boolean mPOB;
	/**
	 * Background tasks check this before touching views, so results that arrive after onPause are
	 * dropped.
	 */
	private boolean mActive;
	//-----------------------------------------------------------------------------------------------------
	//main thread methods:
	//-----------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.b_driverinfo_v2, container, false);
    }		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The booking comes from the hosting activity's field, so this fragment works only inside
		// BookingDetailsv2 and shares that object.
		mData = ((BookingDetailsv2)getActivity()).mData;
        mFrom = new TrackingLocationData(mData.getFrom().getLatitude(), mData.getFrom().getLongitude(), 0, 0);
        mTo = new TrackingLocationData(mData.getTo().getLatitude(), mData.getTo().getLongitude(), 1, 0);
        // The map may not exist yet when the activity is created, so this runnable re-posts itself
        // every 100 ms until mMap is set and then draws the pickup once.
        final Handler h = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mMap != null) {
					initMap();
				} else {
					//wait another 100ms before setting up the map
					h.postDelayed(this, 100);
				}
			}
		};
		h.postDelayed(r, 100);
		RelativeLayout driverRL= (RelativeLayout) getActivity().findViewById(R.id.driverRL);
		driverRL.setBackgroundDrawable(DynamicDrawables.getBoxWhiteGreyBorder(getResources()));
	}
	private void initMap() {
		if (isMapAvailable()) {
			addPickUpLocationToMap();
			zoomToPickUp();
		}
	}
	private void zoomToPickUp() {
		// hasOrigin guards the zoom because mFrom is built from the booking origin without any
		// check.
		if (mData != null && mData.hasOrigin(getActivity())) { 
			LatLng l = new LatLng(mFrom.getLat(), mFrom.getLon());
			CameraUpdate c = CameraUpdateFactory.newLatLngZoom(l, mZoomLevel);
			mMap.moveCamera(c);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		mActive = true;
		// Re-read on every resume so a booking the activity replaced while paused is used for the
		// tracking window check.
		mData = ((BookingDetailsv2)getActivity()).mData;
		//do we need to start tracking the driver?
		Date now = new Date();
		// Tracking runs only for a status below 4 with a known driver, inside a window that opens
		// 15 minutes before the pickup time and closes 10 minutes after pickup plus the estimated
		// trip; the constants are multiplied by 60000, so they act as minutes. Example: pickup at
		// 10:00 with an estimated 20 minutes gives tracking from 9:45 until 10:30.
		if (
			mData.getStatusId() < 4 &&
			mData.hasDriver() &&												//has driver details 
			now.getTime() + MAX_SECONDS_BEFORE_BOOKING * 60000 > mData.getDate().getTime() &&	//not too early
			now.getTime() - MAX_SECONDS_AFTER_DROPOFF  * 60000 < mData.getDate().getTime() + mData.getEstimatedTime() * 60000 	//not too long after the estimated dropoff time
		) {
			//display map:
			AsyncTaskExecutor.execute(new GetDriverInfoTask());
			// Both tasks are started together; the tracking task schedules its own follow-ups, so
			// each resume starts a new polling chain.
			AsyncTaskExecutor.execute(new GetTrackingInfoTask());
		} else {		
			displayNoTrackingAvailable();
			hideDriverDetails();
		}
	}		
	@Override
	public void onPause() {
		super.onPause();
		mActive = false;
	}		
	@Override
	public void onStop() {
		super.onStop();
		// The markers are removed and nulled so the add methods create new ones the next time
		// tracking results come in.
		if (hasDriverMarkerBeenCreated()) {
			mDriverMarker.remove();
			mDriverMarker = null;
		}
		if (hasDropoffMarkerBeenCreated()) {
			mDropoffMarker.remove();
			mDropoffMarker = null;
		}
		if (hasPickupMarkerBeenCreated()) {
			mPickupMarker.remove();
			mPickupMarker = null;
		}
	}
	//-----------------------------------------------------------------------------------------------------
	//UI methods: display driver details and marker, and setup up an update loop
	//-----------------------------------------------------------------------------------------------------
	private void displayDriverPortrait(byte[] data) {
		ImageView image = (ImageView) getActivity().findViewById(R.id.driverImage);
		image.setVisibility(View.VISIBLE);
		// decodeByteArray returns null for bytes that are not an image, and setImageBitmap then
		// shows nothing.
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length); 
		image.setImageBitmap(bm);
	}
	private void displayDriverDetails() {
		if (mDriver != null) {
			UbiTextView name = (UbiTextView) getActivity().findViewById(R.id.driverName);
			UbiTextView ratingText = (UbiTextView) getActivity().findViewById(R.id.ratingText);
			RatingBar rating = (RatingBar) getActivity().findViewById(R.id.driverRating);
			ImageView phone = (ImageView) getActivity().findViewById(R.id.driverPhone);
			name.setText(mDriver.getFirstName() + " " + mDriver.getLastName());
			// Ratings below 3.5 hide both the label and the bar instead of showing a low score.
			if (mDriver.getRating() < 3.5) {
				ratingText.setVisibility(View.INVISIBLE);
				rating.setVisibility(View.INVISIBLE);
			} else {
				ratingText.setVisibility(View.VISIBLE);
				rating.setVisibility(View.VISIBLE);
				rating.setRating(mDriver.getRating());
			}
			phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click handler reads mDriver when tapped, not when it is set up, so it
					// dials whatever driver was loaded last; an empty phone number does nothing.
					if (!mDriver.getPhone().trim().equals("")) {
						try {
							// The dial string is area code followed by the number, and any failure
							// to start the call is only logged.
							Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mDriver.getPhoneAreaCode() + mDriver.getPhone()));
							startActivity(mIntent);
						} catch (Exception e) {
							Logger.LOG("UbiC/DriverInfo", "displayDriverDetails: " + e.toString());
						}
					}
				}
			});
		}
	}
	private void displayVehicleDetails() {
		if (mVehicle != null) {
			RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.vehicleRL);		
			rl.setBackgroundDrawable(DynamicDrawables.getBoxWhiteGreyBorder(getResources()));
			rl.setVisibility(View.VISIBLE);
			UbiTextView make = (UbiTextView) getActivity().findViewById(R.id.vehicleMake);
			// The text is built from optional parts, for example colour Silver, make toyota, model
			// Corolla and plate ABC123 give "Silver TOYOTA Corolla (ABC123)"; an empty colour or
			// plate leaves that part out, while make and model always appear.
			String makeText = "";
			if (!mVehicle.getColour().equals("")) {
				makeText += mVehicle.getColour() + " ";
			}
			makeText += mVehicle.getMake().toUpperCase(LocaleUtils.getAppLocale()) + " " + mVehicle.getModel();
			if (!mVehicle.getPlate().equals("")) {
				makeText += " (" + mVehicle.getPlate() + ")";
			}
			make.setText(makeText);
		}
	}
	private void addPickUpLocationToMap() {
        if (isMapAvailable() && mFrom != null) {
			LatLng l = getPickupLocation();
			// Create on first use, move afterwards, so repeated polls never stack duplicate
			// markers.
			if (!hasPickupMarkerBeenCreated()) {  
				mPickupMarker = mMap.addMarker(new MarkerOptions().position(l).icon(BitmapDescriptorFactory.fromResource(R.drawable.userlocation))); 
			} else {
				mPickupMarker.setPosition(l);
			}
		}
	}
	private boolean hasPickupMarkerBeenCreated() {
		return (mPickupMarker != null);
	}
	private LatLng getPickupLocation() {
		return new LatLng(mFrom.getLat(), mFrom.getLon());
	}
	private void addDropoffLocationToMap() {
        if (isMapAvailable() && mTo != null) {
			LatLng l = getDropoffLocation();
			if (!hasDropoffMarkerBeenCreated()) {  
				// Uses the same create-or-move pattern as the pickup marker, with its own icon.
				mDropoffMarker = mMap.addMarker(new MarkerOptions().position(l).icon(BitmapDescriptorFactory.fromResource(R.drawable.tracking_dropoff))); 
			} else {
				mDropoffMarker.setPosition(l);
			}
		}
	}
	private boolean hasDropoffMarkerBeenCreated() {
		return (mDropoffMarker != null);
	}
	private LatLng getDropoffLocation() {
		return new LatLng(mTo.getLat(), mTo.getLon());
	}
	private void displayNoTrackingAvailable() {
		((RelativeLayout)getActivity().findViewById(R.id.infoRL)).setVisibility(View.VISIBLE);
		UbiTextView driverLocation = (UbiTextView) getActivity().findViewById(R.id.infoLocation);
		driverLocation.setText(getResources().getString(R.string.b_dit_no_tracking));
		RelativeLayout etaRL = (RelativeLayout) getActivity().findViewById(R.id.etaRL);
		etaRL.setVisibility(View.GONE);
		RelativeLayout rl2 = (RelativeLayout) getActivity().findViewById(R.id.vehicleRL);
		rl2.setVisibility(View.GONE);
	}
	private void hideDriverDetails() {
		((RelativeLayout)getActivity().findViewById(R.id.driverRL)).setVisibility(View.GONE);
	}
	private void addDriverLocationToMap() {
		// Without a fix there is nothing to draw or time-stamp, so the info panel keeps its
		// previous text.
		if (mDriverLocation == null) {
			return;
		}
        if (isMapAvailable()) {
			LatLng l = getDriverLocation();
			if (!hasDriverMarkerBeenCreated()) {  
				mDriverMarker = mMap.addMarker(new MarkerOptions().position(l).icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_tracking))); 
			} else {
				mDriverMarker.setPosition(l);
			}
		}
		((RelativeLayout)getActivity().findViewById(R.id.infoRL)).setVisibility(View.VISIBLE);
		UbiTextView driverLocation = (UbiTextView) getActivity().findViewById(R.id.infoLocation);
		// The fix time is now minus the fix age, shown as zero-padded 24-hour HH:mm. Example: at
		// 14:05:30 an age of 90000 ms gives 14:04:00, shown as 14:04.
		Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());
		cal.add(Calendar.MILLISECOND, (int)-mDriverLocation.getAgeInMillis());
		String info = getResources().getString(R.string.tmd_info_location);
		String hour = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
		if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
			hour = "0" + Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
		}
		String minute = Integer.toString(cal.get(Calendar.MINUTE));
		if (cal.get(Calendar.MINUTE) < 10) {
			minute = "0" + Integer.toString(cal.get(Calendar.MINUTE));
		}
		driverLocation.setText(info + " " + hour + ":" + minute);
	}
	private boolean hasDriverMarkerBeenCreated() {
		return (mDriverMarker != null);
	}
	private LatLng getDriverLocation() {
		return new LatLng(mDriverLocation.getLat(), mDriverLocation.getLon());
	}
	private void displayEta() {
		if (mPOB) {
			((RelativeLayout) getActivity().findViewById(R.id.etaRL)).setVisibility(View.GONE);
		} else if (mDriverLocation != null) {
			((RelativeLayout) getActivity().findViewById(R.id.etaRL)).setVisibility(View.VISIBLE);
			UbiTextView eta = (UbiTextView) getActivity().findViewById(R.id.eta);
			int distance;
			//use the google distance unless it is missing or more than twice the bird fly distance
			if (mDriverLocation.getGoogleDistance() > 0 && mDriverLocation.getGoogleDistance() <= (mDriverLocation.getBirdFlyDistance() * 2)) {
				distance = mDriverLocation.getGoogleDistance();
			} else {
				distance = (int)(mDriverLocation.getBirdFlyDistance() * 1.3F);
			}
			String etaStr;
			// Below 1000 the raw number is shown; from 1000 up it is divided by 1000 and rounded
			// up by adding 1, so 1300 shows 2 and 2500 shows 3.
			if (distance < 1000) {	
				etaStr = getResources().getString(R.string.tmd_eta_1) + " " + distance + " " + getResources().getString(R.string.tmd_eta_2);
			} else {
				etaStr = getResources().getString(R.string.tmd_eta_1) + " " + Integer.toString((int)(distance / 1000) + 1) + getResources().getString(R.string.tmd_eta_3);
			}
			// Three or more estimated minutes show an approximate time, 0 to 2 show the get-ready
			// hint, and a negative value adds nothing.
			if (mDriverLocation.getEstimatedTime() >= 3) {
				etaStr += "\n(approx. " + mDriverLocation.getEstimatedTime() + " mins)";
			} else if (mDriverLocation.getEstimatedTime() >= 0 && !mPOB) {
				etaStr += "\n(you can get ready for pickup)";
			}
			eta.setText(etaStr);
		} 
		// Runs even when the ETA panel is hidden, so every ETA refresh also reframes the map.
		setMapZoomAndCentre();
	}
	private void setMapZoomAndCentre() {
		if (mFrom != null && mTo != null) {
            if (((BookingDetailsv2)getActivity()).isMapAvailable()) {
				//prepare zoom and centre the map between the 2 locations (from & to) or all 3 (driver, from, to)
				//find out which lat is greatest (-90<lat<90)
				double minLat = Math.min(mFrom.getLat(), mTo.getLat());
				double maxLat = Math.max(mFrom.getLat(), mTo.getLat());
				//find out which lon is greatest (-180 to 180)
				double minLon = Math.min(mFrom.getLon(), mTo.getLon());
				double maxLon = Math.max(mFrom.getLon(), mTo.getLon());
				// Before pickup the box collapses to the pickup point alone, so only pickup and
				// driver are framed; after pickup it spans pickup to dropoff.
				if (!mPOB) {
					minLat = mFrom.getLat();
					maxLat = mFrom.getLat();
					minLon = mFrom.getLon();
					maxLon = mFrom.getLon();
				}
				if (mDriverLocation != null) {
					minLat = Math.min(minLat, mDriverLocation.getLat());
					maxLat = Math.max(maxLat, mDriverLocation.getLat());
					minLon = Math.min(minLon, mDriverLocation.getLon());
					maxLon = Math.max(maxLon, mDriverLocation.getLon());
				}
				
				// The centre is shifted north by 12% of the latitude span, so the box sits lower
				// on screen.
				double centreLat = (maxLat + minLat) / 2 + (maxLat - minLat) * 0.12;
				double centreLong = (maxLon + minLon) / 2;
				mMapCenterLat = centreLat;
				mMapCenterLng = centreLong;	
				// Needs the map fragment's view to be laid out; a height or width of 0 would make
				// the division below produce infinity and fall to zoom 1.
				int mapH = mMapFragment.getView().getHeight(); //map height (in pixels)
				int mapW = mMapFragment.getView().getWidth();  //map width (in pixels)
				//this is how we would zoom if suburb <-> suburb (lat is shorter)		
				double latDiff = 1.5 * (maxLat - minLat);
				//this is how we would zoom if city <-> city (lon is shorter)
				double lonDiff = 1.1 * (maxLon - minLon);
				// The longitude span gets an extra 20% when its eastern edge is the pickup or
				// dropoff rather than the driver.
				if (CommonUtils.isEqual(maxLon, mFrom.getLon()) || CommonUtils.isEqual(maxLon, mTo.getLon())) {
					//add 20% to length if pickup or dropoff is most extreme lon
					lonDiff *= 1.2;
				}
				//find out which scenario will choose the longest distance => for that scenario we will fit the entire distance on the screen
				boolean latBiggest = true;
				// The two spans are compared per pixel, and the larger one decides the fit; its
				// pixel size then replaces mapH below. Example: spans of 0.01 degrees on a 1080 by
				// 1500 map give lonDiff 0.0132 after the 20% step and latDiff 0.015; 0.0132/1080
				// is larger than 0.015/1500, so longitude and width win.
				if (256.0 * lonDiff / mapW > 256.0 * latDiff / mapH) {
					latBiggest = false;
				}
				//get the correct distance:
				if (!latBiggest) {
					latDiff = lonDiff;			
				}
				//now we need to know what zoom fits this distance on the map. Remember this formula: (excel: =d25 * 40000 / 360 * 256)
				double d = (40000.0 * latDiff / 360.0) * 256.0;
				if (!latBiggest) {
					mapH = mapW;
				}
				// Continuing the example: d = 40000 x 0.0132 / 360 x 256 = 375.5, divided by 1080
				// and times 1.1 gives about 0.38, which is above 0.305, so zoom 17.
				float distance = (float)(d / mapH) * 1.1F;
				//set zoom based on IPHONE formula:
				if (distance > 20000) { mZoomLevel = 1; 
				} else if (distance > 10000) { mZoomLevel = 2;
				} else if (distance > 5000) {  mZoomLevel = 3;
				} else if (distance > 2500) {  mZoomLevel = 4;
				} else if (distance > 1250) {  mZoomLevel = 5;
				} else if (distance > 625) {   mZoomLevel = 6;
				} else if (distance > 312) {   mZoomLevel = 7;
				} else if (distance > 156) {   mZoomLevel = 8;
				} else if (distance > 78) {	   mZoomLevel = 9;
				} else if (distance > 39) {	   mZoomLevel = 10;
				} else if (distance > 19.5) {  mZoomLevel = 11;
				} else if (distance > 9.7)  {  mZoomLevel = 12;
				} else if (distance > 4.87) {  mZoomLevel = 13;
				} else if (distance > 2.44) {  mZoomLevel = 14;	
				} else if (distance > 1.22) {  mZoomLevel = 15;
				} else if (distance > 0.61) {  mZoomLevel = 16;
				} else if (distance > 0.305) { mZoomLevel = 17;
				} else if (distance > 0.152) { mZoomLevel = 18;	
				} else if (distance > 0.076) { mZoomLevel = 19;
				} else { mZoomLevel = 20; }
				if (mZoomLevel > 17) {
					//max 17 for driverinfo
					mZoomLevel = 17;
				}
				moveAndZoomMapToCorrectCenter();							
			}
		} else {
			Logger.LOG("UbiC/DriverInfo", "setMapZoomAndCentre(): null from or to");
		}
	}
	private void moveAndZoomMapToCorrectCenter() {
		LatLng l = new LatLng(mMapCenterLat, mMapCenterLng);
		CameraUpdate c = CameraUpdateFactory.newLatLngZoom(l, mZoomLevel);
		// Animated rather than moved, unlike the first zoom onto the pickup, so each poll slides
		// the camera.
		mMap.animateCamera(c);
	}
	//-----------------------------------------------------------------------------------------------------
	//method to get the driver info from http
	//-----------------------------------------------------------------------------------------------------
    private class GetDriverInfoTask extends AsyncTask<Void, Integer, Boolean> {
    	/**
    	 * Any dialog left by an earlier run is dismissed first, so a retry replaces it rather than
    	 * stacking a second one.
    	 */
    	protected void onPreExecute() {
			try {
				if (dialogAsync != null) dialogAsync.dismiss();
			} catch (Exception e) {
				Logger.LOG("UbiC/DriverInfo", "GetDriverInfoTask: " + e.toString());
			}
			dialogAsync = new MyProgressDialog(getActivity());
			dialogAsync.showTitle(getResources().getString(R.string.waitWhileLoading));
			dialogAsync.showMessage(getResources().getString(R.string.pdg_driver));
    	}
        protected Boolean doInBackground(Void... point) {
        	try {
	    		// IOException is only logged, while any other failure is also sent as a warning
	    		// report; both end as false, which counts as a failed attempt.
	    		return getDriverInfoASync();
			} catch (IOException e) {
				Logger.LOG("UbiC/DriverInfo", "GetDriverInfoTask: " + e.toString());
			} catch (Exception e) {
				new SystemReport(getActivity(), e, "TrackMyDriver", SystemReport.WARNING);
				Logger.LOG("UbiC/DriverInfo", "GetDriverInfoTask: " + e.toString());
			}
    		return false;
        }
        protected void onPostExecute(Boolean result) {
        	// When paused, the result is dropped entirely: no display, no retry and no change to
        	// the failure counter.
        	if (mActive) {
				try {
					dialogAsync.dismiss();
				} catch (Exception e) {
					Logger.LOG("UbiC/DriverInfo", "GetDriverInfoTask: " + e.toString());
				}
        		if (result) {
        			//display the driver details
        			displayDriverDetails();
        			displayVehicleDetails();
        			//get driver's portrait
        			AsyncTaskExecutor.execute(new GetDriverPortraitTask());
        		} else {
                    // With MAX_FAILED_ATTEMPTS at 2, the first failure retries at once and the
                    // second runs the error path and resets the counter for the next resume.
                    mDriverFailedAttempts++;
        			//retry straight away
                    if (mDriverFailedAttempts < MAX_FAILED_ATTEMPTS) { 
        	    		AsyncTaskExecutor.execute(new GetDriverInfoTask());
                    } else {
        	        	mDriverFailedAttempts = 0;
        	    		//hide data of this failed booking immediately
        	    		hideDriverDetails();
        	    		// The error dialog appears only if no earlier attempt ever loaded a
        	    		// driver; otherwise the panel is just hidden.
        	    		if (mDriver == null) {
        					final Dialog dialog = new Dialog(getActivity());
        					dialog.setTitle(getResources().getString(R.string.tmd_driver_error_title));
        					dialog.setContentView(R.layout.error_one_button);
        					UbiDialogTextView errorContent = (UbiDialogTextView) dialog.findViewById(R.id.message);
        					errorContent.setText(getResources().getString(R.string.tmd_driver_error));
        					ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        					contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor(getResources()));
        					UbiActionButton ok = (UbiActionButton) dialog.findViewById(R.id.yes);
        					//click on the "OK" button to dismiss the message
        					ok.setOnClickListener(new View.OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							// Click to dismiss me
        							dialog.dismiss();
        						}
        					});
        					dialog.show();
        	    		}
        			} 
        		}
        	}
        }
    }
    private boolean getDriverInfoASync() throws IOException, JSONException {
		// Needs a logged-in user with a non-empty user name and a booking; otherwise false, which
		// the caller treats as a failed attempt.
		if (!Customer.getUserName().equals("") && Customer.isLoggedIn() && mData != null) {
			MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.cabservice.example/resources/bookings/" + mData.getId() + "/details/", C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("UbiC/DriverInfo", "getDriverInfoASync: status is " + result.getStatusCode() + " and content is " + result.getContent());
			// Any status other than 200 gives false, while a 200 gives true even if no driver or
			// vehicle could be read.
			if (result.getStatusCode() == 200) {
				JSONObject jObj = new JSONObject(result.getContent());
				if (jObj.has("driver")) {
					String driver = jObj.getString("driver");
					// From here jObj refers to the driver object, so the vehicles lookup below
					// reads from inside the driver when one was present, and from the top-level
					// response otherwise.
					jObj = new JSONObject(driver);
					int id = 0;
					String firstName = ""; 
					String lastName = "";
					String areaPhone = ""; 
					String phone = "";
					int rating = 0;
					if (jObj.has("id")) {
						id = jObj.getInt("id");
					}
					if (jObj.has("firstName")) {
						firstName = jObj.getString("firstName");
					}
					if (jObj.has("lastName")) {
						lastName = jObj.getString("lastName");
					}
					if (jObj.has("phone")) {
						phone = jObj.getString("phone");
					}
					if (jObj.has("phonePrefix")) {
						areaPhone = jObj.getString("phonePrefix");
					}
					if (jObj.has("phonePrefix")) {
						areaPhone = jObj.getString("phonePrefix");
					}
					if (jObj.has("averageRating")) {
						// The rating is read with getInt, so a fractional averageRating becomes an
						// integer before the 3.5 check in displayDriverDetails.
						rating = jObj.getInt("averageRating");
					}
					mDriver = new DriverData(id, firstName, lastName, rating, areaPhone, phone);
				}
				if (jObj.has("vehicles")) {
					String vehicles = jObj.getString("vehicles");
					JSONObject jObj1 = new JSONObject(vehicles);
					if (jObj1.has("vehicle")) {
						String vehicle = jObj1.getString("vehicle");
						JSONArray jArray = new JSONArray(vehicle);
						for(int i = 0; i < jArray.length(); i++) {
							JSONObject json_data = jArray.getJSONObject(i);
							boolean onRoad = false;
							String make = "";
							String model = "";
							String colour = "";
							String plate = "";
							// Only the presence of the vehicleOnRoad key is checked, not its
							// value; the first entry that has it is kept and the loop stops there.
							if (json_data.has("vehicleOnRoad")) {
								onRoad = true;
							}
							if (json_data.has("makeName")) {
								make = json_data.getString("makeName");
							}
							if (json_data.has("numberPlate")) {
								plate = json_data.getString("numberPlate");
							}
							if (json_data.has("model")) {
								model = json_data.getString("model");
							}
							if (json_data.has("color")) {
								// The colour is a nested object, and only its colorDescription
								// text is used.
								JSONObject json_dataColor = new JSONObject(json_data.getString("color"));
								if (json_dataColor.has("colorDescription")) {
									colour = json_dataColor.getString("colorDescription");
								}
							}
							if (onRoad) {
								mVehicle = new VehicleData(make, model, colour, plate);
								break;
							}
						}
					}
				}
				return true;
			}
		}
		return false;
    }
	//-----------------------------------------------------------------------------------------------------
	//method to get the driver portrait from http
	//-----------------------------------------------------------------------------------------------------
    private class GetDriverPortraitTask extends AsyncTask<Void, Integer, byte[]> {
        protected byte[] doInBackground(Void... point) {
        	try {
	    		return getDriverPortraitASync();
			} catch (Exception e) {
				new SystemReport(getActivity(), e, "DriverInfo", SystemReport.WARNING);
				Logger.LOG("UbiC/DriverInfo", "GetDriverPortraitTask: " + e.toString());
			}
    		return null;
        }
        protected void onPostExecute(byte[] data) {
        	// A null result covers every failure path of the download, so nothing is shown and the
        	// portrait view keeps its previous state.
        	if (mActive && data != null) {
        		displayDriverPortrait(data);	        			        		
        	}
        }
    }
    private byte[] getDriverPortraitASync() {
		// Runs only after driver details succeeded, since this task is started from that success
		// path and reads mDriver's id.
		if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
			try {
				MyHttpResponse result = HTTPUtils.doHTTPGetDataRequest("https://api.cabservice.example/resources/drivers/" + mDriver.getId() + "/portrait/", C.HTTP_HEADER_CONTENT_TYPE_JSON);
				Logger.LOG("UbiC/TrackMyDriver", "getDriverPortraitASync: status is " + result.getStatusCode() + " and content is " + result.getContent());
				// The raw body bytes are returned for decoding on the main thread; any status
				// other than 200 gives null.
				if (result.getStatusCode() == 200) {	
					return result.getData();
				}
			} catch (IOException e) {
				Logger.LOG("UbiC/DriverInfo", "getDriverPortraitASync: " + e.toString());
			} catch (Exception e) {
				new SystemReport(getActivity(), e, "DriverInfo", SystemReport.SEVERE);
				Logger.LOG("UbiC/DriverInfo", "getDriverPortraitASync: " + e.toString());
			}
		}
		return null;
    }
	//-----------------------------------------------------------------------------------------------------
	//get the driver location => set up an update loop (insert & update)
	//-----------------------------------------------------------------------------------------------------
    private class GetTrackingInfoTask extends AsyncTask<Void, Integer, Integer> {
        protected Integer doInBackground(Void... point) {
        	try {
                //update the time last checked
                TrackingLocationData.setDriverLocationLastRequest(System.currentTimeMillis());//the moment before making request
        		// Result codes: 0 success, 1 access refused, 2 other HTTP status, -1 exception, -2
        		// fragment inactive, -3 not logged in or no booking.
        		return getTrackingInfoASync();
			} catch (IOException e) {
				Logger.LOG("UbiC/DriverInfo", "GetTrackingInfoTask: " + e.toString());
			} catch (Exception e) {
				new SystemReport(getActivity(), e, "DriverInfo", SystemReport.WARNING);
				Logger.LOG("UbiC/DriverInfo", "GetTrackingInfoTask: " + e.toString());
			}
    		return -1;
        }
        protected void onPostExecute(Integer result) {
        	if (mActive) {
                try {
                    if (dialogAsync != null) dialogAsync.dismiss();
                } catch (Exception e) {
                    Logger.LOG("UbiC/DriverInfo", "GetTrackingInfoTask: " + e.toString());
                }
                long loopTime = 30000;
                boolean setUpLoop = false;
    			//display all the necessary stuff on the map after some delay:
    			Handler h1 = new Handler();
    			Runnable r1 = new Runnable() {
					@Override
					public void run() {
						setMapZoomAndCentre();
		    			addPickUpLocationToMap();
		    			addDropoffLocationToMap();
		    			if (result == 0) {
		    				addDriverLocationToMap(); 
		    			}
					}
    			};
    			h1.postDelayed(r1, 1000); //display after 1000 ms (when the map should be ready)
        		// A successful poll also asks for a travel time and schedules the next poll after
        		// 60 seconds.
        		if (result == 0) {
	    	        loopTime = 60000;
	    	        setUpLoop = true;
	    	        AsyncTaskExecutor.execute(new GetEtaTask());
        		} else if (result == 1 || result == 2) {
                    //no tracking available
                    loopTime = 60000;
                    setUpLoop = true;
                    displayNoTrackingAvailable();
                    mTrackingFailedAttempts = 0;
                } else {
                    // Exceptions, the not-logged-in case and the inactive case land here and use
                    // the same single immediate retry as the driver request.
                    mTrackingFailedAttempts++;
                    //retry straight away
                    if (mTrackingFailedAttempts < MAX_FAILED_ATTEMPTS) { 
        		    	AsyncTaskExecutor.execute(new GetTrackingInfoTask());
        			} else {
                        mTrackingFailedAttempts = 0;
        	    		// The location error dialog appears only when no fix was ever received,
        	    		// and polling then resumes after 30 seconds.
        	    		if (mDriverLocation == null) {
        					final Dialog dialog = new Dialog(getActivity());
        					dialog.setTitle(getResources().getString(R.string.tmd_location_error_title));
        					dialog.setContentView(R.layout.error_one_button);
        					UbiDialogTextView errorContent = (UbiDialogTextView) dialog.findViewById(R.id.message);
        					errorContent.setText(getResources().getString(R.string.tmd_location_error));
        					ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        					contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor(getResources()));
        					UbiActionButton ok = (UbiActionButton) dialog.findViewById(R.id.yes);
        					//click on the "OK" button to dismiss the message
        					ok.setOnClickListener(new View.OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							// Click to dismiss me
        							dialog.dismiss();
        						}
        					});
        					if (mActive) {
        						dialog.show();
        					}
        	    		}
                        loopTime = 30000;
                        setUpLoop = true;
                    } 
        		}       		
                // Copied into a new variable because the runnable below needs a value that is not
                // reassigned.
                long loopTime2 = loopTime;
                if (setUpLoop) {
	    			//request the tracking info again after loopTime, unless a request was made in the meantime
	    			final Handler h = new Handler();
	    			Runnable r = new Runnable() {
						@Override
						public void run() {
	    		        	// Fires a new request only if more than loopTime has passed since the
	    		        	// last one. Example: a chain posted at t with 60000 ms finds 40000 ms
	    		        	// elapsed if another request started at t+20000, so this chain ends
	    		        	// and the newer chain keeps polling.
	    		        	if (System.currentTimeMillis() - TrackingLocationData.getDriverLocationLastRequest() > loopTime2) {
                                AsyncTaskExecutor.execute(new GetTrackingInfoTask());
	    		        	}
						}
	    			};
	    			h.postDelayed(r, loopTime);
                }
        	}
        }
    }
    private int getTrackingInfoASync() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, JSONException {
		// The fragment may pause while the request is queued; returning -2 skips the network call.
		if (!mActive) {
            //we have stopped => no need to execute an update
            return -2;
        } else if (!Customer.getUserName().equals("") && Customer.isLoggedIn() && mData != null) {
			MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.cabservice.example/resources/tracking/drivers/forLiveBooking/" + mData.getId(), C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("UbiC/DriverInfo", "getTrackingInfoASync: status is " + result.getStatusCode() + " and content is " + result.getContent());
			if (result.getStatusCode() == 200) {
				JSONObject json_data = new JSONObject(result.getContent());
                double lat = 0.0;
                double lon = 0.0;
                long age = 0;
				if (json_data.has("latitude")) {
					lat = json_data.getDouble("latitude");
				}
				if (json_data.has("longitude")) {
					lon = json_data.getDouble("longitude");
				}
                if (json_data.has("locationAgeInMillis")) {
                    age = json_data.getLong("locationAgeInMillis");
                }
                if (json_data.has("status")) {
                    // The status is read only when present, so a response without it keeps the
                    // previous passenger-on-board flag.
                    mPOB = json_data.getInt("status") > 40;
                }
                // A zero latitude or longitude counts as no fix, which still returns 0 but leaves
                // mDriverLocation unchanged.
                if (lat != 0 && lon != 0) {
                	//calculate distance:
    				mDriverLocation = new TrackingLocationData(lat, lon, 2, age);
    				// The straight-line distance is measured to the pickup, which displayEta later
    				// uses as a fallback distance.
    				mDriverLocation.calculateBirdFlyDistance(mFrom);
                }
    			return 0;
			} else if (result.getStatusCode() == 403) {
                return 1;
            } else {
            	return 2;
            }
		}
		return -3;
    }
	//-----------------------------------------------------------------------------------------------------
	//get eta from google API
	//-----------------------------------------------------------------------------------------------------
    private class GetEtaTask extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean doInBackground(Void... point) {
        	try {
	    		return getEtaASync();
			} catch (Exception e) {
				new SystemReport(getActivity(), e, "DriverInfo", SystemReport.WARNING);
				Logger.LOG("UbiC/DriverInfo", "GetEtaTask: " + e.toString());
			}
    		return false;
        }
        protected void onPostExecute(Boolean result) {
        	if (mActive) {
				// displayEta runs whether or not the request succeeded, so the panel falls back to
				// the straight-line distance when no road distance was stored.
				displayEta();
        	}
        }
    }
    private boolean getEtaASync() {
    	try{
    		// This is a Distance Matrix request from the driver's position to the pickup, in the
    		// app's language; mDriverLocation must be set, which a successful poll with zero
    		// coordinates does not guarantee.
    		String url = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + mDriverLocation.getLat() + "," + mDriverLocation.getLon() + "&destinations=" + mFrom.getLat() + "," + mFrom.getLon() + "&sensor=true&language=" + MellabexLib.app.getString(R.string.language_code);
            MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
	        if (response.getStatusCode() == 200) {
				JSONObject jObj = new JSONObject(response.getContent());
				if (jObj.has("rows")) {
					String rows = jObj.getString("rows");
					JSONArray jArray = new JSONArray(rows);	
					//loop to create all results (supposedly only 1)
					for(int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						if (json_data.has("elements")) {
							String elements = json_data.getString("elements");
							JSONArray jArray2 = new JSONArray(elements);
							for (int j = 0; j < jArray2.length(); j++) {
								JSONObject json_data2 = jArray2.getJSONObject(j);
								if (json_data2.has("duration")) {
									String duration = json_data2.getString("duration");
									JSONObject json_data3 = new JSONObject(duration);	
									if (json_data3.has("value")) {
										int seconds = json_data3.getInt("value");
										// Seconds are rounded to whole minutes, for example 330 s
										// gives 5.5 and rounds to 6.
										mDriverLocation.setEstimatedTime(Math.round((float)seconds / 60));
									}
								}
								if (json_data2.has("distance")) {
									String distance = json_data2.getString("distance");
									JSONObject json_data3 = new JSONObject(distance);
									if (json_data3.has("value")) {
										int meters = json_data3.getInt("value");
										mDriverLocation.setGoogleDistance(meters);
									}
								}
							}
						}
					}
					// A 200 response counts as success even if no rows or values were read, in
					// which case the earlier estimates stay.
					return true;
				} else {
					return true;
				}
	        }
    	} catch (ClientProtocolException e) {
			new SystemReport(getActivity(), e, "GoogleAPIsCommunications.getRoute()", SystemReport.SEVERE);
			Logger.LOG("UbiC/DriverInfo", e.toString());
		} catch (IOException e) {
			Logger.LOG("UbiC/DriverInfo", e.toString());
		} catch (Exception e) {
			new SystemReport(getActivity(), e, "GoogleAPIsCommunications.getRoute()", SystemReport.SEVERE);
			Logger.LOG("UbiC/DriverInfo", e.toString());
		}
		// Reached for any status other than 200 and after any caught exception.
		return false;
    }
}
