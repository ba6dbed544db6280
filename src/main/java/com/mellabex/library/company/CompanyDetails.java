/*
 * Shows one company, taken by the intent's index from the static FindCompany.cabCompanyList, and
 * lets the customer call it or open its website. onCreate checks the index and closes the screen
 * when the list is missing or the index is out of range. initUI fills every view from mCompany.
 * callCompany places the call, records it in DBHelper's call history and, when the company has an
 * id, sends a call log in the background.
 */
package com.mellabex.library.company;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.antique.FindCompany;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * One company of FindCompany.cabCompanyList ("listDataIndex" is its index there): its name,
 * address, rating and distance, a call button and its website.
 */
public class CompanyDetails extends UbiActivity {

	private CompanyData mCompany;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.c_company_details);

		// A missing extra gives -1, which the range check below rejects.
		int index = getIntent().getIntExtra("listDataIndex", -1);
		if (FindCompany.cabCompanyList == null || index < 0 || index >= FindCompany.cabCompanyList.size()) {
			Logger.LOG("UbiC/CompanyDetails", "no company at index " + index);
			// The return is needed because finish does not stop onCreate; without it initUI would
			// run with no company.
			finish();
			return;
		}
		mCompany = FindCompany.cabCompanyList.get(index);
		setActionBarTitle(mCompany.getCompanyName());
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Company Details");
	}

	private void initUI() {
		((UbiTextView) findViewById(R.id.c_cd_name_tv)).setText(mCompany.getCompanyName());

		// Joins the non-blank parts, trimmed, one per line: address1 "1 High St", a blank
		// address2, city "Leeds" and no postcode give "1 High St" and "Leeds" on two lines.
		StringBuilder address = new StringBuilder();
		for (String line : new String[] { mCompany.getCompanyAddress1(), mCompany.getCompanyAddress2(),
				mCompany.getCompanyCity(), mCompany.getCompanyPostcode() }) {
			if (line != null && !line.trim().equals("")) {
				address.append(address.length() > 0 ? "\n" : "").append(line.trim());
			}
		}
		((UbiTextView) findViewById(R.id.c_cd_address_tv)).setText(address.toString());

		ImageView carIcon = (ImageView) findViewById(R.id.c_cd_car_iv);
		// Type "1" is a licensed cab, any other a private hire car, as on the map.
		carIcon.setImageResource(mCompany.getCompanyType().equals("1") ? R.drawable.cab_small : R.drawable.private_cab_small);

		final String phoneNumber = mCompany.getOrderPhone();
		((UbiTextView) findViewById(R.id.c_cd_phone_tv)).setText(getString(R.string.cacc_phone) + " " + phoneNumber);
		((UbiTextView) findViewById(R.id.c_cd_distance_tv)).setText(getString(R.string.cacc_distance) + " " + mCompany.getDistance() + " km");

		// The stored rating is out of 10 and the bar out of 5, as on the map's popup.
		((RatingBar) findViewById(R.id.c_cd_rating_rb)).setRating(mCompany.getrating() / 2);
		// A negative count shows as 0. Both 0 and 1 take the singular label, and 2 or more the
		// plural.
		int ratings = Math.max(mCompany.getnumRating(), 0);
		((UbiTextView) findViewById(R.id.c_cd_ratings_tv)).setText(ratings + " "
				+ getString(ratings == 1 || ratings == 0 ? R.string.cacc_rating : R.string.cacc_ratings));

		UbiActionButton call = (UbiActionButton) findViewById(R.id.c_cd_call_b);
		// A blank number hides the call button, so its listener can't fire while the button is
		// gone.
		call.setVisibility(phoneNumber.trim().equals("") ? View.GONE : View.VISIBLE);
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callCompany(phoneNumber);
			}
		});

		final String website = mCompany.getCompanyWebsite();
		UbiStandardButton web = (UbiStandardButton) findViewById(R.id.c_cd_website_b);
		// The button is hidden when the website is null or blank, so the click handler always has
		// text to trim.
		web.setVisibility(website == null || website.trim().equals("") ? View.GONE : View.VISIBLE);
		web.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = website.trim();
				if (!url.startsWith("http")) {
					url = "http://" + url;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	/**
	 * Calls the company, keeps it in the call history and logs the call with the server, as the
	 * map's premium popup does.
	 */
	private void callCompany(String phoneNumber) {
		// The call goes out first, so a failure in the bookkeeping below never stops it; any such
		// failure is only reported as a warning.
		CommonUtils.callAPhoneNumber(phoneNumber);
		try {
			// Type 1 is the call history, where DBHelper adds a new row for every call rather than
			// once.
			DBHelper.getInstance(this).addCabCompany(mCompany, 1);
			if (!mCompany.getCompanyId().trim().equals("")) {
				AsyncTaskExecutor.execute(new CommonUtils.DoSendCallLogTask(), mCompany.getCompanyId());
			}
		} catch (Exception e) {
			new SystemReport(this, e, "CompanyDetails", SystemReport.WARNING);
		}
	}
}
