/*
 * Shows the logged-in customer's bookings, loaded in the background either fresh from the server
 * or from the locally saved copy, and opens a booking's details when its row is tapped. onResume
 * picks the source, and the two AsyncTasks fill mJourneyList off the main thread and then swap in
 * a new adapter. The mIsGettingBookings flag makes a task that starts while another is running
 * skip its work. After a load, a customer with an unverified phone number and a booking in status
 * 0 gets a validation check at most once per 24 hours.
 */
package com.mellabex.library.booking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.data.Cache;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.ActivitySwitcher;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.utils.Validation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BookingsList extends UbiActivity 
{	private static final long VALIDATION_VERIFY = DateUtils.HOUR_IN_MILLIS * 24 ;
	private TextView mErrorTV;
	private ProgressBar mLoadingPB;
	private ListView mListView;
	/**
	 * Set in a task's doInBackground and cleared in its onPostExecute.
	 */
	private boolean mIsGettingBookings;
	/**
	 * The load tasks replace this list rather than change it. The adapter holds its own copy, so
	 * new data shows only after showListjouney builds a new adapter.
	 */
	public ArrayList<BookingData> mJourneyList= new ArrayList<BookingData>();
	private final Validation mValidation = new Validation(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.b_bookings_list);
		setActionBarTitle(getString(R.string.mb_bmb));
		initUI();

		// onResume loads nothing while logged out, so the list stays empty until a result arrives
		// in onActivityResult.
		if(!Customer.isLoggedIn()){
			ActivitySwitcher.switchToLoginForResult(BookingsList.this);	
		}
	}	
	@Override
	protected void onResume() {
		super.onResume();		
		
		if (Customer.isLoggedIn()) {
			String preFetchedBookingListResponse = CommonUtils.getBookingListJSON();
			// The saved JSON is reused only when all of these hold: it is non-empty, no booking
			// was changed, login was at least 5000 ms ago, and the screen was opened with
			// "menu_on". For example, logging in 3 seconds ago forces a server fetch.
			if(preFetchedBookingListResponse != null && !Customer.hasChangedBooking() && Customer.getTimeLoggedIn() <= System.currentTimeMillis() - 5000 &&
					!preFetchedBookingListResponse.equalsIgnoreCase("") && getIntent().getBooleanExtra("menu_on", false)){
				AsyncTaskExecutor.execute(new DoLoadBookingsTask(), null);

			}
			else{
				AsyncTaskExecutor.execute(new DoFetchBookingsTask(), null);
			}
		} 
		UbiAnalytics.getInstance().trackScreen("My Bookings");
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// goToHome runs after the default back handling.
		MenuListView.goToHome(this);
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 112, a successful result triggers a fresh fetch and a cancelled one
		// closes this screen.
		if (requestCode == 112 && resultCode == RESULT_OK) {
			AsyncTaskExecutor.execute(new DoFetchBookingsTask(), null);
		}
		else if (requestCode == 112 && resultCode == RESULT_CANCELED){
			finish();
		}
		else if (requestCode == 113 && resultCode == RESULT_OK) {
			
			try{
				AsyncTaskExecutor.execute(new DoFetchBookingsTask(), null);
			}
			catch(Exception e){
				new SystemReport(this, e,
						"BookingsList", SystemReport.SEVERE);
			}
		}		
		else if (requestCode == Validation.ACTIVITY_CHANGE_NUMBER && resultCode == RESULT_OK) {
			// Asks only when the phone is unverified and the first booking has status 0. Unlike
			// the checks in the load tasks, no 24-hour gap is applied here.
			if(!Customer.isPhoneNumberVerified () && Customer.getValidateUserAsked() + mJourneyList.size() > 0 && mJourneyList.size() > 0 && mJourneyList.get(0).getStatusId() == 0){
				Customer.setValidateUserAsked(System.currentTimeMillis());
				AsyncTaskExecutor.execute(mValidation.new DoCheckUserValidatedTask(), null);
			}
		}		
	} 
    
    private void initUI(){
    	
    	mErrorTV= (TextView) findViewById(R.id.textError);
    	mLoadingPB= (ProgressBar) findViewById(R.id.loadingBar);
		mListView = (ListView) findViewById(R.id.lstSearch);
		// Starts with the empty initial list; showListjouney replaces this adapter once data is
		// loaded.
		CustomFavoriteBookingAdapter mBookingListAdapter= new CustomFavoriteBookingAdapter(this, mJourneyList);
		mListView.setAdapter(mBookingListAdapter);
		mListView.setSelector(DynamicDrawables.getListSelectorShape(getResources()));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookingData data = (BookingData) mListView.getAdapter().getItem(position);
				ActivitySwitcher.switchToBookingDetailsForResult(BookingsList.this, data);
			}
		});	    	
    	
    	// The same "menu_on" extra also decides in onResume whether saved bookings may be reused.
    	if(getIntent().getBooleanExtra("menu_on", false)){
			super.enableMenuDrawerButtonOnActionBar();
		}
    }

   	 /**
   	  * Runs on the background thread of DoLoadBookingsTask. It prefers the in-memory cache and
   	  * falls back to parsing the saved JSON. If neither source has data, mJourneyList can end up
   	  * null, which showListjouney treats as no records.
   	  */
   	 private void getjourneyListFromPreferenceASync(){
   	    // The condition holds for any list, so the current list is always cleared first.
   	    if(!mJourneyList.equals(""))
   		   mJourneyList.clear();
  	    	if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
  	    		mJourneyList = Cache.getBookingListCache();
				if (mJourneyList == null) {
					String responseSaved = CommonUtils.getBookingListJSON();

					if (responseSaved != null && !responseSaved.equals("")) {
						mJourneyList = BookingUtils.parseBookingListResponse(
								this, responseSaved);
					}
				}
			}	 	    	

     }
   	 
	/**
	 * Each of the three show methods leaves exactly one of the error text, the list and the
	 * progress bar visible.
	 */
	private void showLoading() {
		mErrorTV.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mLoadingPB.setVisibility(View.VISIBLE);
	}
	
	private void showMessage(String message) {
		mErrorTV.setText(message);
		mErrorTV.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mLoadingPB.setVisibility(View.GONE);
	}
	
	private void showListView() {
		mErrorTV.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mLoadingPB.setVisibility(View.GONE);
	}
	
	 /**
	  * Fetches the bookings from the server and stores them with Cache.saveBookingListData, so a
	  * later DoLoadBookingsTask can show them without a network call.
	  */
	 private class DoFetchBookingsTask extends AsyncTask<Void, Void, Boolean> {
		   @Override
	        protected void onPreExecute() {
		    	showLoading();
	        }

	        @Override
	        protected Boolean doInBackground(Void... params) {
	       		Boolean noInternet = false;
	    		// If a fetch is already in progress, this one returns false without fetching, so
	    		// its onPostExecute just shows the current list.
	    		if(mIsGettingBookings){
	    			noInternet = false;
	    		}
	    		else{
	    			mIsGettingBookings = true;
	    			try {
	    				mJourneyList = MellabexServerCommunications.getjourneyListASync(BookingsList.this);
	    				Cache.saveBookingListData(mJourneyList);
					} catch (IOException e) {
						// Only IOException counts as no connection; other exceptions are not
						// caught here.
						noInternet = true;
						Logger.LOG("UbiC/BookingsList", "DoFetchBookingsTask: " + e.toString());

					}
	    		}	    		
	    		return noInternet;
	    	}

	        @Override
	        protected void onPostExecute(Boolean noInternet) {
	        	mIsGettingBookings = false;
	        	try{
	        		if (noInternet) {
			    		showMessage(getResources().getString(R.string.err_no_connection));
	    			} else {
						showListjouney();
						// Example: last asked yesterday at 09:00 and now 10:00 today is 25 h,
						// which exceeds 24 h, so the check runs if any booking has status 0. The
						// new time is stored before the task starts, so the next load waits
						// another day.
						if(!Customer.isPhoneNumberVerified () && Customer.getValidateUserAsked() + VALIDATION_VERIFY  < System.currentTimeMillis() && mJourneyList.size() > 0 ){
							boolean isAllocating = false;
							// The loop only records whether any booking has status 0.
							for (int i = 0, size = mJourneyList.size(); i < size; i++) {
								if(!isAllocating && mJourneyList.get(i).getStatusId() == 0){
									isAllocating = true;
								}
							}
							if(isAllocating){	
								Customer.setValidateUserAsked(System.currentTimeMillis());
								AsyncTaskExecutor.execute(mValidation.new DoCheckUserValidatedTask(), null);
							}
						}
	    			}
	        	}
	        	catch(Exception e){
	        		new SystemReport(BookingsList.this, e,
							"BookingsList", SystemReport.SEVERE);
	        		Logger.LOG("UbiC/BookingsList", "DoFetchBookingsTask: " + e.toString());
	        		
	        	}
		   }
	        

	    }

	 /**
	  * Same flow as DoFetchBookingsTask, but it reads the saved bookings instead of the network,
	  * so noInternet always stays false.
	  */
	 private class DoLoadBookingsTask extends AsyncTask<Void, Void, Boolean> {
		   @Override
	        protected void onPreExecute() {
		    	showLoading();
	        }

	        @Override
	        protected Boolean doInBackground(Void... params) {
	       		Boolean noInternet = false;
	    		if(mIsGettingBookings){
	    			noInternet = false;
	    		}
	    		else{
	    			mIsGettingBookings = true;
      				getjourneyListFromPreferenceASync();
	    		}	    		
	    		return noInternet;
	    	}

	        @Override
	        protected void onPostExecute(Boolean noInternet) {
	        	mIsGettingBookings = false;
	        	try{
	        		showListjouney();
	        		if (noInternet) {
			    		showMessage(getResources().getString(R.string.err_no_connection));
	    			} else {
						showListjouney();
						if(!Customer.isPhoneNumberVerified () && Customer.getValidateUserAsked() + VALIDATION_VERIFY  < System.currentTimeMillis() && mJourneyList.size() > 0 ){
							boolean isAllocating = false;
							for (int i = 0, size = mJourneyList.size(); i < size; i++) {
								if(!isAllocating && mJourneyList.get(i).getStatusId() == 0){
									isAllocating = true;
								}
							}
							if(isAllocating){	
								
								Customer.setValidateUserAsked(System.currentTimeMillis());
								AsyncTaskExecutor.execute(mValidation.new DoCheckUserValidatedTask(), null);
							}
						}												
	    			}
	        	}
	        	catch(Exception e){
	        		new SystemReport(BookingsList.this, e,
							"BookingsList", SystemReport.SEVERE);
	        		Logger.LOG("UbiC/BookingsList", "DoLoadBookingsTask: " + e.toString());
	        		
	        	}
		   }
	        

	    }

    /**
     * A new adapter is built each time because the adapter copies the list it is given.
     */
    private void showListjouney(){	
    	if (mJourneyList != null &&  mJourneyList.size() > 0) {
			mListView.setAdapter(new CustomFavoriteBookingAdapter(this, mJourneyList));			
			showListView();
		} else 
			{
				showMessage(getResources().getString(R.string.noRecords));
			}
		}   
    
	/**
	 * Reads the stream line by line as ISO-8859-1 and appends "\n" after every line, including the
	 * last, so any line endings come out as "\n". It then closes the stream; an empty stream
	 * yields "".
	 */
	public static String convertStreamToString(InputStream is)
	            throws Exception {
	     BufferedReader reader = new BufferedReader(
	 
	     new InputStreamReader(is, "iso-8859-1"));
	     StringBuilder sb = new StringBuilder();
	     String line = null;
	 
	     while ((line = reader.readLine()) != null)
	                sb.append(line).append("\n");
	     is.close(); 
	     return sb.toString();
	 }	
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem actionMenu = menu.findItem(R.id.action_action);
		// Gives the action item the reload icon; tapping it makes onOptionsItemSelected refetch
		// from the server.
		setUpActionButton(actionMenu, R.string.icon_font_reload);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retour = true;

		if(item.getItemId() == R.id.action_action){	
			AsyncTaskExecutor.execute(new DoFetchBookingsTask(), null);
		}

		else{
			retour = super.onOptionsItemSelected(item);
		}

		return retour;
	}	    
    
	
}
