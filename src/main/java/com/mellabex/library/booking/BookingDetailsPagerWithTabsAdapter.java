/*
 * Supplies the pages of the tabbed booking details pager: booking info, driver info and, when
 * location sharing is enabled, a ubiSafe page. The page count follows the same setting that
 * decides the third tab in BookingDetailsv2.
 */
package com.mellabex.library.booking;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mellabex.library.booking.fragments.DriverInfov2;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.trackme.fragments.ubiSafe;
import com.mellabex.library.viewsutils.UIUtils;

public class BookingDetailsPagerWithTabsAdapter extends FragmentStatePagerAdapter{
	private Context mContext = null;

	
	public BookingDetailsPagerWithTabsAdapter(Context context, FragmentManager fm) {
		super(fm);
		mContext = context;
	}

	
	
	@Override
	public Fragment getItem(int i) {
		
		Fragment fragment;
	    // Positions 0 and 1 are fixed, and every other position gets a ubiSafe fragment, which
	    // getCount allows only at position 2.
	    switch(i) {
        case 0:        	
            fragment = UIUtils.getBookingInfoFragment(mContext);
            break;
        case 1: 
        	 fragment = new DriverInfov2();
             break;
		
        default:
        	fragment = new ubiSafe();
            break;
            
    }
    return fragment;
	}

	@Override
	public int getItemPosition(Object object) {  
	   // Makes the pager recreate every page when the data set changes.
	   return POSITION_NONE;  
	}

	
	
	@Override
	public int getCount() {
		return ApplicationConfiguration.getInstance().getFunctionality().isShareMyLocationEnabled() ? 3 : 2;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are empty because the labels come from the action bar tabs.
		return  "";
	}

}
