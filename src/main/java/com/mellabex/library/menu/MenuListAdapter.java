/*
 * Supplies the rows of a navigation drawer list as localized strings, built from login state and
 * app configuration flags, and draws each row with an icon and highlight colours. One static
 * instance is shared, and getInstance either creates it or rebuilds the rows when login state has
 * changed. Row text is the only key: getItemId and getView both match it against the same string
 * resources to recover the menu id and the icon. The highlighted row is held by list position and
 * is changed through setCurrentSelectedRow or reset.
 */
package com.mellabex.library.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.viewsutils.iconviews.IconView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {

	/**
	 * Shared by every drawer and holds the application Context of the first caller.
	 */
	private static MenuListAdapter mThisAdapter = null;
	/**
	 * Login state seen at the last row build; getInstance compares it with the current state to
	 * decide whether the rows are stale.
	 */
	private static boolean mLastLoginStatus = false;
	/**
	 * List position of the highlighted row, not a menu id; its start value 1 is the new-booking
	 * row, which always sits at position 1.
	 */
	private int mCurrentlySelected = MenuRows.NEW_BOOKING;
	private ArrayList<String> mMenuRows = new ArrayList<String>();
	private Context mContext = null;

	private MenuListAdapter(Context context) {
		this.mContext = context.getApplicationContext();
		initializeRows();
	}

	/**
	 * Only the first caller's application context is kept. Later calls rebuild the rows and notify attached
	 * lists only when the login state has changed since the last build.
	 */
	public static MenuListAdapter getInstance(Context context) {
		if (mThisAdapter == null) {
			mThisAdapter = new MenuListAdapter(context);
		} else {
			if (mLastLoginStatus != Customer.isLoggedIn()) {
				mThisAdapter.initializeRows();
				mThisAdapter.notifyDataSetChanged();
			}

		}
		return mThisAdapter;

	}

	private void initializeRows() {
		// Rows are cleared and rebuilt in a fixed order: login and new booking first; bookings and
		// cab credit only when logged in, with cab credit also needing referrals enabled; company
		// and favourites per their flags; About last. For example, logged out with only favourites
		// enabled gives four rows: login, new booking, favourites, About.
		mMenuRows.clear();
		mMenuRows.add(mContext.getString(R.string.mv_login));
		mMenuRows.add(mContext.getString(R.string.mv_newbooking));
		if (Customer.isLoggedIn()) {
			mMenuRows.add(mContext.getString(R.string.mv_bookings));
			if (ApplicationConfiguration.getInstance().getFunctionality().isReferralEnabled()) {
				mMenuRows.add(mContext.getString(R.string.mv_cab_credit));
			}
		}
		if (ApplicationConfiguration.getInstance().getFunctionality().isCallACompanyEnabled()) {
			mMenuRows.add(mContext.getString(R.string.mv_company));
		}
		if (ApplicationConfiguration.getInstance().getFunctionality().isFavouriteCompaniesEnabled()) {
			mMenuRows.add(mContext.getString(R.string.mv_favs));
		}
		String companyName = ApplicationConfiguration.getInstance().getPublisher().getCompanyName();
		// A null or empty company name leaves the About row as the bare resource string; getItemId
		// and getView match it with contains, so both forms resolve.
		if (companyName != null && !companyName.equalsIgnoreCase("")) {
			mMenuRows.add(mContext.getString(R.string.mv_about) + " " + companyName);
		} else {
			mMenuRows.add(mContext.getString(R.string.mv_about));
		}
		// Recorded after the build so the stored state matches the rows just built.
		mLastLoginStatus = Customer.isLoggedIn();
	}

	@Override
	public int getCount() {
		return mMenuRows.size();
	}

	@Override
	public String getItem(int position) {

		return mMenuRows.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Recovers the menu id by comparing the row text case-insensitively with the resources
		// used to build it. In the four-row example above, position 2 holds the favourites text
		// and returns 5. About is matched by contains because its text may carry the company name,
		// and text that matches nothing returns -1.
		String item = getItem(position);

		if (item.equalsIgnoreCase(mContext.getString(R.string.mv_login)) || item.equalsIgnoreCase(Customer.getDisplayName())) {
			return 0;
		} else if (item.equalsIgnoreCase(mContext.getString(R.string.mv_newbooking))) {
			return 1;
		} else if (item.equalsIgnoreCase(mContext.getString(R.string.mv_bookings))) {
			return 2;
		} else if (item.equalsIgnoreCase(mContext.getString(R.string.mv_cab_credit))) {
			return 3;
		} else if (item.equalsIgnoreCase(mContext.getString(R.string.mv_company))) {
			return 4;
		} else if (item.equalsIgnoreCase(mContext.getString(R.string.mv_favs))) {
			return 5;
		} else if (item.contains(mContext.getString(R.string.mv_about))) {
			return 6;
		} else {
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View menuROW;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			menuROW = inflater.inflate(R.layout.menu_view_row, null, false);
		} else
			menuROW = convertView;

		IconView iconIV = (IconView) menuROW.findViewById(R.id.menuIV);
		UbiTextView rowTitle = (UbiTextView) menuROW.findViewById(R.id.menuTV);
		RelativeLayout menuBackRL = (RelativeLayout) menuROW.findViewById(R.id.menuRL);
		String rowText = getItem(position);

		rowTitle.setText(rowText);

		// A recycled row may still carry another row's selected styling, so unselected colours and
		// normal type are applied on every call before the highlight check.
		menuBackRL.setBackgroundColor(DynamicColors.getHomeMenuBackgroundUnselected(mContext.getResources()));
		iconIV.setTextColor(DynamicColors.getHomeMenuContentUnSelected(mContext.getResources()));
		rowTitle.setTextColor(DynamicColors.getHomeMenuContentUnSelected(mContext.getResources()));
		rowTitle.setTypeface(null, Typeface.NORMAL);

		// The profile row matches either the login text or the display name; loadProfileRow then
		// swaps the title to the display name when logged in.
		if (rowText.equalsIgnoreCase(mContext.getString(R.string.mv_login)) || rowText.equalsIgnoreCase(Customer.getDisplayName())) {
			iconIV.setText(mContext.getString(R.string.icon_font_user_profile));
			loadProfileRow(rowTitle);
		} else if (rowText.equalsIgnoreCase(mContext.getString(R.string.mv_newbooking))) {
			iconIV.setText(mContext.getString(R.string.icon_font_zoomin));
		} else if (rowText.equalsIgnoreCase(mContext.getString(R.string.mv_bookings))) {
			iconIV.setText(mContext.getString(R.string.icon_font_calendar));
		} else if (rowText.equalsIgnoreCase(mContext.getString(R.string.mv_cab_credit))) {
			iconIV.setText(mContext.getString(R.string.icon_font_men));
		} else if (rowText.equalsIgnoreCase(mContext.getString(R.string.mv_company))) {
			iconIV.setText(mContext.getString(R.string.icon_font_map));
		} else if (rowText.equalsIgnoreCase(mContext.getString(R.string.mv_favs))) {
			iconIV.setText(mContext.getString(R.string.icon_font_fav_on));
		} else if (rowText.contains(mContext.getString(R.string.mv_about))) {
			iconIV.setText(mContext.getString(R.string.icon_font_info));
		}

		// selected row determination
		if (mCurrentlySelected == position) {
			// Compares against the list position, so the highlight follows whichever row sits at
			// that index.
			menuBackRL.setBackgroundColor(DynamicColors.getHomeMenuBackgroundSelected(mContext.getResources()));
			iconIV.setTextColor(DynamicColors.getHomeMenuContentSelected(mContext.getResources()));
			rowTitle.setTextColor(DynamicColors.getHomeMenuContentSelected(mContext.getResources()));
			rowTitle.setTypeface(null, Typeface.BOLD);
		}

		return menuROW;
	}

	public void setCurrentSelectedRow(int row) {
		this.mCurrentlySelected = row;

		// Redraws every list attached to this adapter so the old highlight clears and the new one
		// shows.
		notifyDataSetChanged();

	}

	private void loadProfileRow(UbiTextView titleTV) {
		if (Customer.isLoggedIn()) {
			titleTV.setText(Customer.getDisplayName());
		} else {
			// When logged out, position 0 always holds the login row, so its own text is kept.
			titleTV.setText(getItem(0));
		}
	}

	public void reset() {
		// Value 1 doubles as a position here; the new-booking row is always at index 1.
		setCurrentSelectedRow(MenuRows.NEW_BOOKING);

	}
}
