/*
 * Shows the cab companies in a list, with an extra footer row for adding a new company. onCreate
 * sets the layout and calls initUI, which adds the footer, attaches an adapter over
 * FindCompany.cabCompanyList in a posted runnable, and sends each row tap to either the company
 * details screen or the add screen. Setup errors are reported, then shown in a dialog only while
 * the activity is resumed.
 */
package com.mellabex.library.antique;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.company.AddNewCompany;
import com.mellabex.library.company.CompanyDetails;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.CabCompaniesListAdapter;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class CompanyList extends UbiActivity {
	
	private ListView		lstCabCompany		= null;
	private Handler mHandler = null;
	/**
	 * True between onResume and onPause; showMessage reads it to decide whether a dialog may be
	 * shown.
	 */
	private boolean mActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// disabling the window animations
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.c_company_list);	
		setActionBarTitle(getString(R.string.cl_localcabcompanies));
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mActive = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mActive = false;
	}	
	
	private void initUI()
	{
		if(MellabexLib.is118()) {
			setUp118Fonts();
		}
		
		lstCabCompany = (ListView) findViewById(R.id.lstCabComanies);
		lstCabCompany.setSelector(DynamicDrawables.getListSelectorShape(getResources()));
		// Created on the main thread during onCreate, so posted runnables run on the UI thread
		// after the current call returns.
		mHandler = new Handler();

		try
		{
			//	Footer
			UbiTextView txtNewCompany = new UbiTextView(this, null);
			txtNewCompany.setText(getString(R.string.addNewCompany));
			txtNewCompany.setGravity(Gravity.CENTER);
			txtNewCompany.setTextColor(getResources().getColor(R.color.black));
			txtNewCompany.setTextSize(16);
			txtNewCompany.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			txtNewCompany.setPadding(0, 15, 0, 15);
			// The footer is added before the adapter is set, because the adapter is attached only
			// later in the posted runnable.
			lstCabCompany.addFooterView(txtNewCompany);
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Runs after onCreate has finished, building the adapter over the static
					// FindCompany.cabCompanyList.
					CabCompaniesListAdapter companyAdapter = new CabCompaniesListAdapter(CompanyList.this, FindCompany.cabCompanyList);
					lstCabCompany.setAdapter(companyAdapter);
				}
			});

			// Positions 0 to size-1 are companies and the next position is the footer; with three
			// companies, positions 0 to 2 open CompanyDetails with listDataIndex set to the
			// position, and position 3 opens AddNewCompany.
			lstCabCompany.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					//	Click on an existing company
					if (position <= FindCompany.cabCompanyList.size() - 1) {
						final Intent companyDetails = new Intent(CompanyList.this, CompanyDetails.class);
						companyDetails.putExtra("listDataIndex", position);
						CompanyList.this.startActivity(companyDetails);
					} 
					//	Click on the add footer
					else {
						final Intent buscompanyvehtype = new Intent(CompanyList.this, AddNewCompany.class);
						CompanyList.this.startActivity(buscompanyvehtype);
					}
				}
			});
		}
		catch (Exception e) {
			// Any exception from setup is reported as severe before the user sees the error
			// dialog.
			new SystemReport(this, e, "CompanyList", SystemReport.SEVERE);
			showMessage(getString(R.string.cl_error), getString(R.string.cl_error_cant_load_companies));
		}
	}
	
	//	-------------------------------------------	FEATURE FLAG METHODS
	private void setUp118Fonts() {
		// Under the 118 flag the layout's title view is hidden.
		UbiTextView txtTitle = (UbiTextView) findViewById(R.id.txtTitle);
		txtTitle.setVisibility(View.GONE);
	}	
	
	private void showMessage(final String title, final String message) {
		// Posting defers the dialog until the current UI work is done; the OK listener is empty,
		// so pressing it only closes the dialog.
		mHandler.post(new Runnable() {
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(CompanyList.this);
				final AlertDialog dialog = builder.create();
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setButton(getString(R.string.rb_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});		
				
				// If the activity has been paused by the time the runnable runs, the message is
				// only logged and no dialog appears.
				if(mActive) 	dialog.show();
				else 			Logger.LOG("ERROR", "Can't display dialog, activity isn't currently on screen");
			}
		});
	}	
}
