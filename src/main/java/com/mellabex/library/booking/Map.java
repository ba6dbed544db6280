/*
 * Runs one step of a booking on a map, either pick-up or drop-off, chosen from intent extras. To
 * move between the two steps it starts a new Map in the other mode and finishes itself. Dragging
 * the map, returning from search or asking for the device location replaces mPlace and copies its
 * coordinates into mCentreLat/mCentreLong. GetAddressTask reverse-geocodes that centre and, on
 * pick up, GetAvailableVehicleTypeTask fetches vehicle categories for it. Their results set
 * mPlace, mVehicleTypes, mCovered and mMellaBexServerContacted, which updateSelectedPickupPlace
 * checks before writing the place into mBooking. The bottom action button is rebound by zoom
 * level, with a separate step-by-step layout on first launch.
 */
package com.mellabex.library.booking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.mellabex.library.R;
import com.mellabex.library.UbiMapActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.antique.PlaceEdit;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.booking.views.MyMapView;
import com.mellabex.library.booking.views.SelectedPlaceOverlay;
import com.mellabex.library.booking.views.SelectedPlacePopup;
import com.mellabex.library.booking.views.ServiceLevelInfo;
import com.mellabex.library.booking.views.UserLocationOverlay;
import com.mellabex.library.booking.views.VehiclePicker;
import com.mellabex.library.data.C;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AnimationListener so that the vehicle picker animations, which register this activity
 * as their listener, can clear mIsAnimating when they finish.
 */
public class Map extends UbiMapActivity implements AnimationListener {

	/**
	 * Request code for the Search activity, matched in onActivityResult together with RESULT_OK.
	 */
	private static final int ACTIVITY_SEARCH = 1;
	private MyMapView mMapView;
	/**
	 * Set when a vehicle picker scale animation starts and cleared only in onAnimationEnd. The
	 * click handlers ignore taps while it is set, so a second show or hide cannot start in the
	 * middle of an animation.
	 */
	private boolean mIsAnimating;
	/**
	 * Stays false until a vehicle lookup returns categories. hideAreaNotCovered is the only place
	 * that sets it true. While it is false, confirming a pick up opens the not-covered dialog
	 * instead of continuing.
	 */
	private boolean mCovered;
	/**
	 * Pairs of service level name and description. They are filled once, by the first vehicle
	 * lookup that finds the list empty, and are shared with the picker tabs and the service level
	 * info dialog.
	 */
	private List<String[]> mServiceLevelsInfo;
	
	/**
	 * The place currently shown on the map. Dragging, search results, the device location and
	 * reverse geocoding each replace it. It is copied into mBooking only when the user confirms.
	 */
	private PlaceData mPlace;
	private BookingData mBooking;
	/**
	 * True in pick-up mode. It is read from the "isStart" extra, forced to true when a new booking
	 * is started, and set to false by showDropoffScreen.
	 */
	private boolean mPickUp;
	/**
	 * When true, a confirmed place is handed back with setResult and this activity finishes,
	 * instead of moving on to the next screen.
	 */
	private boolean mForResult;
	
	private UbiTextView mActionText;
	private VehiclePicker mVehiclePicker;
	private PlaceEdit mPlaceEdit;
	private SelectedPlacePopup mMapPopup;

	/**
	 * The coordinates that both background lookups query. centreMapOnCurrentlySelectedPlace sets
	 * them from mPlace, so they must be updated before a lookup starts or the lookup uses the
	 * previous position.
	 */
	private double mCentreLat;
	private double mCentreLong;
    /**
     * Position of the last ACTION_DOWN. It is compared with the ACTION_UP position to tell a drag
     * from a tap.
     */
    private float mTouchX;
    private float mTouchY;
    
    /**
     * mZoomLevel is tracked alongside the map's own zoom. The action button offers zoom until the
     * level reaches 17 on pick up or 15 on drop off. Pick up starts at 17, and showDropoffScreen
     * resets drop off to 15.
     */
    private int mRequiredZoomLevelPickUp;
    public static final int mInitialZoomLevelPickUp = 17;
    public int mZoomLevel;
    private int mInitialZoomLevelDropOff;
    private int mRequiredZoomLevelDropOff;
	/**
	 * Set while a vehicle lookup runs in the background and cleared in onPostExecute.
	 * showVehiclePicker refuses to open while it is set, so the picker never shows a list that is
	 * being rebuilt.
	 */
	private boolean mRetrievingVehicles;
	/**
	 * Set only when the vehicle picker opens. The first-launch layout uses it to move from the
	 * vehicle step to the action step.
	 */
	private boolean mVehicleSelected;
	/**
	 * Set on any touch of the map. After that, getUserLocation no longer treats the default
	 * location as "still locating" and stops scheduling retries.
	 */
	private boolean mMapMoved;
	/**
	 * True only after the vehicle server answered with result 0 or -1. It starts false, so
	 * confirming a pick up before any answer shows the server error dialog.
	 */
	private boolean mMellaBexServerContacted;
	/**
	 * Categories from the last finished vehicle lookup, with at most one marked as selected. It
	 * stays null until the first lookup finishes.
	 */
	private List<VehicleTypeData> mVehicleTypes;
	/**
	 * Every lookup started through startGetAddressTask is appended here, so that the next start
	 * can cancel all earlier ones. Entries are never removed; cancelling a task that has already
	 * finished has no effect.
	 */
	private List<AsyncTask<Void, Integer, Integer>> mGeocodingTasks;
	private List<AsyncTask<Void, Integer, Integer>> mVehiclesTasks;
	private final Handler mLocationHandler = new Handler();
	/**
	 * Re-runs getUserLocation. getUserLocation posts it one second ahead while the position still
	 * equals the default location, and onDestroy removes it so it cannot fire after the activity
	 * is gone.
	 */
	private final Runnable mLocationRetry = new Runnable() {
		public void run() {
			getUserLocation();
		}
	};

	/**
	 * The code last passed to updateActionButton. The three ACTION_ constants choose the button
	 * label and what a tap does.
	 */
	private int mActionCode;
	private final int ACTION_CONFIRM_PICKUP = 1;
	private final int ACTION_CONFIRM_DROPOFF = 2;
	private final int ACTION_ZOOM = 3;


