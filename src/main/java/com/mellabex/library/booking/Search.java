/*
 * Lets the user pick a place, for pick up or drop off, and hands it back to the calling activity
 * as its result. The place can come from category lists or from a typed search. Each category list
 * is built from the cache, the device database or MyLocation. Each list gets its own action-bar
 * tab, found by an integer tag equal to its category index, and the tab is removed when its list
 * comes out empty. Typing three or more characters shows cached matches at once, then after a
 * delay runs a places search and a Google address search. Their results are merged into an extra
 * search-results tab. Adding or removing favourites writes to the database and the network and
 * rebuilds every category list. A public-places broadcast triggers the same rebuild.
 */
package com.mellabex.library.booking;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.booking.search.GoogleAddressSearchAsyncTask;
import com.mellabex.library.booking.search.GoogleCoordinateSearchAsyncTask;
import com.mellabex.library.booking.search.GoogleSearchResponseInterface;
import com.mellabex.library.booking.search.SearchCategoryAdapter;
import com.mellabex.library.booking.search.SearchCategorySelectionInterface;
import com.mellabex.library.booking.search.MellabexPlacesSearchAsyncTask;
import com.mellabex.library.data.Cache;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.commands.AddPlaceToFavouritesNetworkCommand;
import com.mellabex.library.networkutils.commands.DownloadPublicLocationsForSearchNetworkCommand;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.DelayedExecutioner;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.iconviews.UbiSearchIconView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements search functionality.
 */
public class Search extends UbiActivity implements SearchView.OnQueryTextListener {

	/**
	 * These indices also serve as tab tags and as switch keys in showCategories, removeListAdapter
	 * and the tab listener. Tabs are found by tag rather than by position, because removing an
	 * empty category shifts the positions of the tabs after it.
	 */
	public static final int MY_LOCATION_CATEGORY_INDEX = 0;
	public static final int MY_PLACES_CATEGORY_INDEX = 1;
	public static final int AIRPORT_CATEGORY_INDEX = 2;
	public static final int TRAIN_CATEGORY_INDEX = 3;
	public static final int PLACES_CATEGORY_INDEX = 4;
	public static final int SEARCH_RESULT_INDEX = 5;
	/**
	 * Counts only the tabs built up front by setupActionBarTabs, tags 0 to 4. The search-results
	 * tab, tag 5, is added by addSearchResultsTab the first time a search fills it.
	 */
	public static final int TOTAL_TAB_NUM = 5;

	private static final int ACTION_BAR_TAB_ICON_FONT_SIZE = 28;

	private SearchView mSearchView = null;
	/**
	 * Stays true until a query of three or more characters starts a search. While true, back and
	 * the home button close the activity; otherwise they return to the category lists.
	 */
	private boolean mToMap = true ;
	/**
	 * Holds only the latest Google address task, so the next delayed search can cancel it before
	 * starting its own.
	 */
	private AsyncTask<Boolean,Integer,Integer> mGoogleSearchTask = null ;
	/**
	 * Taken from the intent, or else built from the device coordinates. It is passed to both
	 * search tasks and to the public-places download, and the distance comparator reads it.
	 */
	private PlaceData mReferenceLocation = null ;
	private PlaceData mHomePlace = null ;
	private ListView mListView ;
	private LinearLayout mErrorLL ;
	/**
	 * Created lazily on the first search and reused afterwards, so every query hands the same
	 * runnable to the same executioner.
	 */
	private DelayedExecutioner mDelayedSearchAddressHandler = null ;
	private LinearLayout mNoResultLL ;
	private final int DELAY_TO_SEARCH_ADDRESS_MS = 1000 ;

	private SearchCategoryAdapter mMyLocationListAdapter = null ;
	private SearchCategoryAdapter mMyPlacesListAdapter = null ;
	private SearchCategoryAdapter mAirportListAdapter = null ;
	private SearchCategoryAdapter mTrainStationListAdapter = null ;
	private SearchCategoryAdapter mPlacesListAdapter = null ;
	private SearchCategoryAdapter mSearchResultsListAdapter = null ;

	/**
	 * Read from the "isFrom" extra, default true. In the shown code it only picks the pick up or
	 * drop off label of analytics events.
	 */
	private boolean mIsForFromAddress = true ;
	/**
	 * While true, showCategories changes neither the list adapter nor the empty-state views. The
	 * shown code only ever sets it to false.
	 */
	private boolean mSearchDone ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Zero asks for no window animation resource for this activity.
		this.getWindow().setWindowAnimations(0);
		setContentView(R.layout.b_search) ;

		mReferenceLocation = (PlaceData)getIntent().getParcelableExtra("com.mellabex.library.model.PlaceData") ;
		//IF WE DONOT HAVE REFERENCE PLACE, USER CURRENT LOCATION
		if ( mReferenceLocation == null )
		{
			// Only latitude and longitude are copied from MyLocation here; no address fields are
			// set on this fallback place.
			mReferenceLocation = new PlaceData() ;
			mReferenceLocation.setLatitude( MyLocation.getLocationLat() );
			mReferenceLocation.setLongitude( MyLocation.getLocationLong() );
		}

