/*
 * Shows a pickup or drop-off address in a bordered bar that switches between four states: an
 * address shown, a search under way with a spinner, an error with a refresh icon, and waiting for
 * the user's location. Only the type and selection flags are kept in fields. Searching and error
 * mode are not stored; they are read back from whether the progress bar or refresh button is
 * visible. So the show and set methods must keep those two visibilities in step with the state
 * they present. Call setAddressBarType after construction so the icon matches the type.
 */
package com.mellabex.library.booking.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.buttons.UbiButton;

import java.util.Calendar;

public class NewBookingAddressBar extends RelativeLayout {

	/**
	 * Type codes for mType; setAddressBarType tests only for FROM, so any other value, TO
	 * included, gets the drop-off icon.
	 */
	public static final int FROM_ADDRESSBAR_TYPE = 0;
	public static final int TO_ADDRESSBAR_TYPE   = 1;


	private int mType = FROM_ADDRESSBAR_TYPE;
	private boolean mIsSelected = false;
	private RelativeLayout mOuterRL = null;
	private ImageView mTypeTo = null;
	/**
	 * Epoch milliseconds of the last setAddress call, or 0 before the first; the searching and
	 * error methods leave it unchanged.
	 */
	private long mLastUpdatedTimeStamp = 0;

	public NewBookingAddressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The children are found only in this branch; mOuterRL and mTypeTo stay null if it is
		// skipped.
		if (inflater != null) {
			View.inflate(context, R.layout.b_newbooking_addressbar, this);
			mOuterRL = (RelativeLayout)  findViewById(R.id.b_nb_addbar_rl);
			mTypeTo = (ImageView)  findViewById(R.id.b_nb_typeIV);

			// Starts with the same grey-border drawable that setSelection(false) applies, so a new
			// bar looks unselected.
			mOuterRL.setBackgroundDrawable(DynamicDrawables.getBoxWhiteGreyBorder(getResources()));
			getEditButton().setTextColor(DynamicColors.getAddressBarBorderContent(getResources()));
			getAddressBarButton().setTextColor(DynamicColors.getAddressBarBorderContent(getResources()));
			// setPadding takes pixels, so the 24 dip left padding is converted first.
			getAddressBarButton().setPadding(UIUtils.dipToPixels(getResources(), 24.0F), 0, 0, 0);
			getAddressBarButton().setTypeface(getAddressBarButton().getTypeface(), Typeface.BOLD);

			// The refresh button draws its text in the icon font, so the text set next renders as
			// a glyph rather than letters.
			getRefreshButton().setTypeface(IconFontUtils.getIconFontTypeface());
			getRefreshButton().setText(IconFontUtils.getRefreshIcon());
		}
	}
	
	public void setAddressBarType(int whichType){
		mType = whichType;
		if(mType == FROM_ADDRESSBAR_TYPE){
			mTypeTo.setImageDrawable(getResources().getDrawable(R.drawable.pickupmapicon));
		} else{
			mTypeTo.setImageDrawable(getResources().getDrawable(R.drawable.dropoffmapicon));
		}
	}
	
	/**
	 * Each getter looks its child up by id on every call instead of caching it.
	 */
	public UbiButton getRefreshButton() {
		return (UbiButton) findViewById(R.id.b_nb_addbar_refreshIB);
	}

	public UbiButton getAddressBarButton() {
		return (UbiButton) findViewById(R.id.b_nb_addbar_addressB);
	}

	public UbiButton getEditButton() {
		return (UbiButton) findViewById(R.id.b_nb_addbar_editB);
	}

	public ProgressBar getProgressBar() {
		return (ProgressBar) findViewById(R.id.b_nb_addbar_progressPB);
	}

	public RelativeLayout getRightButton() {
		return (RelativeLayout) findViewById(R.id.b_nb_right_button);
	}

	public ImageView getDivider() {
		return (ImageView) findViewById(R.id.b_nb_addbar_divider);
	}
	
	/**
	 * Only swaps the outer border drawable; the flag feeds isSelected below.
	 */
	public void setSelection(boolean selected){
		mIsSelected = selected;
		if (selected){
			// show that the address bar is selected
			mOuterRL.setBackgroundDrawable(DynamicDrawables.getAddressbarBoxWhiteBlueBorder(getResources()));
		} else{
			// show that the address bar is  not selected
			mOuterRL.setBackgroundDrawable(DynamicDrawables.getBoxWhiteGreyBorder(getResources()));
		}
	}
	
	/**
	 * Reports mIsSelected, not the state set through View.setSelected.
	 */
	@Override
	public boolean isSelected(){
		return mIsSelected;
		
	}
	
	/**
	 * A null or empty address shows the placeholder caption and hides the edit control, right
	 * button and divider. The edit button becomes INVISIBLE and keeps its space, while the other
	 * two become GONE and collapse.
	 */
	public void setAddress(String address){
		// Display the pick up/destination address on the address bar
		if (address == null || address.equalsIgnoreCase("")){
			address = getResources().getString(R.string.b_nb_add_bar_no_address_caption);
            getEditButton().setVisibility(View.INVISIBLE);
            getRightButton().setVisibility(View.GONE);
            getDivider().setVisibility(View.GONE);
		} else{
            getEditButton().setVisibility(View.VISIBLE);
            getRightButton().setVisibility(View.VISIBLE);
            getDivider().setVisibility(View.VISIBLE);
        }
		
		setEditButtonToEdit();
		String addressToBeDisplayed = ""; 
		if (mType == FROM_ADDRESSBAR_TYPE){
			addressToBeDisplayed = "" + address;
		} else{
			addressToBeDisplayed = ""  + address;
		}

		// Hiding both the progress bar and the refresh button makes isSearching and isInErrorMode
		// return false once an address is set.
		getProgressBar().setVisibility(View.INVISIBLE);
		getRefreshButton().setVisibility(View.INVISIBLE);
 		getAddressBarButton().setText(addressToBeDisplayed);
		// Stamped even when the placeholder caption was shown.
		mLastUpdatedTimeStamp = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Making the progress bar visible is what makes isSearching return true; the divider and the
	 * timestamp are left as they were.
	 */
	public void setSearching(){
		// Indicate that the address bar is searching for the location's address
		getAddressBarButton().setText(MellabexLib.app.getString(R.string.b_nb_searching));
		getEditButton().setVisibility(View.INVISIBLE);
		getProgressBar().setVisibility(View.VISIBLE);
		getRefreshButton().setVisibility(View.INVISIBLE);
        getRightButton().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Searching is inferred from the spinner's visibility, so any method that hides it ends the
	 * searching state.
	 */
	public boolean isSearching(){
		return getProgressBar().getVisibility() == View.VISIBLE;
	}
	
	public int getAddressBarType(){
		return mType;
	}

	private void setEditButtonToError(){
	}
	
	private void setEditButtonToEdit(){
	}

	/**
	 * Showing the refresh button puts the bar into error mode for isInErrorMode; it differs from
	 * the internet variant only in its message.
	 */
	public void showProblemGettingAddress(){
		// Indicates that there is a problem getting this pickup/destination address
		setEditButtonToError();
		getAddressBarButton().setText(getResources().getString(R.string.b_v_spp_gettingaddress_error));
		getProgressBar().setVisibility(View.INVISIBLE);
		getEditButton().setVisibility(View.INVISIBLE);
		getRefreshButton().setVisibility(View.VISIBLE);
        getRightButton().setVisibility(View.VISIBLE);
        getDivider().setVisibility(View.VISIBLE);
	}
	
	public void showProblemGettingAddressInternet(){
		// Indicates that there is an internet connectivity problem preventing fetching the address in selected location
		setEditButtonToError();
		getAddressBarButton().setText(getResources().getString(R.string.b_v_spp_gettingaddress_error_internet));
		getProgressBar().setVisibility(View.INVISIBLE);
		getEditButton().setVisibility(View.INVISIBLE);
		getRefreshButton().setVisibility(View.VISIBLE);
        getRightButton().setVisibility(View.VISIBLE);
        getDivider().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Leaves the refresh button's visibility untouched, so isInErrorMode keeps whatever the
	 * previous call set; the edit button is shown.
	 */
	public void showRetrievingUserLocation(){
		// Indicates that there is no GPS locks or not able to determine the location of user yet
		setEditButtonToError();
		getAddressBarButton().setText(getResources().getString(R.string.b_v_spp_gettinguserlocation));
		getProgressBar().setVisibility(View.INVISIBLE);
		getEditButton().setVisibility(View.VISIBLE);
        getRightButton().setVisibility(View.VISIBLE);
        getDivider().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Error mode is inferred from the refresh button: true after either showProblem method, false
	 * after setAddress or setSearching.
	 */
	public boolean isInErrorMode(){
		return getRefreshButton().getVisibility() ==View.VISIBLE;
	}

	
	public long getLastUpdatedTimeStamp(){
		return mLastUpdatedTimeStamp;
	}
}
