/*
 * Shows the favourite journeys read from the local database as a list, or an empty-state text when
 * there are none. onCreate only wires the views and the row click, while onResume reloads the list
 * each time the screen comes back, so changes made while another screen was on top show on return.
 * The adapter and the click handler both read the mFavourites field, so they always index the list
 * loaded last.
 */
package com.mellabex.library.otheractivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;

/**
 * Lists the journeys saved as favourites from the booking details. A row opens
 * FavouriteJourneyDetails with that journey.
 */
public class Favourites extends UbiActivity {

	private ListView mListView;
	private UbiTextView mEmptyTV;
	/**
	 * Starts as an empty list; each load replaces it with a new list rather than editing it.
	 */
	private ArrayList<BookingData> mFavourites = new ArrayList<BookingData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.o_favourites);
		setActionBarTitle(getString(R.string.sc_fav_title));

		mEmptyTV = (UbiTextView) findViewById(R.id.o_fav_empty_tv);
		mListView = (ListView) findViewById(R.id.o_fav_lv);
		mListView.setSelector(DynamicDrawables.getListSelectorShape(getResources()));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Favourites.this, FavouriteJourneyDetails.class);
				// The row position indexes mFavourites directly, which holds because the adapter
				// shows that same list in the same order: position 2 opens the third favourite.
				intent.putExtra("com.mellabex.library.model.BookingData", mFavourites.get(position));
				startActivity(intent);
			}
		});

		// The drawer button appears only when the caller passes menu_on as true; the extra
		// defaults to false.
		if (getIntent().getBooleanExtra("menu_on", false)) {
			super.enableMenuDrawerButtonOnActionBar();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFavourites();
		UbiAnalytics.getInstance().trackScreen("Favourites");
	}

	private void loadFavourites() {
		// A failed read is reported and treated as no favourites, so the screen falls back to the
		// empty text instead of closing.
		try {
			mFavourites = DBHelper.getInstance(this).getFavoriteBookingList();
		} catch (Exception e) {
			new SystemReport(this, e, "Favourites", SystemReport.SEVERE);
			Logger.LOG("UbiC/Favourites", "loadFavourites: " + e.toString());
			mFavourites = new ArrayList<BookingData>();
		}

		// A new adapter is set only when there are rows; with none, any earlier adapter stays but
		// the list is hidden behind the empty text.
		if (mFavourites.size() > 0) {
			mListView.setAdapter(new FavouritesAdapter());
			mListView.setVisibility(View.VISIBLE);
			mEmptyTV.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			mEmptyTV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One row per favourite: its name, then the pick-up and drop-off addresses.
	 */
	private class FavouritesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFavourites.size();
		}

		@Override
		public Object getItem(int position) {
			return mFavourites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Inflates a row only when there is no recycled view to reuse; the three texts are set
			// on every call either way, so a reused row never keeps another journey's values.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.o_favourites_row, parent, false);
			}
			BookingData journey = mFavourites.get(position);
			((UbiTextView) row.findViewById(R.id.o_fav_row_name_tv)).setText(journey.getJourneyName());
			((UbiColouredTextView) row.findViewById(R.id.o_fav_row_from_tv)).setText(journey.getFullFromAddress());
			((UbiColouredTextView) row.findViewById(R.id.o_fav_row_to_tv)).setText(journey.getFullToAddress());
			return row;
		}
	}
}