		mIsForFromAddress = getIntent().getBooleanExtra("isFrom", true) ;
		// Must run after mReferenceLocation is settled, because the download request is built from
		// its coordinates.
		downloadPublicPlacesIfRequired() ;
		setUpUI() ;
		hideActionBarTitle() ;
		// Tabs must exist before initListAdapters, because each init removes the tab of a category
		// that comes out empty. Selecting tab 0 last lets showCategories attach the My Location
		// adapter that is already built.
		setupActionBarTabs();
		initListAdapters();
		selectActionBarTab(MY_LOCATION_CATEGORY_INDEX);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Search");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registerReceiver call in setUpUI.
		unregisterReceiver(mPublicPlacesUpdatedReceiver);
	}

	/**
	 * Sets up the UI.
	 */
	private void setUpUI()
	{
		//INIT NO RESULT AND ERROR VIEWS
		mNoResultLL = (LinearLayout)findViewById(R.id.noResultsLL) ;

		mErrorLL = (LinearLayout)findViewById(R.id.noSearchLL) ;

		mListView = (ListView)findViewById(R.id.searchList) ;
		mListView.setBackgroundColor(DynamicColors.getScreenBackgroundColor(getResources())) ;
		mListView.setSelector(DynamicDrawables.getListSelectorShape(getResources())) ;

		//REGISTERS FOR PUBLIC PLACES UPDATED BROADCAST.
		IntentFilter filter = new IntentFilter() ;
		// When this action arrives, the receiver rebuilds all category lists and, while categories
		// are shown, the tabs as well.
		filter.addAction("com.mellabex.library.broadcast.publicplacesupdated") ;
		registerReceiver(mPublicPlacesUpdatedReceiver, filter) ;
	}

	/**
	 * Updates the search UI and starts the search.
	 */
	private void startSearch()
	{
		//RESET UI
		initSearchResultsListAdapter(null);
		// The call above adds and selects the search tab holding only cache matches, because
		// onSubmitQuery cleared the old adapter. Selecting the tab ran before the adapter was
		// replaced, so this call is what puts the new adapter on the list.
		showCategories(SEARCH_RESULT_INDEX) ;

		//START SLEEP FOR 1s, SO THAT THE USER CAN COMPLETE THE QUERY
		if ( mDelayedSearchAddressHandler == null )
			mDelayedSearchAddressHandler = new DelayedExecutioner( mSearchRunnable , DELAY_TO_SEARCH_ADDRESS_MS) ;

		// The network search itself runs later, in mSearchRunnable, DELAY_TO_SEARCH_ADDRESS_MS
		// (1000 ms) after being handed to the executioner. Meanwhile the cached matches are
		// already on screen.
		mDelayedSearchAddressHandler.delayedExecute() ;
	}

	/**
	 * Wraps startSearchDelayed so that the DelayedExecutioner can run it.
	 */
	private Runnable mSearchRunnable = new Runnable() {

		@Override
		public void run() {
			startSearchDelayed() ;
		}
	} ;

	/**
	 * Starts a delayed search.
	 */
	private void startSearchDelayed()
	{
		//RESET UI
		if ( mErrorLL != null )
			mErrorLL.setVisibility(View.GONE);
		if ( mNoResultLL != null )
			mNoResultLL.setVisibility(View.GONE);

		// Checked again because the text may have changed during the delay. For example, "abc"
		// edited to "ab" before the delay ends starts no request.
		if ( mSearchView.getQuery().length() > 2 )
		{
			// Only the Google task is cancelled here; a places task from an earlier query keeps
			// running.
			if ( mGoogleSearchTask != null )
				mGoogleSearchTask.cancel(true) ;

			// Captured so the places callback can compare it with the text in the box when its
			// answer arrives.
			final String placesQuery = mSearchView.getQuery().toString() ;
			new MellabexPlacesSearchAsyncTask( placesQuery ,
					mReferenceLocation ,
					true,
					new GoogleSearchResponseInterface() {

				@Override
				public void onComplete( int status, ArrayList<PlaceData> searchResults) {

					//0 : SUCCESS
					if ( status == 0 && placesQuery.equals( mSearchView.getQuery().toString() ) &&
									searchResults != null && searchResults.size() > 0)
					{
						// Only a successful, non-empty answer for the query still in the box is
						// merged. An answer for "abc" that arrives after the user typed "abcd" is
						// ignored.
						initSearchResultsListAdapter(searchResults) ;
						showCategories(SEARCH_RESULT_INDEX);
					}
				}
			}
			).execute() ;

			// Two searches run side by side. The places task is neither stored nor cancelled, so
			// its results are dropped once the query has changed. Only the Google task is kept in
			// mGoogleSearchTask, so a newer query can cancel it. Both feed
			// initSearchResultsListAdapter(), which merges with what is already listed.
			mGoogleSearchTask = new GoogleAddressSearchAsyncTask(mSearchView.getQuery().toString(),
					mReferenceLocation,
					new GoogleSearchResponseInterface() {

				@Override
				public void onComplete( int status, ArrayList<PlaceData> searchResults) {

					//0 : SUCCESS
					if ( status == 0 )
					{
						if ( searchResults != null && searchResults.size() > 0)
						{
							// Drops any result that lacks a city, a postcode, or all of POI,
							// street number and street.
							ArrayList<PlaceData> cleanedSarchResults = cleanGoogleSearchResults(searchResults) ;
							if ( cleanedSarchResults != null && cleanedSarchResults.size() > 0 )
							{
								initSearchResultsListAdapter(cleanedSarchResults) ;
								showCategories(SEARCH_RESULT_INDEX);
								hideLoading() ;
							}
							else
							{
								// When every raw result was dropped, the first raw one is resolved
								// again by GoogleCoordinateSearchAsyncTask. Whatever that task
								// returns is merged, and loading is hidden.
								PlaceData firstPlace = searchResults.get(0) ;
								new GoogleCoordinateSearchAsyncTask(firstPlace , new GoogleSearchResponseInterface() {

									@Override
									public void onComplete(int status, ArrayList<PlaceData> searchResults) {
										initSearchResultsListAdapter(searchResults) ;
										showCategories(SEARCH_RESULT_INDEX);
										hideLoading() ;
									}
								} ).execute() ;
							}
						}
					}
					//-2 : NO RESULTS
					else if ( status == -2 )
					{
						// The no-results view appears only when nothing is listed yet, not even a
						// cache match or a places result; otherwise the current list stays.
						if ( mSearchResultsListAdapter != null && mSearchResultsListAdapter.getPlaces().size() == 0 )
							showAddressSearchNoResults();
						hideLoading() ;
					}
					else
					{
						// Any status other than 0 and -2 is handled as an error, shown under the
						// same empty-list condition.
						if ( mSearchResultsListAdapter != null && mSearchResultsListAdapter.getPlaces().size() == 0 )
							showAddressSearchError();
						hideLoading() ;
					}
				}
			}
			) ;
			// Executed with an empty parameter array.
			mGoogleSearchTask.execute(new Boolean[0]) ;
		}
	}

	/**
	 * Redirect to it's dedicated showCategories function
	 */
	private void showCategories()
	{
		// Resets both the list and the selected tab to My Location.
		showCategories(MY_LOCATION_CATEGORY_INDEX) ;
		selectActionBarTab(MY_LOCATION_CATEGORY_INDEX) ;
	}

	private void showCategories(int categoryIndex)
	{
		if ( mSearchDone == false )
		{
			if ( mListView == null )
				mListView = (ListView)findViewById(R.id.searchList) ;

			switch(categoryIndex)
			{
			case MY_LOCATION_CATEGORY_INDEX:
				if ( mMyLocationListAdapter != null )
					mListView.setAdapter(mMyLocationListAdapter);
				break ;
			case MY_PLACES_CATEGORY_INDEX:
				if ( mMyPlacesListAdapter != null )
					mListView.setAdapter(mMyPlacesListAdapter) ;
				break ;
			case AIRPORT_CATEGORY_INDEX:
				if ( mAirportListAdapter != null )
					mListView.setAdapter(mAirportListAdapter) ;
				break ;
			case TRAIN_CATEGORY_INDEX:
				if ( mTrainStationListAdapter != null )
					mListView.setAdapter(mTrainStationListAdapter) ;
				break ;
			case PLACES_CATEGORY_INDEX:
				if ( mPlacesListAdapter != null )
					mListView.setAdapter(mPlacesListAdapter) ;
				break ;
			case SEARCH_RESULT_INDEX:
				if ( mSearchResultsListAdapter != null )
					mListView.setAdapter(mSearchResultsListAdapter) ;
				break ;
			}

			// Every category switch hides both empty-state views, so a no-results or error message
			// never stays over a list.
			if ( mErrorLL != null )
				mErrorLL.setVisibility(View.GONE);
			if ( mNoResultLL != null )
				mNoResultLL.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a no result view.
	 */
	private void showAddressSearchNoResults()
	{
		if ( mListView == null )
			mListView = (ListView)findViewById(R.id.searchList) ;
		if ( mErrorLL != null )
			mErrorLL.setVisibility(View.GONE);
		if ( mNoResultLL != null )
			mNoResultLL.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows an error view.
	 */
	private void showAddressSearchError()
	{
		if ( mListView == null )
			mListView = (ListView)findViewById(R.id.searchList) ;
		if ( mErrorLL != null )
			mErrorLL.setVisibility(View.VISIBLE);
		if ( mNoResultLL != null )
			mNoResultLL.setVisibility(View.GONE);

		// The listener is set again each time the error view is shown. A tap swaps the error view
		// for the no-results view and restarts the whole delayed search with the current query.
		// Any exception from the restart is logged, not thrown.
		UbiStandardButton retry = (UbiStandardButton)findViewById(R.id.retrySearch) ;
		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try
				{
					mErrorLL.setVisibility(View.GONE);
					mNoResultLL.setVisibility(View.VISIBLE);
					startSearch();
				}catch( Exception ex )
				{
					Logger.LOG("UbiC/Search" , "showAddressSearchError: "+ex.toString() );
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_menu, menu);

		MenuItem searchViewItem = menu.findItem(R.id.action_search) ;
		searchViewItem.setVisible(true);
		// Get the SearchView and set the searchable configuration
		mSearchView = (SearchView)MenuItemCompat.getActionView(searchViewItem) ;

		if (mSearchView != null) {
			// Iconified by default, but setIconified(false) opens the field expanded straight
			// away.
			mSearchView.setIconifiedByDefault(true);
			mSearchView.setIconified(false);
			mSearchView.setQueryHint( getString(R.string.b_nb_add_bar_no_address_caption) ) ;
			SearchManager searchManager =
					(SearchManager) getSystemService(Context.SEARCH_SERVICE);

			// Uses the searchable configuration registered for this activity's component.
			mSearchView.setSearchableInfo(searchManager.
					getSearchableInfo(getComponentName()));

			mSearchView.setOnQueryTextListener(this);
			mSearchView.clearFocus();
		}

		//PUT THE PLACE TO BE SEARCHED AS SEARCH QUERY
		String placedToBeSearched = getIntent().getStringExtra("search_address_string") ;
		// Passing true sends the prefilled text through onQueryTextSubmit. So an address of three
		// or more characters from the caller starts a search as soon as the menu is built.
		if ( placedToBeSearched != null && !placedToBeSearched.equalsIgnoreCase("") )
		{
			mSearchView.setQuery(placedToBeSearched, true) ;
		}

		return true;
	}

	/**
	 * Shows the loading image.
	 */
	private void showLoading()
	{
		((ProgressBar)findViewById(R.id.loadingBar)).setVisibility(View.VISIBLE);
		// A darker overlay is shown behind the progress bar, and its touch and click listeners are
		// cleared.
		LinearLayout darkerLL = (LinearLayout)findViewById(R.id.darkerBackLL) ;
		darkerLL.setVisibility(View.VISIBLE);
		darkerLL.setOnTouchListener(null);
		darkerLL.setOnClickListener(null);
	}

	/**
	 * Hides the loading image.
	 */
	private void hideLoading()
	{
		((ProgressBar)findViewById(R.id.loadingBar)).setVisibility(View.GONE);
		LinearLayout darkerLL = (LinearLayout)findViewById(R.id.darkerBackLL) ;
		darkerLL.setVisibility(View.GONE);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Every edit takes the same path as a submit, so typing alone starts searches. Returning
		// false leaves SearchView to apply its default handling of the change.
		onSubmitQuery(query);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true marks the submit as handled, so SearchView does not launch its own search
		// intent.
		onSubmitQuery(query);
		return true;
	}

	/**
	 * Handles starting the search or updating the categories.
	 */
	private void onSubmitQuery( String query ) {

		//DISCARD PREVIOUS SEARCH RESULTS
		mSearchResultsListAdapter = null ;
		// Nulling the adapter first means the next merge starts from cache matches only, dropping
		// the previous query's results. Three characters is the threshold: "ab" returns to My
		// Location and removes the search tab, while "abc" shows loading and starts a search.
		if ( query != null && query.length() > 2 )
		{
			mToMap = false ;
			showLoading() ;
			startSearch() ;
		}
		else
		{
			hideLoading() ;
			mSearchDone = false ;
			showCategories() ;
			// removeTab also nulls the search adapter, and does nothing when the search tab is not
			// present.
			removeTab(Search.SEARCH_RESULT_INDEX) ;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Same handling as the home button in onOptionsItemSelected.
		if ( mToMap )
			finish() ;
		else
		{
			mSearchDone = false ;
			showCategories() ;
			mSearchView.setQuery("", false);
			mToMap = true ;
		}
	}

	private void getHomeAddressIfAvailable()
	{
		// Customer.parseHomeAddress is called only when a non-empty home address JSON exists.
		// Otherwise mHomePlace keeps its previous value.
		String homeAddressJson = CommonUtils.getHomeAddressJSON();
		if ( homeAddressJson != null && !homeAddressJson.equals(""))
			mHomePlace = Customer.parseHomeAddress() ;
	}

	/**
	 * Passes back the selected address to the caller activity
	 * @param thisPlace : the place on which the user tapped to return back
	 */
	private void returnBackSelectedPlace( PlaceData thisPlace )
	{
		if ( thisPlace == null )
			return ;

		Intent retIntent = new Intent() ;
		retIntent.putExtra("com.mellabex.library.model.PlaceData" , thisPlace);

		// Google results, cache matches and My Location carry the search flag, so they return
		// to_summary false. Other picks return true, including places whose flag addToFavourites
		// cleared.
		if ( thisPlace.isGoogleSearchResult() == false )
			retIntent.putExtra("to_summary" , true) ;
		else
			retIntent.putExtra("to_summary" , false) ;

		setResult(RESULT_OK, retIntent);
		// finish() only requests closing, so the analytics event below is still sent.
		finish();

		String whichPlace = "Pick up Location" ;
		if ( mIsForFromAddress == false )
			whichPlace = "Drop off Location" ;
		UbiAnalytics.getInstance().trackEvent("New Booking", whichPlace, thisPlace.getFullAddress(), "");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = true;

		//TRANSLATES USER TAP ON ACTION BAR BACK BUTTON AS BACKPRESS BY USER
		if ( item.getItemId() == android.R.id.home )
		{
			if ( mToMap )
				finish() ;
			else
			{
				mSearchDone = false ;
				showCategories() ;
				mSearchView.setQuery("", false);
				mToMap = true ;
			}
		}
		else
		{
			retVal = super.onOptionsItemSelected( item ) ;
		}

		return retVal ;
	}

	ActionBar.TabListener mTabListener  = new ActionBar.TabListener() {

		@Override
		public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab,
				FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(android.support.v7.app.ActionBar.Tab tab,
				FragmentTransaction ft) {

			String whichPlace = "Pick up Location Category" ;
			if ( mIsForFromAddress == false )
				whichPlace = "Drop off Location Category" ;

			String whichCategory = "" ;
			// The tag is the category index given to the tab when it was built. Casting it back
			// selects both the list to show and the category name reported to analytics.
			switch( (Integer)tab.getTag() )
			{
			case MY_LOCATION_CATEGORY_INDEX:
				whichCategory = "My Location" ;
				showCategories( MY_LOCATION_CATEGORY_INDEX ) ;
				break ;
			case MY_PLACES_CATEGORY_INDEX:
				whichCategory = "My Places" ;
				showCategories( MY_PLACES_CATEGORY_INDEX ) ;
				break ;
			case AIRPORT_CATEGORY_INDEX:
				whichCategory = "Airports" ;
				showCategories( AIRPORT_CATEGORY_INDEX ) ;
				break ;
			case TRAIN_CATEGORY_INDEX:
				whichCategory = "Train Stations" ;
				showCategories( TRAIN_CATEGORY_INDEX ) ;
				break ;
			case PLACES_CATEGORY_INDEX:
				whichCategory = "Other Places" ;
				showCategories( PLACES_CATEGORY_INDEX ) ;
				break ;
			case SEARCH_RESULT_INDEX:
				whichCategory = "Search Results" ;
				showCategories( SEARCH_RESULT_INDEX ) ;
				break ;
			}

			// Sent for every selection, including those made from code through selectActionBarTab.
			UbiAnalytics.getInstance().trackEvent("New Booking", whichPlace,
																													 whichCategory, "");
		}

		@Override
		public void onTabReselected(android.support.v7.app.ActionBar.Tab tab,
				FragmentTransaction ft) {
		}
	};

	private void setupActionBarTabs()
	{
		final ActionBar actionBar = getSupportActionBar();
		// Tab navigation mode has to be set before tabs are added.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Builds tabs 0 to 4 in order, so position equals tag until a tab is removed. The switch
		// only picks each tab's icon.
		for (int i = 0; i < TOTAL_TAB_NUM; i++) {

			UbiSearchIconView iconView = new UbiSearchIconView(this, null);
			iconView.setTextSize(ACTION_BAR_TAB_ICON_FONT_SIZE);
			ViewGroup.LayoutParams params =
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
			iconView.setLayoutParams(params);
			iconView.setGravity(Gravity.CENTER);

			switch (i) {
			case 0:
				iconView.setText(IconFontUtils.getMyLocation());
				break;
			case 1:
				iconView.setText(IconFontUtils.getMyPlaces());
				break;
			case 2:
				iconView.setText(IconFontUtils.getPlane());
				break;
			case 3:
				iconView.setText(IconFontUtils.getSearchTrainStation());
				break;
			case 4:
				iconView.setText(IconFontUtils.getPlaces());
				break;
			}

			actionBar.addTab(
							actionBar.newTab()
											.setTag(i)
											.setCustomView(iconView)
											.setTabListener(mTabListener));
		}
	}

	/**
	 * Initializes the lists adapters.
	 */
	private void initListAdapters()
	{
		// Each category that comes out empty loses its tab and its adapter here. For example, no
		// airports in the cache removes tab 2 and leaves mAirportListAdapter null. The
		// search-results adapter is not rebuilt by this call.
		initMyLocationListAdapter() ;
		initMyPlacesListAdapter() ;
		initAirportsListAdapter() ;
		initTrainStationListAdapter();
		initOtherPlacesListAdapter() ;
	}

	/**
	 * Initialises the search results list adapter.
	 * @param searchResults the search results.
	 */
	private synchronized void initSearchResultsListAdapter(ArrayList<PlaceData> searchResults)
	{
		// The tab is selected before the new adapter is built, so callers follow with
		// showCategories(SEARCH_RESULT_INDEX) to attach it.
		if ( isTabVisible(SEARCH_RESULT_INDEX) == false )
			addSearchResultsTab() ;
		selectActionBarTab(SEARCH_RESULT_INDEX);

		ArrayList<PlaceData> places = new ArrayList<PlaceData>() ;
		// Cache matches come first, then earlier results not already present by PlaceData.equals,
		// then the new batch. For example, cache [A], existing [A, B] and new [C] give [A, B, C].
		ArrayList<PlaceData> cached = searchQueryInCache() ;
		places.addAll(cached) ;

		if ( mSearchResultsListAdapter != null )
		{
			ArrayList<PlaceData> existing = mSearchResultsListAdapter.getPlaces() ;
			if ( existing != null && existing.size() > 0 )
			{
				for ( PlaceData existingPlace : existing )
				{
					if ( places.contains(existingPlace) == false )
						places.add(existingPlace) ;
				}
			}
		}

		if ( searchResults != null )
			places.addAll( searchResults ) ;

		// Hides the empty-state views only when something will be listed; an empty merge leaves
		// them as they were.
		if ( places.size() > 0 )
		{
			if ( mErrorLL != null )
				mErrorLL.setVisibility(View.GONE);
			if ( mNoResultLL != null )
				mNoResultLL.setVisibility(View.GONE);
		}
		// The adapter is only stored here; showCategories attaches it to the list view.
		mSearchResultsListAdapter = new SearchCategoryAdapter(this,
				SEARCH_RESULT_INDEX,
				places ,
				new SearchCategorySelectionInterface() {

			@Override
			public void onSelection(int who, PlaceData selectedPlace) {

				//2 : ADDRESS TAP, 0 : ADD TO FAVOURITES, 1 : REMOVE FROM FAVOURITES
				if ( who == 2 )
				{
					returnBackSelectedPlace(selectedPlace);
				}
				else if ( who == 0 )
				{
					addToFavourites(selectedPlace);
				}
				else if ( who == 1 )
				{
					removeFromFavourites(selectedPlace);
				}
			}
		}
		);
	}

	/**
	 * Initialises the other places list adapter.
	 */
	private void initOtherPlacesListAdapter()
	{
		ArrayList<PlaceData> places = new ArrayList<PlaceData>() ;
		// getOtherPlaces never returns null, though the copy into places tolerates it.
		ArrayList<PlaceData> otherPlaces = getOtherPlaces() ;

		if ( otherPlaces != null )
			places.addAll( otherPlaces ) ;

		mPlacesListAdapter = new SearchCategoryAdapter(this,
				PLACES_CATEGORY_INDEX,
				places ,
				new SearchCategorySelectionInterface() {

			@Override
			public void onSelection(int who, PlaceData selectedPlace) {

				//2 : ADDRESS TAP, 0 : ADD TO FAVOURITES, 1 : REMOVE FROM FAVOURITES
				if ( who == 2 )
				{
					returnBackSelectedPlace(selectedPlace);
				}
				else if ( who == 0 )
				{
					addToFavourites(selectedPlace);
				}
				else if ( who == 1 )
				{
					removeFromFavourites(selectedPlace);
				}
			}
		}
				);

		//IF NO ENTRIES HERE, THEN WE HAVE TO REMOVE THE TAB
		if ( places.size() == 0 )
			removeTab( PLACES_CATEGORY_INDEX ) ;
	}

	/**
	 * Initialises the train stations list adapter.
	 */
	private void initTrainStationListAdapter()
	{
		ArrayList<PlaceData> places = new ArrayList<PlaceData>() ;
		ArrayList<PlaceData> trainStations = getTrainStations() ;

		if ( trainStations != null )
			places.addAll( trainStations ) ;

		mTrainStationListAdapter = new SearchCategoryAdapter(this,
				TRAIN_CATEGORY_INDEX,
				places,
				new SearchCategorySelectionInterface() {

			@Override
			public void onSelection(int who, PlaceData selectedPlace) {

				//2 : ADDRESS TAP, 0 : ADD TO FAVOURITES, 1 : REMOVE FROM FAVOURITES
				if ( who == 2 )
				{
					returnBackSelectedPlace(selectedPlace);
				}
				else if ( who == 0 )
				{
					addToFavourites(selectedPlace);
				}
				else if ( who == 1 )
				{
					removeFromFavourites(selectedPlace);
				}
			}
		}
				);	
		//IF NO ENTRIES HERE, THEN WE HAVE TO REMOVE THE TAB
		if ( places.size() == 0 )
			removeTab( TRAIN_CATEGORY_INDEX ) ;
	}

	/**
	 * Initialises the airports list adapter.
	 */
	private void initAirportsListAdapter()
	{
		ArrayList<PlaceData> places = new ArrayList<PlaceData>() ;
		ArrayList<PlaceData> airports = getAirports() ;
		if ( airports != null )
			places.addAll(airports) ;
		mAirportListAdapter = new SearchCategoryAdapter(this,
				AIRPORT_CATEGORY_INDEX , places ,
				new SearchCategorySelectionInterface() {

			@Override
			public void onSelection(int who, PlaceData selectedPlace) {

				//2 : ADDRESS TAP, 0 : ADD TO FAVOURITES, 1 : REMOVE FROM FAVOURITES
				if ( who == 2 )
				{
					returnBackSelectedPlace(selectedPlace);
				}
				else if ( who == 0 )
				{
					addToFavourites(selectedPlace);
				}
				else if ( who == 1 )
				{
					removeFromFavourites(selectedPlace);
				}
			}
		}
				) ;

		//IF NO ENTRIES HERE, THEN WE HAVE TO REMOVE THE TAB
		if ( places.size() == 0 )
			removeTab( AIRPORT_CATEGORY_INDEX ) ;
	}

	/**
	 * Initialises the my places list adapter: home, device favourites and recent places.
	 */
	private void initMyPlacesListAdapter()
	{
		ArrayList<PlaceData> places = new ArrayList<PlaceData>() ;
		//HOME IS THE FIRST ITEM INSIDE MY PLACES
		getHomeAddressIfAvailable() ;

		//IF CUSTOMER HAS LOGGED IN, THEN DISPLAY HOME ITEM EITHER WITH OR WITHOUT ADDRESS SET, OTHERWISE DONOT DISPLAY
		if ( Customer.isLoggedIn() )
		{
			if ( mHomePlace != null )
			{
				mHomePlace.setName(getString( R.string.b_s_home) ) ;
				places.add(mHomePlace) ;
			}
			else
			{
				PlaceData home = new PlaceData() ;
				// The id -3 marks this placeholder, and the selection callback below tests for it.
				home.setId( -3 ) ;
				home.setPOI( getString( R.string.b_s_home)) ;
				home.setName( getString( R.string.b_s_home)) ;
				places.add(home) ;
			}
		}

		//ADD THE USERS FAVORITES
		ArrayList<PlaceData> deviceFavourites = getDeviceFavourites() ;
		if ( deviceFavourites != null )
			places.addAll( deviceFavourites ) ;

		//ADD USER RECENT PLACES
		ArrayList<PlaceData> recentPlaces = getUserRecentPlaces() ;
		if ( recentPlaces != null )
			places.addAll(recentPlaces) ;

		mMyPlacesListAdapter = new SearchCategoryAdapter(this,
				MY_PLACES_CATEGORY_INDEX ,
				places ,
				new SearchCategorySelectionInterface() {

			@Override
			public void onSelection( int who, PlaceData selectedPlace )
			{
				//2 : ADDRESS TAP, 0 : ADD TO FAVOURITES, 1 : REMOVE FROM FAVOURITES
				if ( who == 2 )
				{
					// Home is returned only if isValid passes and both coordinates are non-zero;
					// otherwise a toast reports that no home address is saved.
					if ( selectedPlace.getId() == -3 ) //home
					{
						//home has to be valid
						if ( selectedPlace.isValid(Search.this) == true &&
										selectedPlace.getLatitude().doubleValue() != 0 &&
										selectedPlace.getLongitude().doubleValue() != 0 )
						{
							returnBackSelectedPlace( selectedPlace );
						}
						else
							Toast.makeText(Search.this, getString(R.string.error_home_address_not_saved),
																							Toast.LENGTH_SHORT ).show() ;
					}
					else
						returnBackSelectedPlace( selectedPlace );
				}
				else if ( who == 0 )
				{
					addToFavourites(selectedPlace) ;
				}
				else if ( who == 1 )
				{
					removeFromFavourites(selectedPlace) ;
				}
			}
		}
				);

		//IF NO ENTRIES HERE, THEN WE HAVE TO REMOVE THE TAB
		if ( places.size() == 0 )
			removeTab( MY_PLACES_CATEGORY_INDEX ) ;
	}

	/**
	 * Initialises the user location list adapter.
	 */
	private void initMyLocationListAdapter()
	{
		ArrayList<PlaceData> places = new ArrayList<PlaceData>() ;
		final PlaceData place = new PlaceData() ;
		place.setCity( MyLocation.getLocationCity());
		place.setCountry( MyLocation.getLocationCountry());
		place.setCountryFullName( MyLocation.getLocationCountryFullName() );
		place.setStreet(MyLocation.getLocationStreet());
		place.setPostcode( MyLocation.getLocationPostcode());
		place.setLatitude( MyLocation.getLocationLat() );
		place.setLongitude( MyLocation.getLocationLong());
		// The search flag makes returnBackSelectedPlace send to_summary false for My Location.
		place.setGoogleSearchResult(true);
		place.setName(getString(R.string.my_location)) ;
		place.setStreetNumber(MyLocation.getLocationStreetNumber());
		places.add(place) ;

		mMyLocationListAdapter = new SearchCategoryAdapter(this,
				MY_LOCATION_CATEGORY_INDEX ,
				places ,
				new SearchCategorySelectionInterface() {

			@Override
			public void onSelection(int who, PlaceData selectedPlace) {

				//MY LOCATION IS RETURNED WITHOUT A NAME
				selectedPlace.setPOI("");
				selectedPlace.setName("");
				returnBackSelectedPlace( place );
			}
		}
				);
	}

	/**
	 * @return list of user favorites from cache
	 */
	private ArrayList<PlaceData> getUserFavouties()
	{
		List<PlaceCategoryData> userLocationsCached = Cache.getUserLocationPlaces() ;

		if ( userLocationsCached != null && userLocationsCached.size() > 0 )
		{
			for ( PlaceCategoryData data : userLocationsCached )
			{
				//-2 : FAVOURITES CATEGORY
				if ( data.getId() == -2 )
				{
					// Copies the category's list, flags every entry as favourite and sorts by
					// distance. Returns null when no category has id -2.
					ArrayList<PlaceData> favs = new ArrayList<PlaceData>( data.getPlaces() ) ;
					for( PlaceData favData : favs )
						favData.setIsFavourite(true) ;

					Collections.sort(favs, new CompareNameAndDistanceImplementationPlace() );
					return favs ;
				}
			}
		}

		return null ;
	}

	/**
	 * @return list of user recents from cache
	 */
	private ArrayList<PlaceData> getUserRecentPlaces()
	{
		List<PlaceCategoryData> userLocationsCached = Cache.getUserLocationPlaces() ;

		if ( userLocationsCached != null && userLocationsCached.size() > 0 )
		{
			for ( PlaceCategoryData data : userLocationsCached )
			{
				//-1 : RECENTS CATEGORY
				if ( data.getId() == -1 )
				{
					// Copied before sorting; returns null when no category has id -1.
					ArrayList<PlaceData> places = new ArrayList<PlaceData>( data.getPlaces() ) ;
					Collections.sort(places, new CompareNameAndDistanceImplementationPlace() );
					return places ;
				}
			}
		}

		return null ;
	}

	/**
	 * SUPPORT FUNCTION TO GET AIRPORTS FROM CACHE
	 */
	private ArrayList<PlaceData> getAirports()
	{
		List<PlaceCategoryData> publicPlacesCached = Cache.getPublicPlaces() ;

		if ( publicPlacesCached != null && publicPlacesCached.size() > 0 )
		{
			for( PlaceCategoryData data : publicPlacesCached )
			{
				//AIRPORTS CATEGORY ID
				if ( data.getId() == 672986283 )
				{
					ArrayList<PlaceData> places = new ArrayList<PlaceData>( data.getPlaces() ) ;
					ArrayList<PlaceData> places_1 = markFavourites(places) ;
					Collections.sort(places_1 , new CompareNameAndDistanceImplementationPlace() ) ;
					return places_1;
				}
			}
		}

		return null ;
	}

	/**
	 * SUPPORT FUNCTION TO GET TRAIN STATIONS FROM CACHE
	 */
	private ArrayList<PlaceData> getTrainStations()
	{
		List<PlaceCategoryData> publicPlacesCached = Cache.getPublicPlaces() ;

		if ( publicPlacesCached != null && publicPlacesCached.size() > 0 )
		{
			for (PlaceCategoryData data : publicPlacesCached )
			{
				//TRAIN STATIONS CATEGORY ID
				if ( data.getId() == -258814244 )
				{
					ArrayList<PlaceData> places = new ArrayList<PlaceData>( data.getPlaces() ) ;
					ArrayList<PlaceData> places_1 = markFavourites(places) ;
					Collections.sort(places_1, new CompareNameAndDistanceImplementationPlace() ) ;
					return places_1 ;
				}
			}
		}

		return null ;
	}

	/**
	 * SUPPORT FUNCTION TO GET ALL PLACES FROM CACHE EXCEPT AIRPORTS AND TRAIN STATIONS
	 */
	private ArrayList<PlaceData> getOtherPlaces()
	{
		ArrayList<PlaceData> places = new ArrayList<PlaceData>() ;
		List<PlaceCategoryData> publicPlacesCached = Cache.getPublicPlaces() ;

		if ( publicPlacesCached != null && publicPlacesCached.size() > 0 )
		{
			// Every category other than the two read by getAirports and getTrainStations is
			// flattened into one list. The result is never null, at worst empty.
			for (PlaceCategoryData data : publicPlacesCached )
			{
				//SKIP TRAIN STATIONS AND AIRPORTS CATEGORIES
				if ( data.getId() != -258814244 &&
								data.getId() != 672986283 )
					places.addAll(data.getPlaces()) ;
			}
		}

		places = markFavourites(places) ;
		Collections.sort(places, new CompareNameAndDistanceImplementationPlace() );

		return places ;
	}

	/**
	 * marks user favorites in a given list
	 * @param places list of places wraped in container PlaceData object
	 * @return the same list updated with favorites
	 */
	private ArrayList<PlaceData> markFavourites( ArrayList<PlaceData> places )
	{
		List<PlaceData> favPlaces = getDeviceFavourites() ;
		if ( favPlaces != null )
		{
			for ( PlaceData place : places )
			{
				place.setIsFavourite(false);
				for ( PlaceData fav : favPlaces )
				{
					if ( fav.getFullAddressLine1().equalsIgnoreCase( place.getFullAddressLine1() ) )
						place.setIsFavourite(true);
				}
			}

			return places ;
		}
		else
			return places ;
	}

	/**
	 * Search the address keyed in by the user amongst all the public places and
	 * user specific places.
	 * @return an arraylist of PlaceData
	 */
	private ArrayList<PlaceData> searchQueryInCache()
	{
		ArrayList<PlaceData> places = new ArrayList<PlaceData> () ;
		// Both query and addresses are lower-cased with the app locale, so matching is a
		// case-insensitive substring test.
		String queryForSearch = mSearchView.getQuery().toString().toLowerCase(LocaleUtils.getAppLocale()) ;

		List<PlaceCategoryData> userLocationsCached = Cache.getUserLocationPlaces() ;
		if ( userLocationsCached != null && userLocationsCached.size() > 0 )
		{
			for ( PlaceCategoryData data : userLocationsCached )
			{
				List<PlaceData> userPlaces = data.getPlaces() ;
				for ( PlaceData place : userPlaces )
				{
					String address = place.getFullAddress().toLowerCase(LocaleUtils.getAppLocale())  ;

					// For example, query "Main" matches "12 main street". Matches get the search
					// flag, so picking one returns to_summary false. Repeats are skipped by
					// PlaceData.equals.
					if ( address.contains(queryForSearch) )
					{
						place.setGoogleSearchResult(true) ;
						if ( !places.contains( place) )
							places.add(place) ;
					}
				}
			}
		}

		List<PlaceCategoryData> publicPlacesCached = Cache.getPublicPlaces() ;
		if ( publicPlacesCached != null && publicPlacesCached.size() > 0 )
		{
			for ( PlaceCategoryData data : publicPlacesCached )
			{
				List<PlaceData> publicPoiPlaces = data.getPlaces() ;
				for ( PlaceData place : publicPoiPlaces )
				{
					String address = place.getFullAddress().toLowerCase(LocaleUtils.getAppLocale()) ;

					if ( address.contains( queryForSearch ) )
					{
						place.setGoogleSearchResult(true) ;
						if ( !places.contains( place) )
							places.add(place) ;
					}
				}
			}

			// Both branches return the same list; user matches alone when there are no public
			// places.
			return places ;
		}

		return places ;
	}

	/**
	 * Selects the actionbar tab.
	 * @param categoryIndex index of the tab to be selected
	 */
	private void selectActionBarTab(int categoryIndex)
	{
		ActionBar actionBar = getSupportActionBar() ;
		int tabCount = actionBar.getTabCount() ;

		for ( int i=0; i<tabCount; i++ )
		{
			ActionBar.Tab tab = actionBar.getTabAt(i) ;
			// Looks the tab up by tag. When no tab has that tag, nothing is selected or shown.
			if ( ((Integer)tab.getTag()).intValue() == categoryIndex )
			{
				actionBar.selectTab( tab ) ;
				// Shows the category directly as well as through the tab listener.
				showCategories(categoryIndex) ;
				break ;
			}
		}
	}

	/**
	 * Cleans the search result from google.
	 * @param results the list to clean
	 * @return the cleaned list
	 */
	private ArrayList<PlaceData> cleanGoogleSearchResults( ArrayList<PlaceData> results )
	{
		ArrayList<PlaceData> cleanedResults = new ArrayList<PlaceData>() ;

		boolean condition1 = false ;
		boolean condition2 = false ;
		boolean condition3 = false ;

		for ( PlaceData place : results )
		{
			condition1 = condition2 = condition3 = false ;

			// All three tests must hold. For example, street "High St" with city "Leeds" but an
			// empty postcode fails the third test and is dropped.
			if ( (place.getPOI() != null && !place.getPOI().equalsIgnoreCase("")) ||
							(place.getStreetNumber() != null &&
											!place.getStreetNumber().equalsIgnoreCase("")) ||
							( place.getStreet() != null && !place.getStreet().equalsIgnoreCase("")) )
				condition1 = true ;

			if ( place.getCity() != null && !place.getCity().equalsIgnoreCase("") )
				condition2 = true ;

			if ( place.getPostcode() != null && !place.getPostcode().equalsIgnoreCase("") )
				condition3 = true ;

			if ( condition1 && condition2 && condition3 )
				cleanedResults.add(place) ;
		}

		return cleanedResults ;
	}

	/**
	 * Returns list of device favorites
	 * @return list of PlaceData favorites
	 */
	private ArrayList<PlaceData> getDeviceFavourites()
	{
		ArrayList<PlaceData> favourites = new ArrayList<PlaceData>();

		try {
			// Entries marked recent are skipped, and the rest are flagged favourite. On any
			// exception the error is logged and the entries collected so far are returned, so the
			// result is never null.
			List<PlaceData> favouritesrecents =
							DBHelper.getInstance(this).getFavLocationList(true);
			//KEEP ONLY FAVOURITES, NOT QUERY RECENTS
			for (int k = 0; k < favouritesrecents.size(); k++) {
				if (!favouritesrecents.get(k).isRecent()) {
					favouritesrecents.get(k).setIsFavourite(true);
					favourites.add(favouritesrecents.get(k));
				}
			}
		} catch (Exception e) {
			Logger.LOG_E("UbiC/Search", e);
			e.printStackTrace();
		}
		return favourites;
	}

	/**
	 * Removes a place from favorites.
	 * @param data place to be removed
	 */
	private void removeFromFavourites(PlaceData data)
	{
		List<PlaceData> favPlaces = getDeviceFavourites();

		for ( int i=0; i<favPlaces.size(); i++ )
		{
			if ( favPlaces.get(i).getFullAddressLine1()
							.equalsIgnoreCase( data.getFullAddressLine1() ) )
			{
				DBHelper.getInstance(this).removeFavoriteLocation(favPlaces.get(i).getId()) ;
				break ;
			}
		}

		new AddPlaceToFavouritesNetworkCommand().execute(this, null, data, false) ;
		initListAdapters();
	}

	/**
	 * Adds a place to favorites.
	 * @param data place to add in favorites
	 */
	private void addToFavourites(PlaceData data)
	{
		// Clearing the search flag means a later pick of this place returns to_summary true.
		data.setGoogleSearchResult( false );

		DBHelper.getInstance(this).addToFavoriteLocation(this, data, false) ;
		new AddPlaceToFavouritesNetworkCommand().execute(this, null, data, true) ;
		// My Places may have been removed while empty, so it is added back after My Location.
		if ( isTabVisible(MY_PLACES_CATEGORY_INDEX) == false )
		{
			ActionBar actionBar = getSupportActionBar();
			// The last argument, false, keeps the currently selected tab selected.
			actionBar.addTab(
							actionBar.newTab()
											.setTag(MY_PLACES_CATEGORY_INDEX)
											.setCustomView(newTabIconView(IconFontUtils.getMyPlaces()))
											.setTabListener(mTabListener), 1, false);
		}
		initListAdapters(); //update all lists with favs
	}

	/**
	 * Checks whether the tab of the given category is in the action bar.
	 */
	private boolean isTabVisible(int categoryIndex )
	{
		// Any exception during the lookup is swallowed and reported as not visible.
		try
		{
			ActionBar actionBar = getSupportActionBar() ;
			int tabCount = actionBar.getTabCount() ;
			for ( int i=0; i<tabCount; i++ )
			{
				ActionBar.Tab tab = actionBar.getTabAt(i) ;
				if ( ((Integer)tab.getTag()).intValue() == categoryIndex )
				{
					return true ;
				}
			}
		}catch(Exception e){}


		return false ;
	}

	/**
	 * Removes the tab from the action bar and clears its list adapter.
	 */
	private void removeTab( int tabIndex )
	{
		ActionBar actionBar = getSupportActionBar() ;
		int tabCount = actionBar.getTabCount() ;
		// Removes only the first tab with that tag. When no tab matches, the adapter is left
		// untouched.
		for ( int i=0; i<tabCount; i++ )
		{
			ActionBar.Tab tab = actionBar.getTabAt(i) ;
			if ( ((Integer)tab.getTag()).intValue() == tabIndex )
			{
				actionBar.removeTab(tab) ;
				removeListAdapter( tabIndex );
				break ;
			}
		}
	}

	private void removeListAdapter( int index )
	{
		// A null adapter makes showCategories leave the list view on whatever adapter it already
		// had.
		switch(index)
		{
		case MY_LOCATION_CATEGORY_INDEX:
			mMyLocationListAdapter = null ;
			break ;
		case MY_PLACES_CATEGORY_INDEX:
			mMyPlacesListAdapter = null ;
			break ;
		case AIRPORT_CATEGORY_INDEX:
			mAirportListAdapter = null ;
			break ;
		case TRAIN_CATEGORY_INDEX:
			mTrainStationListAdapter = null ;
			break ;
		case PLACES_CATEGORY_INDEX:
			mPlacesListAdapter = null;
			break ;
		case SEARCH_RESULT_INDEX:
			mSearchResultsListAdapter = null ;
			break ;
		}
	}

	private void addSearchResultsTab()
	{
		// Appended after the existing tabs, with tag 5 and the magnifier icon.
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.addTab(
						actionBar.newTab()
										.setTag(SEARCH_RESULT_INDEX)
										.setCustomView(newTabIconView(IconFontUtils.getMagnifierGlass()))
										.setTabListener(mTabListener));
	}

	/** The icon view of a category tab that is added on its own. */
	private UbiSearchIconView newTabIconView(String icon)
	{
		// Same styling as the tabs built in setupActionBarTabs.
		UbiSearchIconView iconView = new UbiSearchIconView(this, null);
		iconView.setTextSize(ACTION_BAR_TAB_ICON_FONT_SIZE);
		ViewGroup.LayoutParams params =
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
		iconView.setLayoutParams(params);
		iconView.setGravity(Gravity.CENTER);
		iconView.setText(icon);
		return iconView;
	}

	//BROADCASTS ------------------------------------------------------------------------------------
	private BroadcastReceiver mPublicPlacesUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The tabs of the categories that were empty are gone, so while the categories show
			// they are built again for the new data.
			if ( mToMap )
			{
				// While a search is shown (mToMap false), the tabs are kept as they are, so the
				// search tab survives and earlier removals stay in effect.
				getSupportActionBar().removeAllTabs() ;
				setupActionBarTabs() ;
			}
			//RE-INIT ALL THE LIST ADAPTERS TO UPDATE DATA
			initListAdapters() ;
		}
	};

	/**
	 * If public places were not downloaded or cached then download them.
	 */
	private void downloadPublicPlacesIfRequired()
	{
		List<PlaceCategoryData> publicPlacesCached = Cache.getPublicPlaces() ;
		// The download starts only when the public-places cache is null or empty.
		if ( publicPlacesCached == null || publicPlacesCached.size() == 0 )
		{
			new DownloadPublicLocationsForSearchNetworkCommand().execute(this, null,
							new LatLng(mReferenceLocation.getLatitude(), mReferenceLocation.getLongitude())) ;
		}
	}

	private final class CompareNameAndDistanceImplementationPlace implements Comparator<PlaceData>
	{
		@Override
		public int compare( PlaceData o1, PlaceData o2) {

			// Subtracting the same reference distance on both sides keeps the plain getDistance()
			// order, ascending. For example, 2.5 sorts before 7.0.
			return Double.compare( (o1.getDistance()-mReferenceLocation.getDistance()) ,
							(o2.getDistance()-mReferenceLocation.getDistance()) ) ;
		}
	}
}
