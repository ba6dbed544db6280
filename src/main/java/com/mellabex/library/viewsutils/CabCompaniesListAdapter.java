/*
 * Adapter over the list passed in, which it keeps by reference. getCount and getItem read that
 * list directly, and the row id is simply the position. getView reuses a recycled row when one is
 * given, and otherwise inflates c_company_row before filling in the company's values.
 */
package com.mellabex.library.viewsutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mellabex.library.R;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.viewsutils.textviews.UbiDarkerTextView;
import com.mellabex.library.viewsutils.textviews.UbiLighterTextView;

import java.util.ArrayList;

/**
 * Rows of the cab company list: the company type icon (cab for type "1", private hire otherwise,
 * as in FindCompany's popup), the name and the distance.
 */
public class CabCompaniesListAdapter extends BaseAdapter {

	private Context mContext = null;
	private ArrayList<CompanyData> mCompanies = null;

	public CabCompaniesListAdapter(Context context, ArrayList<CompanyData> companies) {
		mContext = context;
		mCompanies = companies;
	}

	@Override
	public int getCount() {
		return mCompanies.size();
	}

	@Override
	public CompanyData getItem(int position) {
		return mCompanies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row still shows the previous company, so every view below is set again on
		// each call.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with attachToRoot false takes the list's layout params without adding
			// the row; the ListView adds it itself.
			row = inflater.inflate(R.layout.c_company_row, parent, false);
		}
		CompanyData company = getItem(position);

		ImageView carIcon = (ImageView) row.findViewById(R.id.carIcon);
		UbiDarkerTextView name = (UbiDarkerTextView) row.findViewById(R.id.company);
		UbiLighterTextView distance = (UbiLighterTextView) row.findViewById(R.id.distance);

		// The type is compared as a string: "1" picks cab_small, and any other value picks
		// private_cab_small.
		carIcon.setImageResource(company.getCompanyType().equals("1") ? R.drawable.cab_small : R.drawable.private_cab_small);
		name.setText(company.getCompanyName());
		// The distance is shown as getDistance() gives it, with no rounding. For example, 2.5
		// becomes the label followed by " 2.5 km".
		distance.setText(mContext.getString(R.string.cacc_distance) + " " + company.getDistance() + " km");
		return row;
	}

}
