/*
 * Sets up the lost-password screen on the hosting Activity and reads its form fields. The
 * constructor fills in the description text and routes the retrieve button's clicks to that
 * Activity, so the Activity must already have its content view set and must implement
 * View.OnClickListener. The getters look up the country code, phone and email fields on every call
 * and return their current text.
 */
package com.mellabex.library.customer.login.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.mellabex.library.R;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * The view helper for the Lost Password screen
 */

public class LostPasswordView {

	/* The Activity context of the LostPasswordView instance */
	private Activity mContext	= null;
	
	public LostPasswordView(Context context) {
		
		// The cast throws ClassCastException if the given Context is not an Activity.
		mContext = (Activity)context;
		
		initUI();
	}

	/**
	 * Initialize the User Interface.
	 */
	private void initUI() {
		UbiTextView retreivePasswordDescriptionTV = (UbiTextView)mContext.findViewById(R.id.lnrLostPasswordRetrievePassScreenDescTV);
		retreivePasswordDescriptionTV.setText(PlaceHolderString.getString(mContext.getResources(), R.string.retreivePasswordScreenDescription_format));
		
		UbiActionButton retrievePasswordButton = (UbiActionButton)mContext.findViewById(R.id.cu_lost_passwrd_retrieve_b);
		retrievePasswordButton.setOnClickListener((View.OnClickListener) mContext);
	}

	public String getEnteredCountryCode() {
		// An empty field yields an empty string, not null.
		return ((UbiEditText) mContext.findViewById(R.id.cu_lost_passwd_country_code_et)).getText().toString();
	}

	public String getEnteredPhoneNumber() {
		return ((UbiEditText) mContext.findViewById(R.id.cu_lost_passwd_phone_et)).getText().toString();
	}

	public String getEnteredEmailAddress() {
		return ((UbiEditText) mContext.findViewById(R.id.cu_lost_passwd_email_et)).getText().toString();
	}
}
