/*
 * Shows a map of companies around a chosen point and lets the user move it, jump to their own
 * position, search for a place, open a list or call the top company. Every fetch goes through
 * DoGetLocalCompaniesTask. Its background step calls getCabCompanyListASync, which requests
 * companies around centerLatitude/centerLongitude and parses them into a new list. Its
 * onPostExecute then publishes that list in the static cabCompanyList, zooms and recenters on a
 * first load, and redraws the markers with putCabCompanyOverlay and then putGPSOverlay, in that
 * order. Startup, a search result, a drag and the location button all start that task, while
 * returning from the list screen only redraws from the stored list.
 */
package com.mellabex.library.antique;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.mellabex.library.R;
import com.mellabex.library.UbiMapActivity;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.booking.Search;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.CabItemizedOverlay;
import com.mellabex.library.viewsutils.GPSOverlay;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map activity whose fields hold the current search center, the zoom chosen for it and the
 * farthest distance seen during fetching. These fields are written by the touch and button
 * handlers, by onActivityResult and by the fetch, and read when the task finishes.
 */
public class FindCompany extends UbiMapActivity {

	/** Instance variables **/
	private static int INTENT_SEARCH = 1;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static int INTENT_COMPANIES_LIST = 2;
	
	/**
	 * True when the next finished fetch should set the zoom from the farthest company and animate
	 * to the center. It starts true, is set again after a search result and is cleared in
	 * onPostExecute, so reloads from a drag or the location button keep the user's zoom.
	 */
	private boolean mFirstLoad = true;
	/**
	 * Lets the premium popup appear only after the first finished fetch of this activity instance;
	 * onPostExecute clears it whatever the outcome.
	 */
	private boolean mShowPremium = true;
	
	/**
	 * -1000 lies outside any real latitude or longitude and is the same marker value
	 * putCabCompanyOverlay uses to skip companies without a position; initMapLocation overwrites
	 * both before the first fetch.
	 */
	private double centerLatitude = -1000;
	private double centerLongitude = -1000;
	/**
	 * Coordinates of the farthest company found so far; they are only written to the log.
	 */
	private double maxLat, maxLong;
	
	/**
	 * Largest company distance from the center in kilometres, raised by getCabCompanyListASync on
	 * the background thread and read by setMapZoom. Only loadMapData resets it to 0, so reloads
	 * from a drag or the location button compare against the earlier maximum.
	 */
	private double distance;
	/**
	 * Screen position of the last ACTION_DOWN on the map, used on ACTION_UP to tell a drag from a
	 * tap.
	 */
	private float touchX, touchY;
	private ImageButton btnMyLocation;
	private UbiActionButton btnCabCompanyList;
	private LinearLayout lnrProgressBar;
	/**
	 * True between onResume and onPause; showMessage checks it so no dialog is shown while the
	 * activity is not in the foreground.
	 */
	private boolean mActive;
	/**
	 * Replaced as a whole in onPostExecute; marker overlays are given indexes into this list, and
	 * being public static it stays reachable from other classes while this screen has another
	 * activity open.
	 */
	public static ArrayList<CompanyData> cabCompanyList;
	
	public MapView myMapView;
	
	/**
	 * Center and zoom saved when the company list is opened and restored when it returns;
	 * zoomLevel is also where setMapZoom writes its result.
	 */
	public GeoPoint centerGeoPoint;
	public int zoomLevel = 10;
	
	public PopupWindow popup;
	private PopupWindow popupFavoriteLocation;
	
	/** Initialize the Activity */
	@Override
	protected void onCreate(Bundle icicle) {
		// The list starts empty so putCabCompanyOverlay and showPremiumPopup can run before any
		// fetch. initUI must come before initMapLocation, because the fetch that initMapLocation
		// starts uses the progress view and map that initUI looks up.
		super.onCreate(icicle);
		setContentView(R.layout.c_findcompany);

		cabCompanyList = new ArrayList<CompanyData>();
		Bundle extras = getIntent().getExtras(); 
		
		if (extras != null) {
			if (extras.containsKey("menu_on")) {
				extras.getBoolean("menu_on");
			}
		}

		initUI();
		initMapLocation();		
	}
	