	/**
	 * mServiceLevelsInfo is created here because the vehicle lookup reads its size without a null
	 * check.
	 */
	public Map() {
        mTouchX = 0;
        mTouchY = 0;		
        mRequiredZoomLevelPickUp = 17;
        mInitialZoomLevelDropOff = 15;
        mRequiredZoomLevelDropOff = 15;
		mVehicleSelected = false;
		mMapMoved = false;
    	mServiceLevelsInfo = new ArrayList<String[]>();
	}
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off the window's enter and exit animation, then sets a 32-bit RGBA pixel format
        // with dithering before the layout is inflated.
        getWindow().setWindowAnimations(0);
        
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);        
        setContentView(R.layout.b_map);
                
        // Extract info from intent (if any)
        Bundle extras = getIntent().getExtras();
        // Reads the booking parcel, "isStart" and "for_result". Keys that are missing leave
        // mBooking null and both flags false, which setUpMap treats as a brand new pick-up
        // booking.
        if (extras != null) {
        	if (extras.containsKey("com.mellabex.library.model.BookingData")) {
            	mBooking = getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
        	}
        	if (extras.containsKey("isStart")) {
        	 	mPickUp = extras.getBoolean("isStart");
         	}
        	if (extras.containsKey("for_result")) {
        	 	mForResult = extras.getBoolean("for_result");
         	}
        	if (extras.containsKey("menu_on")) {
        	 	extras.getBoolean("menu_on");
         	}
        }

		// Reports a separate analytics screen name for each mode.
		if (mPickUp) {
	       	UbiAnalytics.getInstance().trackScreen("com.mellabex.library.booking.Map/Pick up");				
		}
		else {
	       	UbiAnalytics.getInstance().trackScreen("com.mellabex.library.booking.Map/Drop off");				
		}

    	setUpUI();
    	updateActionButton(ACTION_ZOOM);
    	setUpMap();        
    	setUpNavigation();
    }
    

	@Override
	protected void onResume() {
		super.onResume();
		showHeader();
	}


	@Override
	protected void onDestroy() {
		mLocationHandler.removeCallbacks(mLocationRetry);
		super.onDestroy();
	}


    /**
     * Shows exactly one of the two title logos, chosen by mPickUp.
     */
    private void showHeader() {
    	ImageView pickup = (ImageView)findViewById(R.id.titleLogoPickup);
    	ImageView dropoff = (ImageView)findViewById(R.id.titleLogoDropoff);
    	if (mPickUp) {
        	pickup.setVisibility(View.VISIBLE);
        	dropoff.setVisibility(View.GONE);
    	}
    	else {
        	pickup.setVisibility(View.GONE);
        	dropoff.setVisibility(View.VISIBLE);    		
    	}    	
    }
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_SEARCH && resultCode == RESULT_OK) {
    		PlaceData place = data.getParcelableExtra("com.mellabex.library.model.PlaceData");
            if (place != null) {
                mPlace = place;
                boolean toSummary = data.getExtras().getBoolean("to_summary");
            	centreMapOnCurrentlySelectedPlace();
                if (mPickUp) {
                	// A search result already carries coordinates, so on pick up only the vehicle
                	// lookup runs here. Reverse geocoding runs further down only when the place
                	// lacks both street and building details.
                	startGetAddressTask(false, true);
                }
                else {
                	// On drop off with "to_summary" set, the chosen place is confirmed at once.
                	// That may open Summary or return the result before the popup and zoom steps
                	// below run.
                	if (toSummary) {
                		updateSelectedDropoffPlace();                		
                	}
                }
                showCurrentlySelectedPlacePopup(true);
                checkLocalTime();
                if (mPickUp) {
                	while (mZoomLevel < mRequiredZoomLevelPickUp) {
                    	zoomIn();
                	}                	
                }
                else {
                	while (mZoomLevel < mRequiredZoomLevelDropOff) {
                    	zoomIn();
                	}                	
                }
                adjustActionButtonForZoomLevel();
                
                // If selected place has neither street nor building details, then work out
                // the address using reverse geocoding
            	if ((mPlace.getStreet() == null || mPlace.getStreet().trim().equals("")) && 
            			(mPlace.getBuildingDetails() == null || mPlace.getBuildingDetails().trim().equals(""))) {
            		startGetAddressTask();
            	}
            }
            else {
            	// Search returned no place. The action falls back to zoom when the place already
            	// on screen is not valid.
            	if (!mPlace.isValid(this)) {
                    updateActionButton(ACTION_ZOOM);            		
            	}
            	
                Logger.LOG("UbiC/Map", "onActivityResult: place could not be obtained, ACTIVITY_SEARCH / PARCEL_PLACE_DATA");
            }
        }
    }
    

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK:
            	
                // From drop off (not opened for a result), go back to pick up
            	if (!mPickUp && !mForResult) { 
            		backToPickUp();
            		return true;
                }
            	else {
                	if (mVehiclePicker.isVisible()) {
                		hideVehiclePicker();
                	}
                	else {
                    	if (mPlaceEdit.isVisible()) {
                    		hidePlaceEdit();
                    	}
                    	else {
                    		finish();
                    	}                		
                	}
            	}
                break;
        }
        return false;
    }
    

	@Override
	public void onAnimationEnd(Animation animation) {
		mIsAnimating = false;
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
	}


	@Override
	public void onAnimationStart(Animation animation) {
	}


	/**
	 * Binds the overlay views. The picker starts on the customer's service level tab. Cancel on
	 * the editor discards edits, while Done goes through hidePlaceEdit, which saves only complete
	 * data. Search sends the current place and mode and expects its answer under ACTIVITY_SEARCH.
	 * Edit opens the editor without selection, so Done there saves but does not confirm.
	 */
	private void setUpUI() {
		mActionText = (UbiTextView)findViewById(R.id.actionButtonTxt);
		mVehiclePicker = (VehiclePicker)findViewById(R.id.vehiclePickerView);
		mVehiclePicker.setActiveTab(Customer.getServiceLevelId());		
        mPlaceEdit = (PlaceEdit)findViewById(R.id.placeEditView);
        mPlaceEdit.getCancelButton().setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				hideKeyboard();
				mPlaceEdit.hide();
			}
		});
        mPlaceEdit.getDoneButton().setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				hidePlaceEdit();
			}
		});
        mMapPopup = (SelectedPlacePopup)findViewById(R.id.selectedPlacePopup);
        mMapPopup.getSearchButton().setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
	            Intent intent = new Intent(Map.this, Search.class);
	            intent.putExtra("com.mellabex.library.model.PlaceData", mPlace);
	            intent.putExtra("isFrom", mPickUp);
				startActivityForResult(intent, ACTIVITY_SEARCH);                	
			}
		});
        mMapPopup.getEditButton().setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
	        	showPlaceEditView(false);
			}
		});
	}


	/**
	 * Saves only when the editor reports complete data; otherwise the editor stays open with a
	 * message. When the editor was opened for selection, after trying to confirm an incomplete
	 * place, saving continues that confirmation for the current mode. The flow is then confirm,
	 * edit, Done, confirm again.
	 */
	private void hidePlaceEdit() {
		if (mPlaceEdit.isDataComplete()) {
    		hideKeyboard();
    		mPlace = mPlaceEdit.saveData();
    		mPlaceEdit.hide();
    		showCurrentlySelectedPlacePopup();
    		if (mPlaceEdit.forSelection()) {
        		if (mPickUp) {
        			updateSelectedPickupPlace();
        		}
        		else {
        			updateSelectedDropoffPlace();        			
        		}    			
    		}
		}
		else {
			mPlaceEdit.showIncompleteDataMessage();
		}
	}


	private void setUpMap() {  		
		// Every screen starts at the pick-up zoom of 17. showDropoffScreen lowers it to 15 later
		// for drop off.
		mZoomLevel = mInitialZoomLevelPickUp;
        
		ImageButton buttonZoomOut = (ImageButton)findViewById(R.id.zoomOut);
    	ImageButton buttonZoomIn = (ImageButton)findViewById(R.id.zoomIn);
        buttonZoomIn.setImageResource(R.drawable.zoom_in);
        buttonZoomOut.setImageResource(R.drawable.zoom_out);

        buttonZoomOut.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				zoomOut();
			}
		});
        
		buttonZoomIn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				zoomIn();
			}
		});

		mMapView = (MyMapView)findViewById(R.id.mapView);
		mMapView.setClickable(true);
		mMapView.getController().setZoom(mZoomLevel);
		mMapView.setSatellite(false);

		// Returns false so the map still receives the event and scrolls. Every touch, even a tap,
		// sets mMapMoved.
		mMapView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mMapMoved = true;
				
				// On finger down the popup switches to its dragging state and the start point is
				// stored.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mMapPopup.showDraggingMap(mPickUp);
					mTouchX = event.getX();
					mTouchY = event.getY();

				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
	            	// Resyncs mZoomLevel from the map itself, since a gesture can change the zoom
	            	// without zoomIn or zoomOut running.
	            	mZoomLevel = mMapView.getZoomLevel();
					
					// A drag counts only when the finger moved more than 1 pixel on both axes. For
					// example, down at (100, 200) and up at (160, 201) gives dy = 1, so it is
					// treated as a tap: the dragging label is hidden and the place is kept.
					if ((Math.abs(event.getX() - mTouchX) > 1) && (Math.abs(event.getY() - mTouchY) > 1)) {
						hidePreviousCurrentLocationPin();
						final Handler h = new Handler();
						// Once the map has stopped scrolling, builds a new place from the map
						// centre in microdegrees divided by 1E6 (for example 51500000 becomes
						// 51.5), starts both lookups, then removes its own remaining posts so that
						// it acts once.
						Runnable r = new Runnable() {
							public void run() {
								if (!mMapView.isScrolling()) {
									mPlace = new PlaceData();
									mPlace.setLatitude((double)mMapView.getMapCenter().getLatitudeE6() / 1E6);
									mPlace.setLongitude((double)mMapView.getMapCenter().getLongitudeE6() / 1E6);
									centreMapOnCurrentlySelectedPlace();
					            	startGetAddressTask();
									h.removeCallbacks(this);
								}								
							}
						};
						// Prevent centre location pin from being obtained while map is still moving
						h.postDelayed(r, 250);
						// The same runnable is posted at 250, 500, 800, 1000, 1500 and 2000 ms, so
						// a fling is waited out for up to two seconds. If the map is still
						// scrolling at the last post, the place is not updated.
						h.postDelayed(r, 500);
						h.postDelayed(r, 800);
						h.postDelayed(r, 1000);
						h.postDelayed(r, 1500);
						h.postDelayed(r, 2000);
					}
					else {
						mMapPopup.hideDraggingMap();
					}
				}				
				
				// Continue processing event so the map can scroll
				return false;
			}
		});
		
        // Start a brand new booking
		if (mBooking == null) {
            // A new booking always starts in pick-up mode and not for a result. getUserLocation
            // then sets the place and starts the lookups.
            updateActionButton(ACTION_ZOOM);
            mBooking = new BookingData();
    		mPickUp = true;
    		mForResult = false;
        	showNoAvailableVehicles();
			getUserLocation();
			showSelectedTime();
		}
		else {
        	// An existing booking supplies the place for the current mode: From on pick up, To on
        	// drop off.
        	mPlace = mPickUp ? mBooking.getFrom() : mBooking.getTo();
    		if (!mPickUp) {
        		showDropoffScreen();
    		}
    		else {
        		updateActionButton(ACTION_CONFIRM_PICKUP);    			
    		}

            // Pick up, or any mode opened for a result, shows the booked place here, because
            // showDropoffScreen already handled the drop off in the normal flow. On a pick up
            // opened for a result whose place has no city, the device location replaces the booked
            // place.
            if (mForResult || mPickUp) {
        		if (mForResult && mPickUp && mPlace.getCity() == null) {
        			getUserLocation();
        		}
            	centreMapOnCurrentlySelectedPlace();
            	showCurrentlySelectedPlacePopup(true);    		
            	showSelectedTime();
            }
            
            if (mPickUp) {
            	// A named booked vehicle is shown at once, and a fresh lookup then refreshes the
            	// list. This task is not kept in mVehiclesTasks, so later startGetAddressTask
            	// calls do not cancel it.
            	if (mBooking.getVehicleType().getName() == null) {
                	showNoAvailableVehicles();
            	}
            	else {
            		showSelectedVehicle(true);
            	}
            	AsyncTaskExecutor.execute(new GetAvailableVehicleTypeTask(), new Void[0]);          
            }
		}
		
		// Reset the priority company
		mBooking.setPriorityCompanyId(0);

		// Remove date and vehicle for first use
        if (MellabexLib.getLaunches() == 1 && mPickUp) {
            // On first launch the date and vehicle are cleared after showSelectedTime above has
            // set the date to now. This way the first-use layout starts at its time step.
            mBooking.setDateF(null);
            mBooking.setVehicleType(null);
        }       
	}
	

	/**
	 * The back button is hidden on pick up. The time area and its button open the time picker only
	 * when no overlay is open and no animation runs. The vehicle area and its button toggle the
	 * picker.
	 */
	private void setUpNavigation() {
        UbiButton backBtn = (UbiButton)findViewById(R.id.leftNav);
        if (mPickUp) {
        	backBtn.setVisibility(View.GONE);
        }
        
    	ImageButton buttonLocation = (ImageButton)findViewById(R.id.myLocation);
        buttonLocation.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				getUserLocation();
			}
		});

    	
    	RelativeLayout time = (RelativeLayout)findViewById(R.id.timeInfoLL);
        time.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
    	time.setOnClickListener(new OnClickListener() {					
			public void onClick(View v) {	
				if (!mVehiclePicker.isVisible() && !mPlaceEdit.isVisible() && !mIsAnimating) {
					showTimePicker();
				}
			}
		});

    	ImageButton timeButton = (ImageButton)findViewById(R.id.timeButton);
    	timeButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				if (!mVehiclePicker.isVisible() && !mPlaceEdit.isVisible() && !mIsAnimating) {
					showTimePicker();
				}
			}
		});

        
        RelativeLayout vehicle = (RelativeLayout)findViewById(R.id.vehicleInfoLL);
        vehicle.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
    	vehicle.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				if (mVehiclePicker.isVisible() && !mIsAnimating) {
					hideVehiclePicker();
				}
				else {
					if (!mPlaceEdit.isVisible() && !mIsAnimating) {
						showVehiclePicker();
					}
				}
			}
		});
        
        ImageButton vehicleButton = (ImageButton)findViewById(R.id.vehicleButton);
        vehicleButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				if (mVehiclePicker.isVisible() && !mIsAnimating) {
					hideVehiclePicker();
				}
				else {
					// Unlike the vehicle area, the vehicle button opens the picker only once the
					// booking has a date.
					if (!mPlaceEdit.isVisible() && !mIsAnimating && mBooking.getDate() != null) {
						showVehiclePicker();
					}
				}
			}
		});

        // For first launch only, show buttons greyed out
        if (MellabexLib.getLaunches() == 1 && mPickUp) {
        	// The first-launch styling replaces some of the listeners that were just bound above.
        	setUpBottomButtonsForFirstUse();
        }
	}

	
	/**
	 * A three-step guide for the first launch. It resets time, vehicle and action to the plain
	 * white state, then highlights one step. With no date the time step is highlighted. With a
	 * date and a picker never opened, the vehicle step is highlighted. Otherwise the action step
	 * is. It is called again after each change so the highlight moves forward.
	 */
	private void setUpBottomButtonsForFirstUse() {
    	RelativeLayout time = (RelativeLayout)findViewById(R.id.timeInfoLL);
    	ImageButton timeButton = (ImageButton)findViewById(R.id.timeButton);
    	UbiTextView timtTxt = (UbiTextView)findViewById(R.id.timeTxt);
    	ImageView timeGrey = (ImageView)findViewById(R.id.timeGrey);    	
    	
        RelativeLayout vehicle = (RelativeLayout)findViewById(R.id.vehicleInfoLL);
        ImageButton vehicleButton = (ImageButton)findViewById(R.id.vehicleButton);
    	UbiTextView vehicleTxt = (UbiTextView)findViewById(R.id.vehicleText);
    	ImageView vehicleGrey = (ImageView)findViewById(R.id.vehicleGrey);
    	
        RelativeLayout action = (RelativeLayout)findViewById(R.id.actionLL);
        action.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
        ImageView actionButton = (ImageView)findViewById(R.id.actionButton);
    	UbiTextView actionTxt = (UbiTextView)findViewById(R.id.actionButtonTxt);
    	ImageView actionGrey = (ImageView)findViewById(R.id.actionGrey);    	

    	// Setting up defaults turns the background white and hide the grey overlay
        time.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
        vehicle.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
        action.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));

        timeButton.setImageDrawable(getResources().getDrawable(R.drawable.clock));
        vehicleButton.setImageDrawable(getResources().getDrawable(R.drawable.select_vehicle));
    	actionButton.setImageDrawable(getResources().getDrawable(R.drawable.confirm_pickup_white));

    	timeGrey.setVisibility(View.GONE);
    	vehicleGrey.setVisibility(View.GONE);
    	actionGrey.setVisibility(View.GONE);
    	
    	timtTxt.setTextColor(getResources().getColor(R.color.white));
    	vehicleTxt.setTextColor(getResources().getColor(R.color.white));
    	actionTxt.setTextColor(getResources().getColor(R.color.white));

    	timtTxt.setTypeface(null, Typeface.NORMAL);
    	vehicleTxt.setTypeface(null, Typeface.NORMAL);
    	actionTxt.setTypeface(null, Typeface.NORMAL);

    	// Toggle defaults depending upon the stage
    	// Time
    	if (mBooking.getDate() == null) {
        	timtTxt.setTypeface(null, Typeface.BOLD);
        	timtTxt.setTextColor(getResources().getColor(R.color.black));
            time.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
            timeButton.setImageDrawable(getResources().getDrawable(R.drawable.clock_black));
            timtTxt.setText(getResources().getString(R.string.b_m_action_time));
            vehicleTxt.setText(getResources().getString(R.string.b_m_action_vehicle));
            vehicleGrey.setVisibility(View.VISIBLE);
        	actionGrey.setVisibility(View.VISIBLE);
            // Ignore clicks to passive (greyed) buttons
        	vehicle.setOnClickListener(new OnClickListener() {					
    			public void onClick(View v) {}
    		});
        	action.setOnClickListener(new OnClickListener() {					
    			public void onClick(View v) {}
    		});
        	
    	}
    	else {
    		// Step two: the action stays inert, and the vehicle area toggles the picker with no
    		// date check, since step one has already set the date.
    		if (!mVehicleSelected) {
    	    	vehicleTxt.setTypeface(null, Typeface.BOLD);
    	    	vehicleTxt.setTextColor(getResources().getColor(R.color.black));
                vehicle.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
                vehicleButton.setImageDrawable(getResources().getDrawable(R.drawable.select_vehicle_black));
                vehicleTxt.setText(getResources().getString(R.string.b_m_action_vehicle));
                actionGrey.setVisibility(View.VISIBLE);
                // Ignore clicks to passive (greyed) buttons
            	action.setOnClickListener(new OnClickListener() {					
        			public void onClick(View v) {}
        		});
            	vehicle.setOnClickListener(new OnClickListener() {					
        			public void onClick(View view) {
        				if (mVehiclePicker.isVisible() && !mIsAnimating) {
        					hideVehiclePicker();
        				}
        				else {
        					if (!mPlaceEdit.isVisible() && !mIsAnimating) {
        						showVehiclePicker();
        					}
        				}      			
        			}
        		});
    		}
    		else {
    	    	// Step three: the action zooms in until the pick-up level of 17 is reached, then
    	    	// confirms. It replaces the listener that updateActionButton set.
    	    	actionTxt.setTypeface(null, Typeface.BOLD);
    	    	actionTxt.setTextColor(getResources().getColor(R.color.black));
                action.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
                actionButton.setImageDrawable(getResources().getDrawable(R.drawable.confirm_pickup));
                action.setOnClickListener(new OnClickListener() {					
        			public void onClick(View v) {                			
        				if (mPickUp && mZoomLevel < mRequiredZoomLevelPickUp) {
        					if (!mVehiclePicker.isVisible() && !mIsAnimating) {
        						zoomIn();
        					}
        				}
        				else {
        					if (!mVehiclePicker.isVisible() && !mIsAnimating) {
        						updateSelectedPickupPlace();
        					}        					
        				}
        		   	}
        		});                		
    		}    		
    	}			
	}


	private void hideKeyboard() {
	    // Uses the editor's window token, since the editor is where the keyboard is open.
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mPlaceEdit.getWindowToken(), 0);
	}
    
    
    /**
     * Un-greys the action area, stores the code and replaces its click listener. Each listener
     * ignores taps while the picker is visible or an animation runs. On the first launch in
     * pick-up mode it finishes by restyling, which can override the label and listener set here.
     */
    private void updateActionButton(int actionCode) {
        RelativeLayout action = (RelativeLayout)findViewById(R.id.actionLL);
        action.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
        ImageView actionGrey = (ImageView)findViewById(R.id.actionGrey);    	
        actionGrey.setVisibility(View.GONE);            

        setActionCode(actionCode);
        
        switch (mActionCode) {
            case ACTION_CONFIRM_PICKUP:
                mActionText.setText(getResources().getString(R.string.b_m_action_pickup));
                action.setOnClickListener(new OnClickListener() {					
        			public void onClick(View v) {
        				if (!mVehiclePicker.isVisible() && !mIsAnimating) {
        					updateSelectedPickupPlace();
        				}
        		   	}
        		});
                break;
                
            case ACTION_CONFIRM_DROPOFF:
                mActionText.setText(getResources().getString(R.string.b_m_action_dropoff));                
                action.setOnClickListener(new OnClickListener() {					
        			public void onClick(View v) {
        				if (!mVehiclePicker.isVisible() && !mIsAnimating) {
        					updateSelectedDropoffPlace();
        				}
        		   	}
        		});
                break;
                
            case ACTION_ZOOM:
                mActionText.setText(getResources().getString(R.string.b_m_action_zoom));                
                action.setOnClickListener(new OnClickListener() {					
        			public void onClick(View v) {
        				if (!mVehiclePicker.isVisible() && !mIsAnimating) {
        					zoomIn();
        				}
        		   	}
        		});
                break;
        }

        // For first launch only, show buttons greyed out, once setUpMap has the booking
        if (MellabexLib.getLaunches() == 1 && mPickUp && mBooking != null) {
        	setUpBottomButtonsForFirstUse();
        }
    }
    
    
    private void setActionCode(int actionCode) {
        mActionCode = actionCode;
    }
    
    
    /* 
     * Checks the new zoom level and updates the bottom button depending upon the stage
     */
    private void adjustActionButtonForZoomLevel() {
        // For example, pick up at level 16 gives the zoom action and level 17 gives confirm
        // pickup; drop off at level 15 gives confirm dropoff.
        if (mPickUp && mZoomLevel < mRequiredZoomLevelPickUp) {
        	updateActionButton(ACTION_ZOOM);
        }
        else {
        	if (!mPickUp && mZoomLevel < mRequiredZoomLevelDropOff) {
        		updateActionButton(ACTION_ZOOM);                		
        	}
        	else {
            	if (mPickUp) {
            		updateActionButton(ACTION_CONFIRM_PICKUP);
            	}
            	else {
            		updateActionButton(ACTION_CONFIRM_DROPOFF);
            	}                		
        	}
        }        
    }
        
   
    private void zoomOut() {
    	// Stops at level 1, and still re-evaluates the action button when already at that limit.
    	if (mZoomLevel > 1) {
    		mZoomLevel -= 1;
    		mMapView.getController().zoomOut();    		
    	}
    	
    	adjustActionButtonForZoomLevel();    		
    }
    

    private void zoomIn() {
    	// Stops at level 20. The zoom loops in onActivityResult depend on this cap to end.
    	if (mZoomLevel < 20) {
    		mZoomLevel += 1;
    		mMapView.getController().zoomIn();    		
    	}
    	
    	adjustActionButtonForZoomLevel();    		
    }
    
    
    private void moveToDropOff() {
    	// The drop-off screen reads getTo().getCity(), so To must exist before it opens.
    	if (mBooking.getTo() == null) {
    		mBooking.setTo(new PlaceData());
    	}
    	
    	// Calls MellabexLib.addLaunch while the launch count is 1, since every first-launch check
    	// needs a count of exactly 1.
    	if (MellabexLib.getLaunches() == 1) {
    		MellabexLib.addLaunch();
    	}
    	
        // Starts the drop-off Map in flow mode and finishes this one, so the pick-up screen does
        // not stay on the back stack.
        Intent intent = new Intent(this, Map.class);
        intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
        intent.putExtra("for_result", false);
        intent.putExtra("isStart", false); 
        startActivity(intent);		
        finish();
    }
    

    private void showDropoffScreen() {
        // mPickUp is already false here, so getUserLocation below schedules no retry and starts no
        // vehicle lookup.
        ImageButton settingsBtn = (ImageButton)findViewById(R.id.menu);
        settingsBtn.setVisibility(View.GONE);
        
        mMapPopup.showDropOff();
        
        // A drop-off place that already has a city is shown again; otherwise the device location
        // is used.
        if (mBooking.getTo().getCity() != null && !mBooking.getTo().getCity().equals("")) {
        	centreMapOnCurrentlySelectedPlace();
			showCurrentlySelectedPlacePopup(true);
			updateActionButton(ACTION_CONFIRM_DROPOFF);
        }
        else {
			getUserLocation();
			updateActionButton(ACTION_CONFIRM_DROPOFF);
        }
		
    	// The zoom is reset after the calls above, so their action choices used the old zoom.
    	// adjustActionButtonForZoomLevel at the end reapplies them with 15, which gives confirm
    	// dropoff.
    	mPickUp = false;
        mZoomLevel = mInitialZoomLevelDropOff;
		mMapView.getController().setZoom(mZoomLevel);
		
        UbiTextView tV = (UbiTextView)findViewById(R.id.instructions);
        tV.setText(getResources().getString(R.string.b_m_instructions_dropoff));

        // The time and vehicle areas are hidden. In the normal flow the vehicle area is removed
        // entirely, and a back-to-pickup area and nav button appear.
        RelativeLayout time = (RelativeLayout)findViewById(R.id.timeInfoLL);
        time.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
        time.setVisibility(View.INVISIBLE);
        
        RelativeLayout vehicle = (RelativeLayout)findViewById(R.id.vehicleInfoLL);
        vehicle.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
        vehicle.setVisibility(View.INVISIBLE);
        
        UbiButton backNav = (UbiButton)findViewById(R.id.leftNav);
     	backNav.setVisibility(View.GONE);

     	if (!mForResult) {
    		vehicle.setVisibility(View.GONE);
        	
        	LinearLayout back = (LinearLayout)findViewById(R.id.pickupBackLL);
        	back.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
        	back.setVisibility(View.VISIBLE);

        	ImageButton actionButton = (ImageButton)findViewById(R.id.actionButton);
        	actionButton.setImageDrawable(getResources().getDrawable(R.drawable.confirm_dropoff));
            
        	back.setOnClickListener(new OnClickListener() {					
    			public void onClick(View v) {
    				backToPickUp();
    			}
    		});

			backNav.setVisibility(View.VISIBLE);
        	backNav.setOnClickListener(new OnClickListener() {					
    			public void onClick(View v) {
    				backToPickUp();
    			}
    		});
    	}  
     	
    	adjustActionButtonForZoomLevel();    		
    }

    
    private void backToPickUp() {
    	// Stores the current place as To, so returning to drop off finds it again through the city
    	// check in showDropoffScreen.
    	mBooking.setTo(mPlace);

        Intent intent = new Intent(this, Map.class);
        intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
        intent.putExtra("for_result", false);
        intent.putExtra("isStart", true);
        startActivity(intent);
        finish();

        // Animation for right to left transition
		try {
			// Calls overridePendingTransition through reflection after finish so the new screen
			// slides in from the left. Any reflection failure is ignored and leaves the default
			// transition.
			Method mPendingTransition = Activity.class.getMethod("overridePendingTransition", int.class, int.class);
			mPendingTransition.invoke(this, R.anim.exit_right, R.anim.entry_left);					
		} 
		catch (NoSuchMethodException nsme) {}
		catch (IllegalArgumentException iae) {}
		catch (IllegalAccessException ie) {}
		catch (InvocationTargetException ite) {}
    }
    
    
    private void updateSelectedPickupPlace() {
    	// Writes the place into the booking first, then checks in order that the server answered,
    	// that the area is covered and that the place is complete. A complete place then goes
    	// through the notice check. A place that is incomplete but valid opens the editor in
    	// selection mode; an invalid one shows a dialog.
    	mBooking.setFrom(mPlace);
        
        if (!mMellaBexServerContacted) {
        	showMellaBexServerErrorDialog();
        }
        else {
            if (!mCovered) {
            	showAreaNotCoveredDialog();
            }
            else {
                if (mBooking.getFrom().isComplete(this)) {
                	Date now = new Date();
                	// For example, a date 30 minutes ahead gives 30, so a vehicle notice of 60
                	// opens the notice dialog. With no date the value is 0, so any positive notice
                	// opens it. A notice of 0 never does.
                	int minutesAhead = mBooking.getDate() == null ? 0 : (int) ((mBooking.getDate().getTime() - now.getTime()) / 60000);
                	if (mBooking.getVehicleType().getNotice() > minutesAhead && mBooking.getVehicleType().getNotice() > 0) {
                		showNoticeDialog(mBooking.getVehicleType().getNotice());
                	}
                	else {                		
	                	if (mForResult) {
	                        Intent intent = new Intent();
	                        intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
	                        setResult(RESULT_OK, intent);
	                        finish();
	                	}
	                	else {
	                    	moveToDropOff();
	                	}
                	}
                	    	                
                } 
                else {
                	if (mBooking.getFrom().isValid(this)) {
                		showPlaceEditView(true);
                	}
                	else {
                		showInvalidPlaceDialog();                		
                	}
                }
            }
        }
    }


	private void showNoticeDialog(final int notice) {
		// No leaves the booking unchanged. Yes moves the date to the notice plus 2 minutes from
		// now, so a notice of 60 gives 62 minutes ahead. It then continues like a confirmed pick
		// up without checking again.
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.b_m_notice_title));
		dialog.setContentView(R.layout.error_two_buttons);		
        final UbiDialogTextView messageTV = (UbiDialogTextView)dialog.findViewById(R.id.message);
        messageTV.setText(getResources().getString(R.string.b_m_notice_message1) + 
        		" " + notice + " " + getResources().getString(R.string.b_m_notice_message2) + 
        		" " + notice + " " + getResources().getString(R.string.b_m_notice_message3));
        ScrollView contentBack = (ScrollView)dialog.findViewById(R.id.mainSV);
        contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor(getResources()));
        UbiStandardButton no = (UbiStandardButton)dialog.findViewById(R.id.no);
        no.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        UbiActionButton yes = (UbiActionButton)dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
        		dialog.dismiss();

				Date now = new Date();
				long newTime = now.getTime() + (notice + 2) * 60000;
				mBooking.setDateF(new Date(newTime));
                if (mForResult) {
                    Intent intent = new Intent();
                    intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
                    setResult(RESULT_OK, intent);
                    finish();
            	}
            	else {
                	moveToDropOff();
            	}
			}
		});
        
        // Any exception from show is swallowed, so the dialog is simply not shown.
        try {
        	dialog.show();
        } catch (Exception e) {} 
	}


	private void updateSelectedDropoffPlace() {
    	// Follows the pick-up flow without the server, coverage and notice checks. In the normal
    	// flow it opens Summary without finishing, so back returns to this map.
    	mBooking.setTo(mPlace);
    	
        if (mBooking.getTo().isComplete(this)) {
        	if (mForResult) {
                Intent intent = new Intent();
                intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
                setResult(RESULT_OK, intent);
                finish();
        	}
        	else {
                Intent intent = new Intent(this, Summary.class);
                intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
                intent.putExtra("from_map", true);
                startActivity(intent);        		        		
        	}
        } 
        else {
        	if (mBooking.getTo().isValid(this)) {
        		showPlaceEditView(true);
        	}
        	else {
        		showInvalidPlaceDialog();
        	}
        }
    }


	private void showPlaceEditView(boolean select) {
		// select true makes Done in the editor continue the confirmation; false only saves.
		mPlaceEdit.showExistingPlaceData(mPlace, select);
	}
		
	
	private void updateSelectedTime(Date date) {
    	// Stores the picked date, redraws the time label and, on first launch, moves the guide
    	// forward.
    	mBooking.setDateF(date);
    	showSelectedTime();
    	
        // For first launch only, show buttons greyed out
        if (MellabexLib.getLaunches() == 1 && mPickUp) {
        	setUpBottomButtonsForFirstUse();
        }
	}
	
		
	/**
	 *  Starts reverse geocoding of the map centre and, on pick up, the lookup of available
	 *  vehicles, cancelling any such tasks still running.
	 */
	private void startGetAddressTask() {		
		startGetAddressTask(true, true);		
	}


	/**
	 * Cancels earlier tasks of each requested kind and starts a new one. The vehicle lookup runs
	 * only on pick up. Both tasks read mCentreLat and mCentreLong, so those must be set before
	 * this is called.
	 */
	private void startGetAddressTask(boolean address, boolean vehicles) {
		int i;
		
		if (address) {
	    	if (mGeocodingTasks == null) {
	    		mGeocodingTasks = new ArrayList<AsyncTask<Void, Integer, Integer>>();
	    	}
			// cancel(false) does not interrupt the request, but AsyncTask calls onCancelled
			// instead of onPostExecute for a cancelled task, so a stale answer cannot overwrite
			// mPlace.
			for (i = 0; i < mGeocodingTasks.size(); i++) {
				mGeocodingTasks.get(i).cancel(false);
			}			
	        AsyncTask<Void, Integer, Integer> addressTask = new GetAddressTask();
	        mGeocodingTasks.add(addressTask);
	        AsyncTaskExecutor.execute(addressTask, new Void[0]);
		}
        
        if (mPickUp && vehicles) {
        	if (mVehiclesTasks == null) {
        		mVehiclesTasks = new ArrayList<AsyncTask<Void, Integer, Integer>>();
        	}
			for (i = 0; i < mVehiclesTasks.size(); i++) {
				mVehiclesTasks.get(i).cancel(false);
			}			
			AsyncTask<Void, Integer, Integer> vehicleTask = new GetAvailableVehicleTypeTask();
			mVehiclesTasks.add(vehicleTask);
	        AsyncTaskExecutor.execute(vehicleTask, new Void[0]);
		}
		
		// The action shows zoom while address lookups run. A successful address lookup restores it
		// through showCurrentlySelectedPlacePopup and adjustActionButtonForZoomLevel; a vehicles
		// lookup alone would never restore it, so it leaves the action as it is.
		if (address) {
			updateActionButton(ACTION_ZOOM);
		}
	}
	

	private void getUserLocation() { 
		// Replaces the place with the device position, which has no address yet. It then centres
		// on it, draws the location marker and pans the map there.
		mPlace = new PlaceData();
		mPlace.setLatitude(MyLocation.getLocationLat());
		mPlace.setLongitude(MyLocation.getLocationLong());
        centreMapOnCurrentlySelectedPlace();
		showUserLocation();
		showCurrentlySelectedPlacePin(true, false);
		
		// While on pick up the position still equals the default location and the map is
		// untouched, it shows a locating message instead of looking up that default.
		if (!mMapMoved && mPickUp && mPlace.getLatitude() == MyLocation.getDefaultLocationLatitude() && mPlace.getLongitude()
				== MyLocation.getDefaultLocationLongitude()) {
			
			showRetrievingUserLocation();
			
		}
		else {
			startGetAddressTask();			
		}
		
        // Retry to get user's location if first attempt failed
		if (!mMapMoved && mPickUp && mPlace.getLatitude() == MyLocation.getDefaultLocationLatitude() && mPlace.getLongitude()
				== MyLocation.getDefaultLocationLongitude()) {
			// Removing before posting keeps at most one retry pending, even when the location
			// button is pressed repeatedly.
			mLocationHandler.removeCallbacks(mLocationRetry);
			mLocationHandler.postDelayed(mLocationRetry, 1000);
		}
	}
	

	private void showUserLocation() {
		// Places the marker at mCentreLat/mCentreLong, so callers centre first. It replaces any
		// earlier UserLocationOverlay.
		GeoPoint geoPoint = new GeoPoint((int)(mCentreLat * 1E6), (int)(mCentreLong * 1E6));
        Drawable marker = getResources().getDrawable(R.drawable.my_location);

        UserLocationOverlay userOverlay = new UserLocationOverlay(marker, true, this);
        userOverlay.addOverlay(geoPoint);
        
        List<Overlay> l = mMapView.getOverlays();
        for (int i = 0; i < l.size(); i++) {
        	if (l.get(i) instanceof UserLocationOverlay) {
        		// Stepping i back after a removal rechecks the element that moved into slot i.
        		l.remove(i);
        		i--;
        	}
        }

        mMapView.getOverlays().add(userOverlay);
        mMapView.invalidate();
        
        if (mPickUp) {
	        // The zoom is lowered once, only from exactly 17, so an accuracy of 1500 gives 16.
	        // Repeated calls do not keep zooming out.
	        if (MyLocation.getLocationAccuracy() > 1100 && mZoomLevel == mInitialZoomLevelPickUp) {
	    		// Reduce zoom level by one to adjust for big accuracy margin of place
	        	mZoomLevel -= 1;
	        	mMapView.setZoomedOutForAccuracy(true);
	    		mMapView.getController().setZoom(mZoomLevel);
	        }
        }
        else {
        	mMapView.setZoomedOutForAccuracy(false);
        }
	}


	private void centreMapOnCurrentlySelectedPlace() {
		// Only copies coordinates and does not move the map. A null place calls getUserLocation,
		// which sets mPlace before calling back here, so the recursion ends after one step.
		if (mPlace == null) {
			getUserLocation();
		}
		else {
			mCentreLat = mPlace.getLatitude();
			mCentreLong = mPlace.getLongitude();			
		}
	}

	
	private void showCurrentlySelectedPlacePin(boolean zoom, boolean centered) {
		// Ensure that the map points to the current selected place
		GeoPoint geoPoint = new GeoPoint((int)(mPlace.getLatitude() * 1E6), (int)(mPlace.getLongitude() * 1E6));

		// centered draws a centre pin that replaces any previous SelectedPlaceOverlay; zoom
		// animates the map to the place.
		if (centered) {
	        Drawable marker = getResources().getDrawable(R.drawable.map_centre);

	        SelectedPlaceOverlay selectedPlaceOverlay = new SelectedPlaceOverlay(marker, true);
	        selectedPlaceOverlay.addOverlay(geoPoint);
            
            // Remove any previous pins from map
            List<Overlay> l = mMapView.getOverlays();
            for (int i = 0; i < l.size(); i++) {
            	if (l.get(i) instanceof SelectedPlaceOverlay) {
            		l.remove(i);
            		i--;
            	}
            }

            mMapView.getOverlays().add(selectedPlaceOverlay);
		}

		if (zoom) {
			mMapView.getController().animateTo(geoPoint);
		}
        
        mMapView.invalidate();
    }

	
	private void hidePreviousCurrentLocationPin() {
        // Remove any previous pins from map
        List<Overlay> l = mMapView.getOverlays();
        for (int i = 0; i < l.size(); i++) {
        	if (l.get(i) instanceof SelectedPlaceOverlay) {
        		l.remove(i);
        		i--;
        	}
        }
        
        mMapView.invalidate();
	}
	
    
    private void showGettingAddress() {
		mMapPopup.showGettingAddress();
		// Hides edit while the address is loading, so an edit cannot start on a place that is
		// about to be replaced.
		hideEditButton();
    }
    
    
    private void showProblemGettingAddress() {
		mMapPopup.showProblemGettingAddress();
    }

    
    private void showProblemGettingAddressInternet() {
		mMapPopup.showProblemGettingAddressInternet();
		// Retry reruns only the address lookup; the vehicle result is left as it is.
		mMapPopup.getRefreshButton().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startGetAddressTask(true, false);
			}
		});
    }


    private void showRetrievingUserLocation() {
		mMapPopup.showRetrievingUserLocation();
		hideEditButton();
    }

    
    private void showCurrentlySelectedPlacePopup() {
    	showCurrentlySelectedPlacePopup(false);
    }


    private void showCurrentlySelectedPlacePopup(boolean centreOnPlace) {
        // The action is re-evaluated first. This restores the confirm action after
        // startGetAddressTask switched it to zoom. The edit button is shown only when the place
        // has no POI, and it is hidden when there is no place.
        adjustActionButtonForZoomLevel();

        if (mPlace != null) {
        	if (centreOnPlace) {
        		showCurrentlySelectedPlacePin(true, false);
        	}
        	
        	mMapPopup.showLocation(mPlace, mPickUp);
			// Only show edit location button if POI has not been set (e.g. airport, uni...)
        	if (mPlace.getPOI() != null && !mPlace.getPOI().equals("")) {
        		hideEditButton();        			
        	}
        	else {
        		showEditButton();        			        			
        	}
        }
        else {
        	hideEditButton();
        }
    }


	private void showMessageToUser(String title, String message) {
		// A one-button dialog; as in the notice dialog, a failure to show it is ignored.
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(title);
		dialog.setContentView(R.layout.error_one_button);
        final UbiDialogTextView messageTV = (UbiDialogTextView)dialog.findViewById(R.id.message);
        messageTV.setText(message);
        ScrollView contentBack = (ScrollView)dialog.findViewById(R.id.mainSV);
        contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor(getResources()));
        UbiActionButton yes = (UbiActionButton)dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        try {
        	dialog.show();
        } catch (Exception e) {} 
	}


	private void showMellaBexServerErrorDialog() { 
    	showMessageToUser(getResources().getString(R.string.b_m_message_general_area_title), 
    			getResources().getString(R.string.b_m_message_general_area_message));		
	}
	

	private void showAreaNotCoveredDialog() {
		// The message includes the address of mPlace. Yes dismisses and opens a mail asking to be
		// notified; No just dismisses.
		final Dialog dialog = new Dialog(Map.this);
		dialog.setTitle(getResources().getString(R.string.b_su_quoting_notcovered_title));
		dialog.setContentView(R.layout.error_two_buttons);
        final UbiDialogTextView messageTV = (UbiDialogTextView)dialog.findViewById(R.id.message);
        String message = getResources().getString(R.string.b_su_quoting_notcovered_message1) + " " + mPlace.getAddressStreetCityPostcode() + 
        		getResources().getString(R.string.b_su_quoting_notcovered_message2);
        messageTV.setText(message);
        ScrollView contentBack = (ScrollView)dialog.findViewById(R.id.mainSV);
        contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor(getResources()));
        UbiActionButton yes = (UbiActionButton)dialog.findViewById(R.id.yes);
        UbiStandardButton no = (UbiStandardButton)dialog.findViewById(R.id.no);
        yes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				composeNotifyMeMail();
			}
		});
        no.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

    
    private void composeNotifyMeMail() {            
        // The body is the formatted string plus the pick-up address, which
        // updateSelectedPickupPlace stored just before. Html.fromHtml turns the br tags into line
        // breaks. Any failure is reported and shown as an emailing error.
        try {
        	// Compose message
            String message = PlaceHolderString.getString(getResources(), R.string.b_m_mailNotifyMeBody_format);
            String location = mBooking.getFrom().getAddressStreetCityPostcode();
            message = message.concat(" ").concat(location).concat(".");
          
            // send the email using an email client installed on the device
    		String[] recipients = new String[]{ApplicationConfiguration.getInstance().getPublisher().getCompanyEmail()};
    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
    		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Please notify me");
    		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message + "<br><br>Sent from my android"));
    		emailIntent.setType("message/rfc822");
    		startActivity(Intent.createChooser(emailIntent, "Send Mail"));
        }        
        catch (Exception e) {
        	new SystemReport(this, e, "QuoteBook", SystemReport.SEVERE);
        	showMessageToUser(getResources().getString(R.string.b_su_emailing_error_title), 
        			getResources().getString(R.string.b_su_emailing_error_message));	        	
        }            
    }
    

	private void showInvalidPlaceDialog() {
		// The message text differs by mode; the title is shared.
		if (mPickUp) {
			showMessageToUser(getResources().getString(R.string.b_m_place_invalid_title), 
					getResources().getString(R.string.b_m_place_invalid));			
		}
		else {
			showMessageToUser(getResources().getString(R.string.b_m_place_invalid_title), 
					getResources().getString(R.string.b_m_place_invalid_dropoff));			
		}
	}
	
	
    private void showAreaInternetError() {
        // Shows the banner and clears mCovered. Refresh hides the banner, which sets mCovered true
        // until the rerun answers, and reruns only the vehicle lookup, whose result sets the
        // banner and flags again.
        RelativeLayout messageRL = (RelativeLayout)findViewById(R.id.messageRL);        
        UbiTextView message = (UbiTextView)findViewById(R.id.message);
        message.setText(getResources().getString(R.string.b_m_message_network_area));
		messageRL.setVisibility(View.VISIBLE);
		mCovered = false;
        ImageButton refresh = (ImageButton)findViewById(R.id.messageIcon);
    	refresh.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
    	refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideAreaNotCovered();
				startGetAddressTask(false, true);
			}
		});
    }


    private void showAreaGeneralError() {
        // Same as the internet banner, with the general error text.
        RelativeLayout messageRL = (RelativeLayout)findViewById(R.id.messageRL);        
        UbiTextView message = (UbiTextView)findViewById(R.id.message);
        message.setText(getResources().getString(R.string.b_m_message_general_area));
		messageRL.setVisibility(View.VISIBLE);
		mCovered = false;
        ImageButton refresh = (ImageButton)findViewById(R.id.messageIcon);
    	refresh.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
    	refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideAreaNotCovered();
				startGetAddressTask(false, true);
			}
		});
    }


    private void showAreaNotCovered() {
        // Shows the not-covered text and clears mCovered, but binds no refresh action.
        RelativeLayout messageRL = (RelativeLayout)findViewById(R.id.messageRL);        
        UbiTextView message = (UbiTextView)findViewById(R.id.message);
        message.setText(getResources().getString(R.string.b_m_message_area));
		messageRL.setVisibility(View.VISIBLE);
		mCovered = false;
    }

    
    private void hideAreaNotCovered() {
		mCovered = true;
        RelativeLayout messageRL = (RelativeLayout)findViewById(R.id.messageRL);
		messageRL.setVisibility(View.GONE);
    }
    
    
    private void showEditButton() {
    	mMapPopup.getEditButton().setVisibility(View.VISIBLE);
    }

	
	private void hideEditButton() {
		mMapPopup.getEditButton().setVisibility(View.INVISIBLE);
	}
	
	
	private void showGettingAvailableVehicles() {
	}

	   
    private void showAvailableVehicles() {
    	// Shows the selected category when the list has entries, otherwise the none label, then
    	// moves the first-launch guide forward.
    	if (mVehicleTypes != null && mVehicleTypes.size() > 0) {
    		showSelectedVehicle(false);
    	}
    	else {
    		showNoAvailableVehicles();    		
    	}
    	
        // For first launch only, show buttons greyed out
        if (MellabexLib.getLaunches() == 1 && mPickUp) {
        	setUpBottomButtonsForFirstUse();
        }
	}

    
    private void showNoAvailableVehicles() {
        UbiTextView vT = (UbiTextView)findViewById(R.id.vehicleText);
        vT.setText(getResources().getString(R.string.b_m_vehicles_none));
    }

    
    private void showVehiclePicker() {
    	// Opens only with categories at hand and no lookup running. It switches to the tab of the
    	// booked vehicle's service level, greys time and action, and shows the info button when
    	// the configuration allows it.
    	if (!mRetrievingVehicles && mVehicleTypes != null && mVehicleTypes.size() != 0) {
    		mVehicleSelected = true;
    		
    		if (mBooking.getVehicleType() != null) {
    			mVehiclePicker.setActiveTab(mBooking.getVehicleType().getServiceLevelId());
    		}
	    	
	    	showVehiclePickerAnimation();
	    	mVehiclePicker.showTabsLabels(mServiceLevelsInfo);
	    	mVehiclePicker.showAvailableVehicles(mVehicleTypes);
	        UbiTextView vehicleTxt = (UbiTextView)findViewById(R.id.vehicleText);
	        vehicleTxt.setText(getResources().getString(R.string.b_vp_tab));
	        
	        ImageView time = (ImageView)findViewById(R.id.timeGrey);
	        time.setVisibility(View.VISIBLE);
	        ImageView vehicle = (ImageView)findViewById(R.id.vehicleGrey);
	        vehicle.setVisibility(View.GONE);
	        ImageView action = (ImageView)findViewById(R.id.actionGrey);
	        action.setVisibility(View.VISIBLE);
	        
	        ImageButton buttonInfo = (ImageButton)findViewById(R.id.info);
	        if (ApplicationConfiguration.getInstance().getFunctionality().isVehicleInfoButton()) {
	        	buttonInfo.setVisibility(View.VISIBLE);
	        }
	        buttonInfo.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					showServiceLevelInfoDialog();					
				}
			});		        	        
    	}
    }
    
    
    private void showServiceLevelInfoDialog() {
		try {
			final Dialog dialog = new Dialog(Map.this);
			ServiceLevelInfo view = new ServiceLevelInfo(this);
			dialog.setContentView(view);
			dialog.setTitle(R.string.b_sli_title);
	    	view.setServiceLevelsInfo(mServiceLevelsInfo);
	    	view.getDoneButton().setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();	
		}
		catch(Exception e) {}		
    }

    
    public void hideVehiclePicker() {
        // Public so the picker view can close itself. The info button is hidden again here.
        hideVehiclePickerAnimation();
        hidePickerBackground();
    	
        // For first launch only, show buttons greyed out
        if (MellabexLib.getLaunches() == 1 && mPickUp) {
        	setUpBottomButtonsForFirstUse();
        }
        
        ImageButton buttonInfo = (ImageButton)findViewById(R.id.info);
        buttonInfo.setVisibility(View.GONE);
    }

    
    private void showVehiclePickerAnimation() {
		// Scales the picker from 0 to 1 about its bottom centre over 600 ms. The dim background
		// appears at 550 ms, just before the animation ends.
		mIsAnimating = true;
        AnimationSet set = new AnimationSet(true);

        Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 
        		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        set.addAnimation(animation);

        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(600);
        animation.setAnimationListener(this);
        mVehiclePicker.startAnimation(animation);

        Handler h = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				showPickerBackground();
			}
		};
		h.postDelayed(r, 550);			
	}
	
    
    private void hideVehiclePickerAnimation() {
		// After 550 ms it hides the picker view, reads the chosen category through
		// showSelectedVehicle(false) and un-greys the three areas.
		mIsAnimating = true;
        AnimationSet set = new AnimationSet(true);

        Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 
        		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        set.addAnimation(animation);

        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(600);
        animation.setAnimationListener(this);
        mVehiclePicker.startAnimation(animation);
        
        Handler h = new Handler();
		Runnable r = new Runnable() {

			public void run() {
				mVehiclePicker.hide();
				showSelectedVehicle(false);

		        ImageView time = (ImageView)findViewById(R.id.timeGrey);
		        time.setVisibility(View.GONE);
		        ImageView vehicle = (ImageView)findViewById(R.id.vehicleGrey);
		        vehicle.setVisibility(View.GONE);
		        ImageView action = (ImageView)findViewById(R.id.actionGrey);
		        action.setVisibility(View.GONE);				
			}
		};
		h.postDelayed(r, 550);			
	}

    
    private void showPickerBackground() {
        ImageView background = (ImageView)findViewById(R.id.pickerBackground);
    	background.setVisibility(View.VISIBLE);
    }
    
    
    private void hidePickerBackground() {
        ImageView background = (ImageView)findViewById(R.id.pickerBackground);
    	background.setVisibility(View.GONE);
    }
    
    
    private void showTimePicker() {
		// Initialise booking date with today's date when first accessing time picker
    	if (mBooking.getDate() == null) {
    		mBooking.setDateF(new Date());
    	}

    	showTimePickerAnimation();
    	// The date and time dialog is the picker: a chosen time or ASAP (now) closes it.
    	DialogUtils.showDateTimerPicker(mBooking.getDate(), 0, this, new DialogResponseHandlerInterface() {
			public void onConfirmationSelection(Object value) {
				updateSelectedTime(((Calendar)value).getTime());
				hideTimePicker();
			}
			public void onCancellationSelection() {
				updateSelectedTime(new Date());
				hideTimePicker();
			}
		});

        UbiTextView timtTxt = (UbiTextView)findViewById(R.id.timeTxt);
        timtTxt.setText(getResources().getString(R.string.b_tp_tab));

        ImageView time = (ImageView)findViewById(R.id.timeGrey);
        time.setVisibility(View.GONE);
        ImageView vehicle = (ImageView)findViewById(R.id.vehicleGrey);
        vehicle.setVisibility(View.VISIBLE);
        ImageView action = (ImageView)findViewById(R.id.actionGrey);
        action.setVisibility(View.VISIBLE);
    }

    
    private void hideTimePicker() {
    	// Reruns the vehicle lookup, because the notice sent with it depends on the booked time.
    	startGetAddressTask(false, true);
    	hideTimePickerAnimation();
        hidePickerBackground();

        // For first launch only, show buttons greyed out
        if (MellabexLib.getLaunches() == 1 && mPickUp) {
        	setUpBottomButtonsForFirstUse();
        }    	
    }
    

    private void showTimePickerAnimation() {
        // Pivots at 0.16 of the width; the picker background is shown 550 ms later.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 
        		Animation.RELATIVE_TO_SELF, 0.16f, Animation.RELATIVE_TO_SELF, 1.0f);
        set.addAnimation(animation);

        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(600);
        animation.setAnimationListener(this);

        Handler h = new Handler();
		Runnable r = new Runnable() {
			public void run() {	        	
				showPickerBackground();
			}
		};
		h.postDelayed(r, 550);			
	}
	
    
    private void hideTimePickerAnimation() {
        // After 550 ms it redraws the time and un-greys the areas. On first launch, before the
        // picker has been opened, the action stays greyed.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 
        		Animation.RELATIVE_TO_SELF, 0.16f, Animation.RELATIVE_TO_SELF, 1.0f);
        set.addAnimation(animation);

        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(600);
        animation.setAnimationListener(this);
        
        Handler h = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				showSelectedTime();

		        ImageView time = (ImageView)findViewById(R.id.timeGrey);
		        time.setVisibility(View.GONE);
		        ImageView vehicle = (ImageView)findViewById(R.id.vehicleGrey);
		        vehicle.setVisibility(View.GONE);
		        ImageView action = (ImageView)findViewById(R.id.actionGrey);
		        action.setVisibility(View.GONE);				
                
		        // For first launch only, show buttons greyed out
		        if (MellabexLib.getLaunches() == 1 && mPickUp && !mVehicleSelected) {
		        	action.setVisibility(View.VISIBLE);
		        }
			}
		};
		h.postDelayed(r, 550);			
	}

    
    private void showSelectedVehicle(boolean set) {
    	// set true means show the booking's own vehicle. It falls back to the list's selected
    	// entry when the booking vehicle has no name. With false, the first entry marked selected
    	// is copied into the booking. The label reads name, a line break, then capacity and the
    	// people suffix.
    	if (mVehicleTypes != null || set) {
    		
    		// Selected vehicle category already set and we want to display that category
        	if (set && (mBooking.getVehicleType() == null || mBooking.getVehicleType().getName() == null)) {
        		set = false;
        	}
    		
    		boolean found = false;  
    		if (!set) {
	    		for (int i = 0; i < mVehicleTypes.size(); i++) {
					if (mVehicleTypes.get(i).isSelected()) {
						mBooking.setVehicleType(mVehicleTypes.get(i));
						found = true;
						break;
					}
				}
    		}
    		else {
    			found = true;
    		}		

    		if (!found) {
    			showNoAvailableVehicles();
    		}
    		else {
                UbiTextView vT = (UbiTextView)findViewById(R.id.vehicleText);
                vT.setText(mBooking.getVehicleType().getName() + "\n" + mBooking.getVehicleType().getPassengersCapacity() + 
                		" " + getResources().getString(R.string.b_m_vehicles_people));    			
    		}
    	}
    	else {
    		showNoAvailableVehicles();   		
    	}        
    }
    

    private void showSelectedTime() {
    	// A missing date defaults to now before the two-line label is formatted.
    	if (mBooking.getDate() == null) {
    		mBooking.setDateF(new Date());
    	}
    		
        UbiTextView dateTxt = (UbiTextView)findViewById(R.id.timeTxt);
        dateTxt.setText(DateDisplay.getFormattedDateTwoLines(mBooking.getDate(), this));       
    }

    
    /**
     *  Starts the local time lookup when the pick up is in another country than the user.
     */
    private void checkLocalTime() {
        // Both countries must be known; if either is null, the lookup is skipped.
        if (mPickUp && mPlace != null && mPlace.getCountry() != null && MyLocation.getLocationCountry() != null && 
        		!mPlace.getCountry().equals(MyLocation.getLocationCountry())) {
        	AsyncTaskExecutor.execute(new GetCurrentTimeAtPickupTask(), new Void[0]);
        }         	
    }

    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    
    /**
     * doInBackground returns 0 with a street-level place, -1 on a network failure, and -2 for
     * every other outcome, including an empty result, no street or a bad status.
     */
    private class GetAddressTask extends AsyncTask<Void, Integer, Integer> {
        private HttpGet connection = null;
        private PlaceData place = null;

        @Override
        protected void onPreExecute() {
        	showGettingAddress();
        	showGettingAvailableVehicles();
        }

        @Override
        protected Integer doInBackground(Void... params) {            
            try {
                // Queries the Google Geocoding API with the map centre and the app's language
                // code, so the address comes back in the app language.
                String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + mCentreLat + "," + mCentreLong + 
                		"&sensor=true&language=" + MellabexLib.app.getString(R.string.language_code);
                connection = HTTPUtils.setupHTTPGetRequest(url);
                MyHttpResponse response = HTTPUtils.doHTTPGetConnection(connection);
                if (response.getStatusCode() == HttpStatus.SC_OK && response.getContent() != null && !response.getContent().equals("")) {
                	List<PlaceData> listPlaces = PlaceData.processGoogleAPIResults(new JSONObject(response.getContent()), true);
                	if (listPlaces.size() != 0) {                	
		            	// Use the last place match of the results
		            	PlaceData placeD = listPlaces.get(listPlaces.size()-1);
		            	
		            	// Only a match with a street is accepted; otherwise the task falls through
		            	// to -2.
		            	if (placeD.getStreet() != null && !placeD.getStreet().equals("")) {
		            		// Zero coordinates in the match are replaced by the queried centre.
		            		if (placeD.getLatitude() == 0) {
		            			placeD.setLatitude(mCentreLat);
		            		}
		            		if (placeD.getLongitude() == 0) {
		            			placeD.setLongitude(mCentreLong);
		            		}
		            		place = placeD;
		            		return 0;
		            	}
                	}
                }
                else {
                	Logger.LOG("UbiC/B.Map", "Error retrieving address from Google API, status: " + response.getStatusCode() + ", content: " + response.getContent());
                }
        	}
        	catch (JSONException je) {
            	// A parse error is reported as severe and ends as -2.
            	Logger.LOG("UbiC/B.Map", "GetAddressTask/doInBackground: " + je.toString());
                new SystemReport(Map.this, je, "Booking.Map", SystemReport.SEVERE);
        	}
        	catch (IOException ie) {
            	Logger.LOG("UbiC/B.Map", "GetAddressTask/doInBackground: " + ie.toString()); 
            	// Network failures return -1, which shows the popup's internet retry button.
            	return -1;           	
        	}
            catch (Exception e) {
            	Logger.LOG("UbiC/B.Map", "GetAddressTask/doInBackground: " + e.toString()); 
            	new SystemReport(Map.this, e, "Booking.Map", SystemReport.WARNING);
            }

            return -2;
        }
        
        @Override
        protected void onCancelled() {
            if (connection != null) {
                connection.abort();
            }
        }
        
        @Override
        protected void onPostExecute(Integer result) {
        	if (result == -2) {       		
        		showProblemGettingAddress();
        		showNoAvailableVehicles();
        	}
        	else if (result == -1) {
				showProblemGettingAddressInternet();
        		showNoAvailableVehicles();        		
        	}
        	else {
        		mPlace = place;
                showCurrentlySelectedPlacePopup();
				checkLocalTime();
        	}
        }
    }

    
    /**
     * doInBackground returns 0 when categories remain, -1 when none remain or the server answers
     * 204, -2 on network failure and -3 on other failures.
     */
    private class GetAvailableVehicleTypeTask extends AsyncTask<Void, Integer, Integer> {
        private HttpGet connection = null;
        private List<VehicleTypeData> mVehicleTypes = null;

        @Override
        protected void onPreExecute() {
        	// The lookup works on its own copy of the list, which onPostExecute hands back to the
        	// activity.
        	mVehicleTypes = Map.this.mVehicleTypes == null ? new ArrayList<VehicleTypeData>() : new ArrayList<VehicleTypeData>(Map.this.mVehicleTypes);
        }

        @Override
        protected Integer doInBackground(Void... params) {    
        	// Set on the background thread and cleared in onPostExecute.
        	mRetrievingVehicles = true;
        	int i, j;
        	if (mVehicleTypes == null) {
        		mVehicleTypes = new ArrayList<VehicleTypeData>();
        	}
        	List<int[]> vehicleTypesIds = new ArrayList<int[]>(); 
        	
        	boolean servicesKnown = false;
        	// Service level texts are collected only while the shared list is still empty, so
        	// later lookups do not add duplicates.
        	if (mServiceLevelsInfo.size() > 0) {
        		servicesKnown = true;
        	}
        	
        	// Minutes until the booked time. It is sent only when above 5, so bookings for now or
        	// the next few minutes are queried without a notice. A booking 45 minutes ahead adds
        	// "&notice=45".
        	int notice = 0;
            try {
            	if (mBooking != null && mBooking.getDate() != null) {
            		notice = DateDisplay.getMinutesFromNow(mBooking.getDate());
            	}

            	String url = "https://api.taxi-service.example/resources/coverage/forLocation/?lat=" + mCentreLat + "&lng=" + mCentreLong + "&sensor=true";
                if (notice > 5) {
                	url += "&notice=" + notice;
                }
                
            	connection = HTTPUtils.setupHTTPGetRequest(url, C.HTTP_HEADER_CONTENT_TYPE_JSON);
               	MyHttpResponse response = HTTPUtils.doHTTPGetConnection(connection);
            	if (response.getStatusCode() == HttpStatus.SC_OK && response.getContent() != null && !response.getContent().equals("")) {
					JSONObject topLevel = new JSONObject(response.getContent());
					
					if (topLevel.has("serviceLevel")) {
						// Missing service level fields default to id 1, name "Standard" and an
						// empty description.
						JSONArray serviceLevels = new JSONArray(topLevel.getString("serviceLevel"));
						for (int s = 0; s < serviceLevels.length(); s++) {
							JSONObject serviceLevel = serviceLevels.getJSONObject(s);			
					    	int serviceLevelId = 1;
					    	if (serviceLevel.has("id")) {
					    		serviceLevelId = serviceLevel.getInt("id");
					    	}

					    	String serviceLevelName = "Standard";
					    	if (serviceLevel.has("name")) {
					    		serviceLevelName = serviceLevel.getString("name");
					    	}

					    	String serviceLevelDescription = "";
					    	if (serviceLevel.has("description")) {
					    		serviceLevelDescription = serviceLevel.getString("description");
					    	}

					    	if (!servicesKnown) {
					    		mServiceLevelsInfo.add(new String[] {serviceLevelName, serviceLevelDescription});
					    	}
					    	
					    	if (serviceLevel.has("vehicleCategories")) {
								// topLevel is reused for the categories object. The service level
								// array was already extracted, so the outer loop is unaffected.
								topLevel = new JSONObject(serviceLevel.getString("vehicleCategories"));
								if (topLevel.has("vehicleCategory")) {
									// Vehicle Categories available
									try {
										JSONArray vehicleTypes = new JSONArray(topLevel.getString("vehicleCategory"));
										for (i = 0; i < vehicleTypes.length(); i++) {
											JSONObject vehicleType = vehicleTypes.getJSONObject(i);
											// Missing category fields default to 0, "" or false.
											// Disabled categories are skipped and left out of
											// vehicleTypesIds, so the cleanup below removes an
											// earlier copy of them.
											int largeLug = 0, smallLug = 0, pass = 0, id = 0, noticeReq = 0;
											String name = "";
											boolean enabled = false, isDefault = false;
											
											if (vehicleType.has("capacityLargeLuggage")) {
												largeLug = vehicleType.getInt("capacityLargeLuggage");
											}

											if (vehicleType.has("capacitySmallLuggage")) {
												smallLug = vehicleType.getInt("capacitySmallLuggage");
											}

											if (vehicleType.has("capacityPassengers")) {
												pass = vehicleType.getInt("capacityPassengers");
											}

											if (vehicleType.has("id")) {
												id = vehicleType.getInt("id");
											}
											
											if (vehicleType.has("requiredNoticeTime")) {
												noticeReq = vehicleType.getInt("requiredNoticeTime");
											}
											
									    	if (vehicleType.has("name")) {
									    		name = vehicleType.getString("name");
									    	}

									    	if (vehicleType.has("enabled")) {
									    		enabled = vehicleType.getBoolean("enabled");
									    	}

									    	if (vehicleType.has("defaultCategoryForCountry")) {
									    		isDefault = vehicleType.getBoolean("defaultCategoryForCountry");
									    	}

									    	Logger.LOG("DEBUG", "vehicle: " + name + " default? " + isDefault);
									    	
									    	if (enabled) {
										    	VehicleTypeData vT = new VehicleTypeData(id, name, noticeReq, pass, largeLug, smallLug, 
										    			isDefault, serviceLevelId, serviceLevelName);
										    	vehicleTypesIds.add(new int[] {id, serviceLevelId});
										    	
										    	boolean found = false, foundSelected = false;
										    	int foundIndex = -1;
												// Finds any existing entry with the same id and
												// service level, and whether any entry is already
												// selected.
												for (j = 0; j < mVehicleTypes.size(); j++) {
													if (mVehicleTypes.get(j).getId() == id && mVehicleTypes.get(j).getServiceLevelId() == serviceLevelId) {
														found = true;
														foundIndex = j;
													}
													if (mVehicleTypes.get(j).isSelected()) {
														foundSelected = true;
													}
												}
												// The booking's vehicle is matched by id and service
												// level together, and only when it has a name.
												if (mBooking.getVehicleType() != null && mBooking.getVehicleType().getName() != null 
														&& !mBooking.getVehicleType().getName().equals("") && vT.getId() 
														== mBooking.getVehicleType().getId() && vT.getServiceLevelId() 
														== mBooking.getVehicleType().getServiceLevelId()) {
													vT.setSelected(true);
													foundSelected = true;
												}
												// Failing a match, a new category is pre-selected
												// only if it is the country default, nothing else
												// is selected yet and the booking has no vehicle (its
												// vehicle, even listed later, wins over the default).
												if (!found) {	
													if (!foundSelected && vT.isDefault() && (mBooking.getVehicleType() == null 
															|| mBooking.getVehicleType().getName() == null || mBooking.getVehicleType().getName().equals(""))) {
														vT.setSelected(true);
													}
													mVehicleTypes.add(vT);
												}
												else {
													// An existing entry keeps its other fields and its
													// selection; only its notice is refreshed. For
													// example, notice 0 becomes 30 if the server now
													// asks for 30.
													mVehicleTypes.get(foundIndex).setNotice(vT.getNotice());
												}									    		
									    	}
										}
									}
									catch(JSONException e) {
										// A single category comes as an object rather than an array
										JSONObject vehicleType = new JSONObject(topLevel.getString("vehicleCategory"));
										// The same parsing and merging as the array branch,
										// applied to a single category object.
										int largeLug = 0, smallLug = 0, pass = 0, id = 0, noticeReq = 0;
										String name = "";
										boolean enabled = false, isDefault = false;
										
										if (vehicleType.has("capacityLargeLuggage")) {
											largeLug = vehicleType.getInt("capacityLargeLuggage");
										}

										if (vehicleType.has("capacitySmallLuggage")) {
											smallLug = vehicleType.getInt("capacitySmallLuggage");
										}

										if (vehicleType.has("capacityPassengers")) {
											pass = vehicleType.getInt("capacityPassengers");
										}

										if (vehicleType.has("id")) {
											id = vehicleType.getInt("id");
										}
										
										if (vehicleType.has("requiredNoticeTime")) {
											noticeReq = vehicleType.getInt("requiredNoticeTime");
										}
										
								    	if (vehicleType.has("name")) {
								    		name = vehicleType.getString("name");
								    	}

								    	if (vehicleType.has("enabled")) {
								    		enabled = vehicleType.getBoolean("enabled");
								    	}

								    	if (vehicleType.has("defaultCategoryForCountry")) {
								    		isDefault = vehicleType.getBoolean("defaultCategoryForCountry");
								    	}

								    	Logger.LOG("DEBUG", "vehicle: " + name + " default? " + isDefault);
								    	
								    	if (enabled) {
									    	VehicleTypeData vT = new VehicleTypeData(id, name, noticeReq, pass, largeLug, smallLug, 
									    			isDefault, serviceLevelId, serviceLevelName);
									    	vehicleTypesIds.add(new int[] {id, serviceLevelId});
									    	
									    	boolean found = false, foundSelected = false;
									    	int foundIndex = -1;
											for (j = 0; j < mVehicleTypes.size(); j++) {
												if (mVehicleTypes.get(j).getId() == id && mVehicleTypes.get(j).getServiceLevelId() == serviceLevelId) {
													found = true;
													foundIndex = j;
												}
												if (mVehicleTypes.get(j).isSelected()) {
													foundSelected = true;
												}
											}
											if (mBooking.getVehicleType() != null && mBooking.getVehicleType().getName() != null 
													&& !mBooking.getVehicleType().getName().equals("") && vT.getId() 
													== mBooking.getVehicleType().getId() && vT.getServiceLevelId() 
													== mBooking.getVehicleType().getServiceLevelId()) {
												vT.setSelected(true);
												foundSelected = true;
											}
											if (!found) {	
												if (!foundSelected && vT.isDefault() && (mBooking.getVehicleType() == null 
														|| mBooking.getVehicleType().getName() == null || mBooking.getVehicleType().getName().equals(""))) {
													vT.setSelected(true);
												}
												mVehicleTypes.add(vT);
											}
											else {
												mVehicleTypes.get(foundIndex).setNotice(vT.getNotice());
											}								    		
								    	}
									}
								}
					    	}
						}
					}
					
					// Remove vehicle types that are no longer available
					for (i = 0; i < mVehicleTypes.size(); i++) {
						// An entry is kept only if its id and service level pair arrived enabled
						// in this response. Stepping i back after a removal rechecks the element
						// that moved into slot i.
						boolean found = false;
						for (j = 0; j < vehicleTypesIds.size(); j++) {
							if (mVehicleTypes.get(i).getId() == vehicleTypesIds.get(j)[0] && mVehicleTypes.get(i).getServiceLevelId() 
									== vehicleTypesIds.get(j)[1]) {
								found = true;
								break;
							}
						}
						if (!found) {
							mVehicleTypes.remove(i);
							i--;
						}
					}
					
					// Ensure only one category is selected
					boolean foundSelected = false;
					// The first selected entry wins and later ones are cleared. With none
					// selected, the first default is chosen, else the first entry. For example,
					// [A, B selected, C selected and default] keeps only B.
					for (i = 0; i < mVehicleTypes.size(); i++) {
						if (mVehicleTypes.get(i).isSelected()) {
							if (foundSelected) {
								mVehicleTypes.get(i).setSelected(false);
							}
							foundSelected = true;
						}
					}
					if (!foundSelected) {
						for (i = 0; i < mVehicleTypes.size(); i++) {
							if (mVehicleTypes.get(i).isDefault()) {
								if (!foundSelected) {
									mVehicleTypes.get(i).setSelected(true);
								}
								foundSelected = true;
								break;
							}
						}
					}
					if (!foundSelected && mVehicleTypes.size() > 0) {
						mVehicleTypes.get(0).setSelected(true);
					}
					
					// An empty list after the merge reads as not covered.
					return mVehicleTypes.size() == 0 ? -1 : 0;
            	}
            	else {
            		// A non-200 status or empty body clears the list. 204 means not covered (-1);
            		// any other status is treated as a server error (-3).
            		mVehicleTypes.clear();
                	Logger.LOG("UbiC/B.Map", "No vehicles retrieved from server, status: " + response.getStatusCode() + ", content: " + response.getContent());            		
            		return response.getStatusCode() == 204 ? -1 : -3; 
                }
        	}
        	catch (JSONException e) {
            	Logger.LOG("UbiC/B.Map", "GetAvailableVehicleTypeTask/doInBackground: " + e.toString());
                new SystemReport(Map.this, e, "Booking.Map", SystemReport.SEVERE);
                mVehicleTypes.clear();
                return -3;
        	}
        	catch (IOException e) {
            	Logger.LOG("UbiC/B.Map", "GetAvailableVehicleTypeTask/doInBackground: " + e.toString());
				// The stack is logged, and the list is not cleared here, so on -2 the earlier
				// categories survive.
				StackTraceElement[] traces = e.getStackTrace();
				String stack = "";
				for (i = 0; i < traces.length; i++) {
					stack += traces[i].toString() + "\n";
				}
				Logger.LOG("DEBUG", "Stack: " + stack);
            	return -2;
        	}
        	catch (Exception e) {
            	Logger.LOG("UbiC/B.Map", "GetAvailableVehicleTypeTask/doInBackground: " + e.toString());            	
                new SystemReport(Map.this, e, "Booking.Map", SystemReport.WARNING);
                mVehicleTypes.clear();
                return -3;
            }
        }
 
        @Override
        protected void onCancelled() {
            if (connection != null) {
                connection.abort();
            }
            
            if (Map.this.mVehicleTypes != null && Map.this.mVehicleTypes.size() > 0) {
            	showAvailableVehicles();
        	}
            else {
            	showNoAvailableVehicles();
            }
        }
        
        /**
         * Maps the result onto the two flags updateSelectedPickupPlace checks. -2 and -3 clear
         * mMellaBexServerContacted, which makes confirming show the server error dialog. -1 keeps
         * it set but shows the not-covered banner, which clears mCovered.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // The copy replaces the activity's list on every result, including failures.
            mRetrievingVehicles = false;
            Map.this.mVehicleTypes = mVehicleTypes;

            if (result == -3) {
            	mMellaBexServerContacted = false;
        		showNoAvailableVehicles();
        		showAreaGeneralError();        		
        	}
        	else if (result == -2) {
        		mMellaBexServerContacted = false;
        		showNoAvailableVehicles();
        		showAreaInternetError();
        	}
            else if (result == -1) {
        		mMellaBexServerContacted = true;
    			showNoAvailableVehicles();
    			showAreaNotCovered();
    		}
        	else {
            	mMellaBexServerContacted = true;
            	showAvailableVehicles();
            	hideAreaNotCovered();
            }
        }
    }

    
    private class GetCurrentTimeAtPickupTask extends AsyncTask<Void, Integer, Date> {

        @Override
        protected Date doInBackground(Void... params) {
        	return null;
        }
        
        @Override
        protected void onPostExecute(Date result) {
        }
    }

}
