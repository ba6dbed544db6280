/*
 * Supplies a single page to a pager: getCount fixes the count at one, so getItem ignores its
 * index.
 */
package com.mellabex.library.booking;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mellabex.library.viewsutils.UIUtils;

/**
 * The one-page twin of BookingDetailsPagerWithTabsAdapter: only the booking info page, for
 * BookingDetailsv2 without tabs.
 */
public class BookingDetailsPagerWithoutTabsAdapter extends FragmentStatePagerAdapter {
	private Context mContext = null;

	public BookingDetailsPagerWithoutTabsAdapter(Context context, FragmentManager fm) {
		super(fm);
		mContext = context;
	}

	@Override
	public Fragment getItem(int i) {
		// The fragment comes from UIUtils.getBookingInfoFragment with the context stored by the
		// constructor.
		return UIUtils.getBookingInfoFragment(mContext);
	}

	@Override
	public int getCount() {
		return 1;
	}

}
