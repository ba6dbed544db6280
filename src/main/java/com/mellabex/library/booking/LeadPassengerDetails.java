/*
 * Lets the user choose between the logged-in customer and another person as lead passenger, and
 * writes that choice back onto the BookingData received in the intent. The booking is read once in
 * onCreate, and initUI then fills the form from it. The two radio buttons and the other-person
 * panel are kept in step by showOther. On Done, saveLeadPassenger checks the form, updates the
 * booking and hands it back as the activity result.
 */
package com.mellabex.library.booking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * Chooses who travels: the logged-in customer or someone else, whose name and phone are stored on
 * the booking. Returns RESULT_OK with the booking to Summary (request 6).
 */
public class LeadPassengerDetails extends UbiActivity {

	private BookingData mBooking;
	private RadioButton mMeRB;
	private RadioButton mOtherRB;
	private LinearLayout mOtherLL;
	private UbiEditText mFirstName;
	private UbiEditText mLastName;
	private UbiEditText mPhoneCode;
	private UbiEditText mPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.b_lead_passenger);
		setActionBarTitle(getString(R.string.sc_lp_title));

		// Without a booking, the activity finishes before initUI runs, so none of the view fields
		// are set and no listener exists.
		mBooking = getIntent().getParcelableExtra(BookingData.class.getName());
		if (mBooking == null) {
			finish();
			return;
		}
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Lead Passenger");
	}

	private void initUI() {
		UbiTextView me = (UbiTextView) findViewById(R.id.b_lp_me_tv);
		// The "me" row joins the display name, a plus sign, the country code and the number, for
		// example "Ann Lee" over "+44" and "7700…", with no space between code and number.
		me.setText(Customer.getDisplayName() + "\n" + getString(R.string.b_bdt_plus) + Customer.getPhoneNumberCountryCode() + Customer.getPhoneNumber());

		mMeRB = (RadioButton) findViewById(R.id.b_lp_me_rb);
		mOtherRB = (RadioButton) findViewById(R.id.b_lp_other_rb);
		mOtherLL = (LinearLayout) findViewById(R.id.b_lp_other_ll);
		mFirstName = (UbiEditText) findViewById(R.id.b_lp_first_name_et);
		mLastName = (UbiEditText) findViewById(R.id.b_lp_last_name_et);
		mPhoneCode = (UbiEditText) findViewById(R.id.b_lp_phone_code_et);
		mPhone = (UbiEditText) findViewById(R.id.b_lp_phone_et);

		// A booking already marked for someone else reopens with that person's details filled in.
		if (mBooking.isForOtherCustomer()) {
			mFirstName.setText(mBooking.getOtherCustomerFirstName());
			mLastName.setText(mBooking.getOtherCustomerLastName());
			mPhoneCode.setText(mBooking.getOtherCustomerPhoneCode());
			mPhone.setText(mBooking.getOtherCustomerPhone());
		} else {
			// For a new choice, only the phone code is prefilled, taken from the customer's own
			// number.
			mPhoneCode.setText(Customer.getPhoneNumberCountryCode());
		}
		// The initial state is set before the listeners are attached, so it triggers no listener.
		showOther(mBooking.isForOtherCustomer());

		// The listeners feed each other but do not loop, because setChecked only notifies when the
		// state really changes. Ticking "other" calls showOther(true), which unchecks "me". The
		// "me" listener then gets false and calls showOther(true) again, which changes nothing.
		mOtherRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showOther(isChecked);
			}
		});
		mMeRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showOther(!isChecked);
			}
		});

		UbiActionButton done = (UbiActionButton) findViewById(R.id.b_lp_done_b);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLeadPassenger();
			}
		});
	}

	private void showOther(boolean other) {
		mOtherRB.setChecked(other);
		mMeRB.setChecked(!other);
		mOtherLL.setVisibility(other ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only the first name and phone are required after trimming, and the phone must also pass
	 * Customer.checkPhoneNumber. The last name and phone code may be empty. Any failed check shows
	 * a dialog and keeps the screen open.
	 */
	private void saveLeadPassenger() {
		if (mOtherRB.isChecked()) {
			String firstName = mFirstName.getText().toString().trim();
			String phone = mPhone.getText().toString().trim();
			if (firstName.equals("") || phone.equals("")) {
				DialogUtils.showMessageDialog(this, getString(R.string.error), getString(R.string.sc_lp_missing_fields));
				return;
			}
			if (!Customer.checkPhoneNumber(phone)) {
				DialogUtils.showMessageDialog(this, getString(R.string.error), getString(R.string.sc_lp_wrong_phone));
				return;
			}
			mBooking.setForOtherCustomer(true);
			mBooking.setOtherCustomerFirstName(firstName);
			mBooking.setOtherCustomerLastName(mLastName.getText().toString().trim());
			mBooking.setOtherCustomerPhoneCode(mPhoneCode.getText().toString().trim());
			mBooking.setOtherCustomerPhone(phone);
		} else {
			// Choosing "me" only clears the flag: other-person fields saved earlier stay on the
			// booking.
			mBooking.setForOtherCustomer(false);
		}

		// The keyboard is hidden before finishing so it does not stay over the previous screen.
		CommonUtils.hideKeyboard(this, mPhone.getWindowToken());
		Intent intent = new Intent();
		intent.putExtra(BookingData.class.getName(), mBooking);
		setResult(RESULT_OK, intent);
		finish();
	}
}
