/*
 * Builds spinner adapters over string arrays by wrapping each string in a one-entry map under the
 * key "name", then binds that key to the rowDisplay view in both the closed spinner layout and
 * every drop-down row. createSimpleSpinnerAdapter is the entry point, and getDropDownView reads
 * the "name" entry back from the item map. Failures in either method are reported through
 * SystemReport and logged instead of thrown.
 */
package com.mellabex.library.viewsutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleSpinnerAdapter extends SimpleAdapter {

	/**
	 * Kept so getDropDownView can reach the inflater service and the resources for the background
	 * color.
	 */
	private Context mContext;

	public SimpleSpinnerAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
	}

	public static SimpleSpinnerAdapter createSimpleSpinnerAdapter(Context context, String[] data) {

		// Any exception, such as the NullPointerException a null array raises at data.length,
		// makes the method return null, so callers must check the result.
		try {
			List<HashMap<String, String>> hashMapdata = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < data.length; i++) {

				HashMap<String, String> dataItem = new HashMap<String, String>();
				// This key must match the from array below and the lookup in getDropDownView.
				dataItem.put("name", data[i]);

				hashMapdata.add(dataItem);
			}

			// For example {"A", "B"} gives two maps, and position 0 shows "A".
			return new SimpleSpinnerAdapter(context, hashMapdata, R.layout.spinner, new String[] { "name" }, new int[] { R.id.rowDisplay });

		} catch (Exception e) {
			new SystemReport(MellabexLib.app, e, "SimpleSpinnerAdapter", SystemReport.SEVERE);
			Logger.LOG("UbiC/SimpleSpinnerAdapter", "Couldn't load view " + e.toString());
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = null;
		try {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (inflater != null)
				v = inflater.inflate(R.layout.spinner_row, null);

			v.setBackgroundColor(DynamicColors.getScreenBackgroundColor(mContext.getResources()));

			UbiTextView display = (UbiTextView) v.findViewById(R.id.rowDisplay);
			// The cast relies on items built as HashMap by createSimpleSpinnerAdapter.
			display.setText(((HashMap<String, String>) getItem(position)).get("name"));

		} catch (Exception e) {

			new SystemReport(mContext, e, "SimpleSpinnerAdapter", SystemReport.SEVERE);

			Logger.LOG("UbiC/SimpleSpinnerAdapter", "Couldn't load drop down view " + e.toString());

		}
		return v;
	}
}
