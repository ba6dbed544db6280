/*
 * Builds the start-side navigation drawer list on the shared menu adapter and turns row taps into
 * activity launches. Each tap first marks the tapped position as selected, then maps its id to a
 * target screen, sends an analytics event named after the current screen's title, starts the
 * activity and closes the drawer. Consecutive taps on About are counted so that the fifth opens
 * the preferences screen. Static helpers let other screens change the highlighted row, or navigate
 * home or to the bookings list, through the same shared adapter.
 */
package com.mellabex.library.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.booking.BookingsList;
import com.mellabex.library.booking.Map;
import com.mellabex.library.cabcredit.CabCredit;
import com.mellabex.library.antique.FindCompany;
import com.mellabex.library.configs.AppPreferenceActivity;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.model.Customer;
import com.mellabex.library.otheractivities.About;
import com.mellabex.library.otheractivities.Favourites;
import com.mellabex.library.viewsutils.UIUtils;

public class MenuListView extends ListView implements AdapterView.OnItemClickListener {
	/**
	 * Tap count at which preferences open; since the count starts at -1, this is reached on the
	 * fifth About tap in a row.
	 */
	private static final int NUM_TIMES_FOR_PREF = 4;
	private DrawerLayout mDrawerLayout = null;
	/**
	 * -1 means no About tap yet; the first About tap makes it 0.
	 */
	private int mCurrentTapCount = -1;

	public MenuListView(Context context, DrawerLayout drawerLayout) {
		super(context);
		this.mDrawerLayout = drawerLayout;

		this.setBackgroundColor(DynamicColors.getHomeMenuBackgroundUnselected(getResources()));
		this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.setDividerHeight(1);
		// Fixed 240dp width converted to pixels, with start gravity, so the list attaches to the
		// start edge that closeDrawer(Gravity.START) targets.
		DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(UIUtils.dipToPixels(getResources(), 240f), LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.START;
		setLayoutParams(params);
		// Shares the static adapter instance; if login state changed since its last build, its
		// rows are rebuilt here.
		setAdapter(MenuListAdapter.getInstance(context));
		setOnItemClickListener(this);

	}

	@SuppressLint("InlinedApi")
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long rowId) {

		String flurryScreen = "";
		MenuListAdapter adapter = (MenuListAdapter) getAdapter();
		// Selection is set before routing, so the highlight changes even when an About tap only
		// closes the drawer.
		adapter.setCurrentSelectedRow(position);
		Intent intent = null;
		int id = (int) adapter.getItemId(position);
		// Tapping any other row breaks the About tap sequence.
		if (MenuRows.ABOUT != id) {
			resetTapCount();
		}

		switch (id) {
			case MenuRows.PROFILE:
				if (Customer.isLoggedIn()) {
					intent = new Intent(getContext(), CustomerSummary.class);
					intent.putExtra("menu_on", true);
				} else {
					intent = new Intent(getContext(), LoginRegisterV2Activity.class);
					intent.putExtra("sign_in", true);
					intent.putExtra("menu_on", true);
				}
				flurryScreen = "My Profile";
				break;

			case MenuRows.NEW_BOOKING:
				intent = new Intent(getContext(), Map.class);
				intent.putExtra("menu_on", true);
				intent.putExtra("isStart", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				flurryScreen = "New Booking";
				break;

			case MenuRows.BOOKINGS_LIST:
				intent = new Intent(getContext(), BookingsList.class);
				intent.putExtra("menu_on", true);
				flurryScreen = "My Bookings";
				break;

			case MenuRows.CAB_CREDIT:
				intent = new Intent(getContext(), CabCredit.class);
				intent.putExtra("menu_on", true);
				flurryScreen = "Cab Credit";
				break;

			case MenuRows.FIND_COMPANY:
				intent = new Intent(getContext(), FindCompany.class);
				intent.putExtra("menu_on", true);
				flurryScreen = "Find Company";
				break;
			case MenuRows.FAVOURITES:
				intent = new Intent(getContext(), Favourites.class);
				intent.putExtra("menu_on", true);
				flurryScreen = "Favourites";
				break;

			case MenuRows.ABOUT:
				// Repeated taps on About open the preferences screen
				mCurrentTapCount++;
				// Count sequence: the first tap (0) opens About, taps two to four (1 to 3) only
				// close the drawer, and the fifth tap (4) opens preferences and restarts the
				// count.
				if (mCurrentTapCount >= NUM_TIMES_FOR_PREF) {
					intent = new Intent(getContext(), AppPreferenceActivity.class);
					resetTapCount();
				} else if (mCurrentTapCount != 0) {
					mDrawerLayout.closeDrawer(Gravity.START);
					return;
				}
				else {
					intent = new Intent(getContext(), About.class);
					intent.putExtra("menu_on", true);
				}
				flurryScreen = "About";
				break;
		}
		// The title is the support action bar's in a UbiActivity, the activity's own in a
		// UbiMapActivity. The event is sent only for a non-empty title.
		String screenName = "" + (getContext() instanceof UbiActivity ? ((UbiActivity) getContext()).getSupportActionBar().getTitle() : ((Activity) getContext()).getTitle());
		if (screenName != null && !screenName.equalsIgnoreCase("")) {
			UbiAnalytics.getInstance().trackEvent(screenName, "Menu", flurryScreen, "");
		}
		// Single top reuses the target activity when it is already on top instead of stacking
		// another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getContext().startActivity(intent);
		mDrawerLayout.closeDrawer(Gravity.START);
	}

	private void resetTapCount() {
		mCurrentTapCount = -1;
	}

	/**
	 * Returns to the booking map as home: navigateUpTo with clear-top finishes the activities
	 * above an existing map instance, and single top reuses that instance. The context must be an
	 * Activity because of the cast.
	 */
	public static void goToHome(Context context) {
		Intent intent = new Intent(context, Map.class);
		intent.putExtra("menu_on", true);
		intent.putExtra("isStart", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NavUtils.navigateUpTo((Activity) context, intent);
	}

	private static void setMenuSelectedRow(Context context, int row) {
		// Going through getInstance also rebuilds the rows first if login state has changed.
		MenuListAdapter adapter = MenuListAdapter.getInstance(context);
		adapter.setCurrentSelectedRow(row);
	}

	public static void selectProfileRow(Context context) {
		// Position 0, which always holds the profile row.
		setMenuSelectedRow(context, MenuRows.PROFILE);
	}

	public static void reset(Context context) {
		MenuListAdapter adapter = MenuListAdapter.getInstance(context);
		adapter.reset();
	}

	public static void goUpToBookingList(Context context) {
		// Value 2 is used as a position; the bookings row is at index 2 whenever the user is
		// logged in.
		setMenuSelectedRow(context, MenuRows.BOOKINGS_LIST);

		Intent goUp = new Intent(context, BookingsList.class);
		goUp.putExtra("menu_on", true);
		// No history keeps this bookings list out of the back stack once the user leaves it.
		goUp.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(goUp);
	}

}
