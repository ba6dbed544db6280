/*
 * Edits a postal address made of a first line, an optional second line, city, postcode and
 * country, prefilled from a PaymentAddressData extra, and returns it under the same extra key with
 * RESULT_OK. initUI must run before the prefill and setCountry, because both use the views it
 * looks up. The country spinner lists C.Country.COUNTRIES and preselects a case-insensitive match
 * for the device-location country name, or index 0 if there is none. The back key, the back button
 * and the home item all finish with RESULT_CANCELED.
 */
package com.mellabex.library.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.data.C;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.PaymentAddressData;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.viewsutils.SimpleSpinnerAdapter;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

public class PaymentAddress extends UbiActivity 
{
	private UbiEditText mFirst;
	private UbiEditText mSecond;
	private UbiEditText mCity;
	private UbiEditText mPostcode;
	private Spinner mCountrySpinner;
	/**
	 * Set at construction from the location country and replaced with the spinner choice on save.
	 */
	private String mCountry = MyLocation.getLocationCountryFullName();
	private String[] mCountries = C.Country.COUNTRIES;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.p_paymentaddress);

		// This extra only changes the title.
		boolean isFromSummary = getIntent().getBooleanExtra("from summary", false);
		if (isFromSummary)
		{
			setActionBarTitle(getResources().getString(R.string.cu_customer_summary_home_address));
		}
		else
			setActionBarTitle(getResources().getString(R.string.b_pa_subtitle));

		initUI();
		// Only the text fields are prefilled; the country always comes from the location through
		// setCountry.
		if (getIntent().hasExtra("com.mellabex.library.model.PaymentAddressData"))
		{
			PaymentAddressData address = (PaymentAddressData)getIntent().getParcelableExtra("com.mellabex.library.model.PaymentAddressData");
			mFirst.setText(address.getAddress1());
			mSecond.setText(address.getAddress2());
			mCity.setText(address.getCity());
			mPostcode.setText(address.getPostcode());
		}
		setCountry();
	}


	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Payment Address");
	}


	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		// Returns false for every key, so no key is marked as handled here.
		return false;
	}
	
	
	
	private void initUI()
	{
		this.mFirst = (UbiEditText)this.findViewById(R.id.firstLine);
		this.mSecond = (UbiEditText)this.findViewById(R.id.secondLine);
		this.mCity = (UbiEditText)this.findViewById(R.id.cityLine);
		this.mPostcode = (UbiEditText)this.findViewById(R.id.postcodeLine);
		this.mCountrySpinner = (Spinner)this.findViewById(R.id.countrySpinner);
		UbiActionButton submit = (UbiActionButton)this.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				saveAddress();
			}
		});
		
	}
	
	
	private void setCountry()
	{
		// Stays 0, the first country, when nothing matches.
		int indexCurrent = 0;
		for (int i = 0; i < this.mCountries.length; i++)
		{
			// Both sides are trimmed and lowercased in the app locale, so " united kingdom"
			// matches "United Kingdom".
			if (this.mCountry.trim().toLowerCase(LocaleUtils.getAppLocale()).equals(this.mCountries[i].trim().toLowerCase(LocaleUtils.getAppLocale())))
			{
				indexCurrent = i;
				break;
			}				
		}
		
		SimpleSpinnerAdapter adapter = SimpleSpinnerAdapter.createSimpleSpinnerAdapter(this,this.mCountries);
		this.mCountrySpinner.setAdapter(adapter);
		this.mCountrySpinner.setSelection(indexCurrent);		
	}
	
	
	private void saveAddress()
	{
		// The second line is optional; a value of only spaces, such as "   ", counts as missing.
		if (!this.mFirst.getText().toString().trim().equals("") &&
			!this.mCity.getText().toString().trim().equals("") && 
			!this.mPostcode.getText().toString().trim().equals(""))
		{
			this.hideKeyboard();
			// The spinner position indexes mCountries, the same array the adapter was built from.
			this.mCountry = this.mCountries[this.mCountrySpinner.getSelectedItemPosition()];

			PaymentAddressData address = new PaymentAddressData(
					this.mFirst.getText().toString().trim(),
					this.mSecond.getText().toString().trim(),
					this.mCity.getText().toString().trim(),
					this.mPostcode.getText().toString().trim(),
					this.mCountry);

			Intent intent = new Intent();
			intent.putExtra("com.mellabex.library.model.PaymentAddressData", address);
			this.setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			String message = this.getResources().getString(R.string.b_pa_error_message);
			// One piece is appended per missing field; e.g. a missing city and postcode give the
			// base text, then the city text, then the postcode text.
			if (this.mFirst.getText().toString().trim().equals(""))
				message += this.getResources().getString(R.string.b_pa_missing_first);
		
			if (this.mCity.getText().toString().trim().equals(""))
				message += this.getResources().getString(R.string.b_pa_missing_city);
			
			if (this.mPostcode.getText().toString().trim().equals(""))
				message += this.getResources().getString(R.string.b_pa_missing_postcode);
			
			this.showMessage(
					this.getResources().getString(R.string.b_pa_error_title), 
					message);
		}
	}
	
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The postcode view's window token identifies the window whose keyboard is hidden.
		imm.hideSoftInputFromWindow(this.mPostcode.getWindowToken(), 0);
		
	}
	
	private void showMessage (String title, 
			String message)
	{
		DialogUtils.showMessageDialog(PaymentAddress.this, 
				title,
				message);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == android.R.id.home)
		{
			setResult(RESULT_CANCELED);
			finish();
		} 
		else if (item.getItemId() == R.id.action_action) 
		{
			saveAddress();
		}
		else 
		{
			return super.onOptionsItemSelected(item);
		}
		// True for the two handled items; anything else goes to the superclass.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem actionMenu = menu.findItem(R.id.action_action);
		// Sets the tick icon on the action item each time the menu is prepared.
		setUpActionButton(actionMenu, R.string.icon_font_tick);

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}
}
