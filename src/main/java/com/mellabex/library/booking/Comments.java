/*
 * Edits the flight number and comments of a JourneyOptionalData passed in the intent, and hands
 * the edited object back as the activity result. The fields are read from the object when the
 * screen opens. They are written back only in saveAndSetResult, which runs on back press and on
 * the home button and always sets RESULT_OK.
 */
package com.mellabex.library.booking;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class Comments extends UbiActivity {

    private JourneyOptionalData mData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.b_comments);
        
        setActionBarTitle(getString(R.string.b_c_title));
        
        try
        {
            // A missing extra gives null and a failed read is only logged. Both cases end in a new
            // empty JourneyOptionalData, so the rest of the class can use mData without null
            // checks.
            mData = getIntent().getParcelableExtra("com.mellabex.library.model.JourneyOptionalData");
        } catch (Exception e)
        {
            Logger.LOG("UbiC/Comments", "No journey optional data could be retrieved from the intent");
        }
        
        if (mData == null)
        {
            mData = new JourneyOptionalData();
        }
    
        showExistingJourneyOptionalData();

        // On is118 builds the title text view is hidden.
        if(MellabexLib.is118()){
               setUp118Fonts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UbiAnalytics.getInstance().trackScreen("Comments");
    }
    
    private void setUp118Fonts() {
        UbiTextView title = (UbiTextView) findViewById(R.id.txtTitle);
        title.setVisibility(View.GONE);
    }
    
    private void showExistingJourneyOptionalData()
    {
        UbiEditText flightText = (UbiEditText) findViewById(R.id.flight);
        flightText.setText(mData.getFlightNo());

        UbiEditText commentsText = (UbiEditText) findViewById(R.id.comments);
        commentsText.setText(mData.getComments());
        
        // Focus goes to the flight field when it is shown and to comments otherwise, so a layout
        // that hides the flight field still starts in an editable field.
        if (flightText.getVisibility() != View.VISIBLE)
        {
            commentsText.requestFocus();
        }
        else
        {
            flightText.requestFocus();
        }
    }
     
    private void saveData()
    {
        UbiEditText flightText = (UbiEditText) findViewById(R.id.flight);
        mData.setFlightNo(flightText.getText().toString());

        UbiEditText commentsText = (UbiEditText) findViewById(R.id.comments);
        mData.setComments(commentsText.getText().toString());
    }
    
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first drops any items the superclass added, leaving only actionbar_menu.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    if(item.getItemId()==android.R.id.home){
	    	saveAndSetResult();
	    }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed runs, since an activity's result must be
		// set before it finishes to be delivered.
		saveAndSetResult();
		super.onBackPressed();
	}
	
	private void saveAndSetResult() {
		saveData();
		Intent intent = new Intent();
		intent.putExtra("com.mellabex.library.model.JourneyOptionalData",mData);
		setResult(RESULT_OK, intent);
	}
}