	/**
	 * Marks the activity active for showMessage and shows the location and zoom buttons only when
	 * CommonUtils.checkPlayServices passes, checking again on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mActive = true;
		final ImageButton zoomOut = (ImageButton) findViewById(R.id.zoomOut);
		final ImageButton zoomIn = (ImageButton) findViewById(R.id.zoomIn);
		
		//hide gps and zoom buttons if google play services is not available
		if(!CommonUtils.checkPlayServices(this)) {
			btnMyLocation.setVisibility(View.INVISIBLE);
			zoomOut.setVisibility(View.INVISIBLE);
			zoomIn.setVisibility(View.INVISIBLE);
		}
		else {			
			btnMyLocation.setVisibility(View.VISIBLE);
			zoomOut.setVisibility(View.VISIBLE);
			zoomIn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActive = false;
	}

	/**
	 * Every returning activity first gets the saved zoom back. A search result with a PlaceData
	 * extra moves the center there and starts a fresh fetch. Returning from the list screen, or
	 * with request code 3, restores the saved center and zoom and redraws markers from the current
	 * cabCompanyList without fetching again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		myMapView.getController().setZoom(zoomLevel);
		
		if (requestCode == INTENT_SEARCH && resultCode == RESULT_OK) {
			if (data != null) {
				if (data.getExtras().containsKey("com.mellabex.library.model.PlaceData")) {
					PlaceData place = (PlaceData) data.getExtras().get("com.mellabex.library.model.PlaceData");

					//set new parameters for screen reloading
					centerLatitude = place.getLatitude();
					centerLongitude = place.getLongitude();
					// Set before loadMapData so that fetch's onPostExecute calls setMapZoom and
					// animates to the chosen place.
					mFirstLoad = true;
					
					//reload screen data
					try {
						loadMapData();
					} catch (Exception e) {
						new SystemReport(this, e, "MapScreen", SystemReport.SEVERE);
						showMessage(getString(R.string.fc_error_location), getString(R.string.fc_error_location_message));
					}
				}
			}
		}
		else if (requestCode == INTENT_COMPANIES_LIST || requestCode == 3) {
			
			myMapView.setSatellite(false);
			myMapView.getController().setZoom(zoomLevel);
			myMapView.getController().animateTo(centerGeoPoint);
			
			myMapView.getOverlays().clear();
			// putCabCompanyOverlay clears every overlay itself, so putGPSOverlay has to run after
			// it or the location marker would be lost.
			putCabCompanyOverlay();
			putGPSOverlay();
		}
	}
	
	/**
	 * Initialize UI
	 */
	private void initUI() {
		
		btnMyLocation = (ImageButton) findViewById(R.id.btnMyLocation);

		// action button that opens the company list
		btnCabCompanyList = (UbiActionButton) findViewById(R.id.btnList);
		lnrProgressBar = (LinearLayout) findViewById(R.id.lnrLoading);
		
		// Google map
		myMapView = (MapView) findViewById(R.id.mapView);
		myMapView.setClickable(true);
		myMapView.getController().setZoom(zoomLevel);
		myMapView.setSatellite(false);
		
		final ImageButton zoomOut = (ImageButton) findViewById(R.id.zoomOut);
		final ImageButton zoomIn = (ImageButton) findViewById(R.id.zoomIn);		
		
		zoomIn.setImageResource(R.drawable.zoom_in);
		zoomOut.setImageResource(R.drawable.zoom_out);

		zoomOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myMapView.getController().zoomOut();
				myMapView.refreshDrawableState();
			}
		});
		
		zoomIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myMapView.getController().zoomIn();
				myMapView.refreshDrawableState();
			}
		});		
		
		// Returns false for every event so the MapView still pans and zooms on its own; this
		// listener only watches the gesture.
		myMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// On press, records where the finger went down and closes any open marker popup
				// before the map starts moving.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX = event.getX();
					touchY = event.getY();

					//Close popup favorite location
					if (popupFavoriteLocation != null && popupFavoriteLocation.isShowing()) {
						popupFavoriteLocation.dismiss();
					}
					
					//close popups already opened on markers
					int i, count;
					// The count is read once; the loop only dismisses popups and never adds or
					// removes overlays, so the indexes stay valid.
					count = myMapView.getOverlays().size();
					for (i = 0; i < count; i++) {
						if (myMapView.getOverlays().get(i) instanceof CabItemizedOverlay) {
							if (((CabItemizedOverlay) myMapView.getOverlays().get(i)).isPopUpShowing()) {
								((CabItemizedOverlay) myMapView.getOverlays().get(i)).popUpDismiss();
							}
						}
					}
					return false;
				}
				// only a drag of more than 10 pixels on both axes reloads the companies; taps are ignored
				else if (event.getAction() == MotionEvent.ACTION_UP
						&& (Math.abs(event.getX() - touchX) > 10 && Math
								.abs(event.getY() - touchY) > 10)) {
					// For example, a drag of 50 px across and 5 px down fails the vertical test,
					// so no fetch starts. The map center comes in microdegrees, and dividing by
					// 1e6 gives degrees, so 51500000 becomes 51.5.
					GeoPoint center = myMapView.getMapCenter();
					centerLatitude = center.getLatitudeE6() / 1000000.0;
					centerLongitude = center.getLongitudeE6() / 1000000.0;
					
					// refresh the map with the updated center location
					AsyncTaskExecutor.execute(new DoGetLocalCompaniesTask());
				}
				return false;
			}
		});
		
		btnMyLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				}
				
				//Close popup favorite location
				if (popupFavoriteLocation != null && popupFavoriteLocation.isShowing()) {
					popupFavoriteLocation.dismiss();
				}
				
				// Degrees are scaled to the integer microdegrees GeoPoint takes, so 51.5 becomes
				// 51500000; the cast drops any smaller fraction.
				GeoPoint myGeoPoint = new GeoPoint((int)(MyLocation.getLocationLat()*1000000), (int)(MyLocation.getLocationLong()*1000000));
				myMapView.getController().animateTo(myGeoPoint);
				
				centerLatitude = MyLocation.getLocationLat();
				centerLongitude = MyLocation.getLocationLong();
				
				// Unlike loadMapData, this does not reset distance or set mFirstLoad, so the map
				// keeps its current zoom after the fetch.
				AsyncTaskExecutor.execute(new DoGetLocalCompaniesTask());				
			}
		});
		
		//onClick of company list action button
		btnCabCompanyList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				}
				if (popupFavoriteLocation != null && popupFavoriteLocation.isShowing()) {
					popupFavoriteLocation.dismiss();
				}
				
				Intent intent = new Intent(FindCompany.this, CompanyList.class);
				startActivityForResult(intent, INTENT_COMPANIES_LIST);
				
				// record the center and zoom of the current map location
				centerGeoPoint = myMapView.getMapCenter();
				zoomLevel = myMapView.getZoomLevel();
			}
		});
	}
	
	/**
	 * Set up initial values, position, etc for the actual map
	 */	
	private void initMapLocation() {	
		// Starts from the position MyLocation currently holds. mFirstLoad is still true at this
		// point, so the first fetch also sets the zoom.
		centerLatitude = MyLocation.getLocationLat();
		centerLongitude = MyLocation.getLocationLong();
		
		try {
			loadMapData();				
		}
		catch (Exception e) {
			new SystemReport(this, e, "MapScreen", SystemReport.SEVERE);
			showMessage(getString(R.string.fc_error_location), getString(R.string.fc_error_location_message));
		}
	}
	
	/**
	 * Retrieve the local companies
	 */
	private void loadMapData() {
		try {
			// Resetting distance before the fetch lets setMapZoom size the map to this fetch's
			// companies only. The progress view is shown here and again in onPreExecute.
			lnrProgressBar.setVisibility(View.VISIBLE);
			
			//reset the farthest company distance
			distance = 0;

			//fetch the nearby companies
			AsyncTaskExecutor.execute(new DoGetLocalCompaniesTask());	
		}
		catch (Exception e) {
			new SystemReport(this, e, "MapScreen", SystemReport.SEVERE);
			showMessage(getString(R.string.error), getString(R.string.fc_error_location_message));
		}
	}

	/**
	 * Rebuilds the company markers from cabCompanyList. Every overlay on the map, including the
	 * GPS marker, is removed first, and then one CabItemizedOverlay is added per company, given
	 * its list index i. Any exception stops the loop, keeps the markers added so far and shows an
	 * error dialog.
	 */
	private void putCabCompanyOverlay() {
		
		try {
			myMapView.getOverlays().clear();
			
			Drawable overlayDrawableRed = getResources().getDrawable(R.drawable.pin_red);
			Drawable overlayDrawableGreen = getResources().getDrawable(R.drawable.pin_green);
			CabItemizedOverlay cabOverlay;
				
			Drawable overlayPin;

			//Put a marker for every company with a known position
			for (int i = 0; i < cabCompanyList.size(); i++) {
				// A company with either coordinate at -1000 gets no marker and its index is
				// skipped, so the indexes given to overlays can have gaps.
				if (cabCompanyList.get(i).getCompanyLatitude() == -1000 || cabCompanyList.get(i).getCompanyLongitude() == -1000) {
					continue;
				}
				
				// Companies flagged as favorite during parsing get the green pin; all others get
				// the red one.
				if (cabCompanyList.get(i).isFavorite()) {
					overlayPin = overlayDrawableGreen;
				}
				else {
					overlayPin = overlayDrawableRed;
				}
				
				cabOverlay = new CabItemizedOverlay(overlayPin);
	
				cabOverlay.addOverlay(FindCompany.this, i);
				myMapView.getOverlays().add(cabOverlay);
				myMapView.invalidate();
			}
		}
		catch (Exception e) {
			new SystemReport(this, e, "MapScreen", SystemReport.SEVERE);
			showMessage(getString(R.string.fc_error), getString(R.string.fc_error_cant_display_cab_companies));
		}
	}
	
	/**
	 * Adds the user's position as a single marker on top of whatever overlays already exist.
	 * Callers run it after putCabCompanyOverlay because that method clears all overlays.
	 */
	private void putGPSOverlay() {
		GeoPoint myGeoPoint = new GeoPoint((int)(MyLocation.getLocationLat()*1000000), (int)(MyLocation.getLocationLong()*1000000));
		Drawable marker = getResources().getDrawable(R.drawable.my_location);

		// Add the Overlay
		GPSOverlay gpsOverlay = new GPSOverlay(marker, false);
		gpsOverlay.addOverlay(myGeoPoint);
		myMapView.getOverlays().add(gpsOverlay);
		myMapView.invalidate();
	}
	
	// distance is in kilometres
	private void setMapZoom() {
		// Each threshold is roughly half the one before while the zoom level rises by one. For
		// example, 30 km passes the 22.0 test and gives zoom 9, while 12.345 km gives 10. When
		// distance is 0, for instance because no company had a longitude, no branch matches and
		// zoomLevel keeps its previous value.
		if(distance > 360.0) {
			zoomLevel = 5;
		}
		else if(distance > 180.0) {
			zoomLevel = 6;
		}
		else if(distance > 90.0) {
			zoomLevel = 7;
		}
		else if(distance > 45.0) {
			zoomLevel = 8;
		}
		else if(distance > 22.0) {
			zoomLevel = 9;
		}
		else if(distance > 11.5) {
			zoomLevel = 10;
		}
		else if(distance > 5.7) {
			zoomLevel = 11;
		}
		else if(distance > 2.8) {
			zoomLevel = 12;
		}
		else if(distance > 1.43) {
			zoomLevel = 13;
		}
		else if(distance > 0.71) {
			zoomLevel = 14;
		}
		else if(distance > 0.35) {
			zoomLevel = 15;
		}
		else if(distance > 0.17) {
			zoomLevel = 16;
		}
		else if(distance > 0.09) {
			zoomLevel = 17;
		}
		else if(distance > 0.045) {
			zoomLevel = 18;
		}
		else if(distance > 0) {
			zoomLevel = 19;
		}
		
		Logger.LOG("Set zoom", zoomLevel + "  |  " + distance);
		myMapView.getController().setZoom(zoomLevel);
	}
	
	/**
	 * Retrieve a list of cab companies around the map center
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	private void getCabCompanyListASync(ArrayList<CompanyData> companies) throws ClientProtocolException, IOException, JSONException {
		
		// Each fetch fills its own new list, which its task hands on to the screen when done. If
		// the request fails, or parsing throws part way, the list stays empty or holds only the
		// companies parsed so far, and the markers show just those.
		
		String url = "https://api.taxidirectory.example/resources/companies/getByLocation/?latitude="
				+ centerLatitude
				+ "&longitude="
				+ centerLongitude
				+ "&radius=50&max=10";
		
		// The query carries the current center with fixed radius and max parameters. This method
		// is called only from doInBackground, so the request runs off the UI thread.
		MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url);

		Logger.LOG("CAB_LIST_RESULT", "status is " + result.getStatusCode()
				+ " content is " + result.getContent());
		JSONArray jArray;
		JSONObject json_data;

		// Anything other than status 200 with a non-blank body leaves the list empty, and a body
		// without a company key does the same.
		if (result.getStatusCode() == 200 && result.getContent() != null
				&& !result.getContent().trim().equals("")) {
			JSONObject jObj = new JSONObject(result.getContent());

			//ensure that there is a company key
			if (jObj.has("company")) {
				jArray = jObj.getJSONArray("company");

				for (int i = 0; i < jArray.length(); i++) {
					json_data = jArray.getJSONObject(i);
					CompanyData companyData = new CompanyData();

					// Each field is copied only when its key exists, with strings trimmed; missing
					// keys leave that setter uncalled.
					if (json_data.has("carSizesBitmask")) {
						companyData.setCarSizesBitmask(json_data.getString(
								"carSizesBitmask").trim());
					}

					if (json_data.has("carTypesBitmask")) {
						companyData.setCarTypesBitmask(json_data.getString(
								"carTypesBitmask").trim());
					}

					if (json_data.has("companyAddress1")) {
						companyData.setCompanyAddress1(json_data.getString(
								"companyAddress1").trim());
					}

					if (json_data.has("companyAddress2")) {
						companyData.setCompanyAddress2(json_data.getString(
								"companyAddress2").trim());
					}
					
					if (json_data.has("companyCity")) {
						companyData.setCompanyCity(json_data.getString(
								"companyCity").trim());
					}
					
					if (json_data.has("companyCountry")) {
						companyData.setCompanyCountry(json_data.getString(
								"companyCountry").trim());
					}
					
					if (json_data.has("companyId")) {
						companyData.setCompanyId(json_data.getString(
								"companyId").trim());
						
						// The favorite lookup runs on the background thread. If it throws, the
						// error is dropped and setFavorite is not called.
						try {
							//check this company already saved to favorite
							if (DBHelper.getInstance(FindCompany.this).isCabInFavorite(companyData.getCompanyId())) {
								companyData.setFavorite(true);
							}
						}
						catch (Exception ex) {
							
						}
					}
					
					if (json_data.has("companyLatitude")) {
						companyData.setCompanyLatitude(json_data
								.getDouble("companyLatitude"));
					}

					if (json_data.has("companyLongitude")) {
						companyData.setCompanyLongitude(json_data
								.getDouble("companyLongitude"));
						
						//Find Max distance and Max latitude, longitude between this point to center
						float[] dist = new float[3];
						// Distance is measured only when a longitude is present, using whatever
						// latitude is already set. Location.distanceBetween writes metres into
						// dist[0] (the other two slots get bearings), so 12345 m becomes 12.345
						// km. A new maximum updates distance, maxLat and maxLong.
						Location.distanceBetween(
								companyData.getCompanyLatitude(),
								companyData.getCompanyLongitude(), 
								centerLatitude, centerLongitude,
								dist);
						double newDist = dist[0] / 1000;
						if (newDist > distance) {
							distance = newDist;
							maxLat = companyData.getCompanyLatitude();
							maxLong = companyData.getCompanyLongitude();
						}
						
						Logger.LOG("LatLong", centerLatitude + " | " + centerLongitude + " | " + maxLat + " | " + maxLong + " dist = " + distance);
					}
					
					if (json_data.has("companyName")) {
						companyData.setCompanyName(json_data.getString(
								"companyName").trim());
					}
					
					if (json_data.has("companyPostcode")) {
						companyData.setCompanyPostcode(json_data.getString(
								"companyPostcode").trim());
					}
					
					if (json_data.has("companyState")) {
						companyData.setCompanyState(json_data.getString(
								"companyState").trim());
					}
					
					if (json_data.has("companyType")) {
						companyData.setCompanyType(json_data.getString(
								"companyType").trim());
					}
					
					if (json_data.has("companyWebsite")) {
						companyData.setCompanyWebsite(json_data.getString(
								"companyWebsite").trim());
					}
					
					if (json_data.has("distance")) {
						companyData.setDistance(json_data
								.getDouble("distance"));
					}
					
					if (json_data.has("licenseAuthority")) {
						companyData.setLicenseAuthority(json_data.getString(
								"licenseAuthority").trim());
					}
					
					if (json_data.has("licenseNumber")) {
						companyData.setLicenseNumber(json_data.getString(
								"licenseNumber").trim());
					}
					
					if (json_data.has("orderEmail")) {
						companyData.setOrderEmail(json_data.getString(
								"orderEmail").trim());
					}
					
					if (json_data.has("orderPhone")) {
						companyData.setOrderPhone(json_data.getString(
								"orderPhone").trim());
					}
					
					if (json_data.has("paymentTypesBitmask")) {
						companyData.setPaymentTypesBitmask(json_data.getString(
								"paymentTypesBitmask").trim());
					}
					
					// Both rating values arrive as strings and are parsed. A value that doesn't
					// parse throws out of the loop, so only the companies added before it remain.
					if (json_data.has("rating")) {
						companyData.setrating(Float.valueOf(json_data.getString("rating").trim()));
					}
					
					if (json_data.has("numRatings")) {
						companyData.setnumRating(Integer.valueOf(json_data.getString("numRatings").trim()));
					}
					if (json_data.has("priority")) {
						companyData.setPriority(json_data.getInt("priority"));
					}
					if (json_data.has("rowFromWeb")) {
						companyData.setRowFromWeb(json_data.getString(
								"rowFromWeb").trim());
					}
					if (json_data.has("servicesBitmask")) {
						companyData.setServicesBitmask(json_data.getString(
								"servicesBitmask").trim());
					}
					
					companies.add(companyData);
				}
				
				try {
					// Sorted so that index 0 is the highest-priority company, nearest first among
					// equals, which is the one showPremiumPopup shows. A failure here is only
					// logged and leaves the parse order.
					Collections.sort(companies, new CompareCompaniesPriorityAndDistance());
				} catch (Exception e) {
					Logger.LOG("UbiC/FindCompany", "Exception sorting company list "
							+ e.toString());
				}
			}
		}
	}
	
	/**
	 * Orders by priority descending, then by the server's distance ascending. With equal
	 * priorities, A at 5 km and B at 3 km give compare(A, B) = 1, so B comes first. Equality of
	 * distances is tested with CommonUtils.isEqual after the strict less-than check.
	 */
	private static final class CompareCompaniesPriorityAndDistance implements
			Comparator<CompanyData> {

		@Override
		public int compare(CompanyData o1, CompanyData o2) {
			if (o2.getPriority() > o1.getPriority()) {
				return 1;
			} else if (o2.getPriority() < o1.getPriority()) {
				return -1;
			} else if (o2.getDistance() < o1.getDistance()) {
				return 1;
			} else if (CommonUtils.isEqual(o2.getDistance(), o1.getDistance())) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * The fetch runs in the background, into the task's own list. The shared list, the overlays
	 * and the zoom are touched only in onPostExecute, on the UI thread.
	 */
	private class DoGetLocalCompaniesTask extends
			AsyncTask<Void, Integer, Void> {
		/**
		 * Filled only by doInBackground and handed over in onPostExecute, so each task owns its
		 * list and a fetch that fails early publishes an empty one.
		 */
		private ArrayList<CompanyData> mCompanies = new ArrayList<CompanyData>();

		@Override
		protected void onPreExecute() {
			showCabCompaniesProgress();
		}

		/**
		 * Every exception is caught here so the task still reaches onPostExecute. IOException is
		 * only logged, while the other exceptions also get a SystemReport.
		 */
		@Override
		protected Void doInBackground(Void... point) {
			try {
				getCabCompanyListASync(mCompanies);
			} catch (ClientProtocolException e) {
				new SystemReport(FindCompany.this, e, "FindCompany", SystemReport.SEVERE);
				Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): " + e.toString());
			} catch (IOException e) {
				Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): " + e.toString());
			} catch (JSONException e) {
				new SystemReport(FindCompany.this, e, "FindCompany", SystemReport.SEVERE);
				Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): " + e.toString());
			} catch (Exception e) {
				new SystemReport(FindCompany.this, e, "FindCompany", SystemReport.SEVERE);
				Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): " + e.toString());
			}

			return null;
		}

		/**
		 * Publishes the list even when it is empty, which removes every company marker. Zooming
		 * and recentering happen only on a first load, and the premium popup is offered once and
		 * skipped if the activity is finishing. Overlays are drawn last, from the newly published
		 * list.
		 */
		@Override
		protected void onPostExecute(Void result) {
			cabCompanyList = mCompanies;
			//set zoom
			if (mFirstLoad) {
				setMapZoom();
				
				// Recenters on the search center, converted to microdegrees, rather than on any
				// company.
				GeoPoint myGeoPoint = new GeoPoint((int)(centerLatitude*1000000), (int)(centerLongitude*1000000));
				myMapView.getController().animateTo(myGeoPoint);
			}
						
			//Show premium car company, unless the user has left the screen
			if (mShowPremium && !isFinishing()) {
				showPremiumPopup();
			}
			mShowPremium = false;
			
			mFirstLoad = false;
			hideCabCompaniesProgress();

			putCabCompanyOverlay();
			putGPSOverlay();
		}
	}

	/**
	 * Shown by onPreExecute of each task and hidden in onPostExecute; the null check covers calls
	 * made before initUI has looked up the view.
	 */
	private void showCabCompaniesProgress() {
		if (lnrProgressBar != null)
			lnrProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideCabCompaniesProgress() {
		if (lnrProgressBar != null)
			lnrProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Shows a dialog for cabCompanyList.get(0), which after sorting is the top-priority, nearest
	 * company; nothing happens when the list is empty.
	 */
	private void showPremiumPopup() {
		if (cabCompanyList.size() > 0) {
			final Dialog dialog = new Dialog(this);
			
			dialog.setTitle(R.string.cacc_title);
			dialog.setContentView(R.layout.call_company_popup);
			
			UbiTextView location = (UbiTextView) dialog.findViewById(R.id.location);
			UbiTextView company  = (UbiTextView) dialog.findViewById(R.id.company);
			UbiTextView phone    = (UbiTextView) dialog.findViewById(R.id.phone);
			UbiTextView rating   = (UbiTextView) dialog.findViewById(R.id.rating);
			UbiTextView distance = (UbiTextView) dialog.findViewById(R.id.distance);

			ImageView   carIcon  = (ImageView) dialog.findViewById(R.id.carIcon);			
			RatingBar   ratingBar  = (RatingBar) dialog.findViewById(R.id.ratingBar);
			RelativeLayout layout1 = (RelativeLayout) dialog.findViewById(R.id.info1);
			
			String locationStr = getResources().getString(R.string.cacc_description);
			locationStr += " " + MyLocation.getLocationDisplay();
			location.setText(locationStr);
			
			final CompanyData premiumCompany = cabCompanyList.get(0);
			company.setText(premiumCompany.getCompanyName());
			
			final String phoneNumber = premiumCompany.getOrderPhone();
			
			phone.setText(getResources().getString(R.string.cacc_phone) + " " + phoneNumber);
			distance.setText(getResources().getString(R.string.cacc_distance)+ " " + premiumCompany.getDistance()+ " km");
			
			// 0 and 1 use the singular label, negative counts show as 0 with the singular label,
			// and all other counts use the plural label.
			final int ratingNum = premiumCompany.getnumRating();
			if(ratingNum==0 ||ratingNum==1){
				rating.setText(ratingNum + " " + getResources().getString(R.string.cacc_rating));
			}else{
				if(ratingNum <0){
					rating.setText(("0 " + getResources().getString(R.string.cacc_rating)));
				}else{
					rating.setText(ratingNum + " " + getResources().getString(R.string.cacc_ratings));
				}
			}
			// The stored rating is halved for the bar, so 7.0 shows as 3.5.
			ratingBar.setRating(premiumCompany.getrating()/2);
			if(premiumCompany.getCompanyType().equals("1")){
				carIcon.setImageDrawable(getResources().getDrawable(R.drawable.cab_small));
			}else{
				carIcon.setImageDrawable(getResources().getDrawable(R.drawable.private_cab_small));
			}
			
			ImageView phoneIcon = (ImageView) dialog.findViewById(R.id.phoneIcon);
			UbiActionButton more = (UbiActionButton) dialog.findViewById(R.id.more);
			
			// A call starts only when the phone number is non-blank. After starting it, the
			// company is saved through addCabCompany, and when its id is non-blank a call log is
			// sent in the background. Any failure in that saving is reported as a warning and does
			// not stop the call.
			phoneIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//If there is no phone number then do nothing
					if (!phoneNumber.trim().equals("")) {
						Intent mIntent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + phoneNumber));
						
						startActivity(mIntent);
						
						// save cab company into History Table
						try {
							DBHelper.getInstance(FindCompany.this).addCabCompany(premiumCompany, 1);
							if (!premiumCompany.getCompanyId().equals(null)
									&& !premiumCompany.getCompanyId().toString()
											.trim().equals("")) {
								final String[] args = new String[] { premiumCompany.getCompanyId() };
								
								//send call log
								AsyncTaskExecutor.execute(
										new CommonUtils.DoSendCallLogTask(), args);
							}
						} catch (Exception e) {
							new SystemReport(FindCompany.this, e,
									"CompanyDetails", SystemReport.WARNING);
						}
					}
				}
			});
			
			more.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			dialog.show();
		}
	}
	
	/**
	 * Builds the dialog every time but shows it only while mActive. The OK button needs no code
	 * because an AlertDialog closes itself when a button is pressed, and a failing show is only
	 * logged.
	 */
	private void showMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AlertDialog dialog = builder.create();
		dialog.setTitle(title);
		dialog.setMessage(message);

		dialog.setButton(getString(R.string.rb_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		if (mActive) {
			try {
				dialog.show();
			} catch (Exception e1) {
				Logger.LOG("ERROR", e1.toString());
			}
		}
	}
	
	/**
	 * This can be called repeatedly, so the menu is inflated only when the search item is missing,
	 * while the action button is set up again each time.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		if (menu.findItem(R.id.action_action) == null)
			inflater.inflate(R.menu.actionbar_menu, menu);
		
	    MenuItem actionMenu = menu.findItem(R.id.action_action);
	    setUpActionButton(actionMenu, R.string.icon_font_search);

	    return true;
	}
	
	/**
	 * The search item closes open popups and starts Search with for_find_company set; its
	 * PlaceData result comes back through onActivityResult under INTENT_SEARCH.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    if (item.getItemId() == R.id.action_action) {
	    	if (popup != null && popup.isShowing()) {
				popup.dismiss();
			}
	    	//Close popup favorite location
			if (popupFavoriteLocation != null && popupFavoriteLocation.isShowing()) {
				popupFavoriteLocation.dismiss();
			}
	    	
	    	//Start Search activity
			Intent intent = new Intent(this, Search.class);
			intent.putExtra("for_find_company", true);
			startActivityForResult(intent, INTENT_SEARCH);
			return true;
	    }
	    else {
	        return super.onOptionsItemSelected(item);
	    }		
	}
	
	/**
	 * Set up an action button 
	 * @param menu
	 * @param icon
	 */
	protected void setUpActionButton(final MenuItem menu, int icon) {
		// The item shows a text Button instead of an icon, reusing a Button already set as its
		// action view. The icon argument is a string resource drawn in the icon font. A custom
		// action view receives the clicks, so the listener forwards them to onOptionsItemSelected.
		menu.setVisible(true);
		menu.setIcon(null);
		
		Button btViewSwitcher = (Button) MenuItemCompat.getActionView(menu);
		if (btViewSwitcher == null) {
			btViewSwitcher = new Button(this);
			btViewSwitcher.setTypeface(IconFontUtils.getIconFontTypeface());
			btViewSwitcher.setTextSize(30.0f);
			btViewSwitcher.setTextColor(DynamicColors.getNavigationBarIconColor(getResources()));
			btViewSwitcher.setBackgroundResource(R.drawable.button_transparent);
			btViewSwitcher.setGravity(Gravity.CENTER);
			btViewSwitcher.setPadding(0, 0, 10, 0);
		}
		btViewSwitcher.setText(icon);
		btViewSwitcher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOptionsItemSelected(menu);
			}
		});
		MenuItemCompat.setActionView(menu, btViewSwitcher);
	}
}
