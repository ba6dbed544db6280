package com.mellabex.library.booking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * Builds a popup over the map that shows the selected pickup or drop-off address with edit,
 * refresh and search buttons. It has two layouts. The normal one shows a header and the address
 * text on smoked_glass. The dragging one shows only a drag message on smoked_glass_dragging. Each
 * status method, apart from showDraggingMap and showDropOff, first calls hideDraggingMap to
 * restore the normal layout and then sets the text and the refresh and edit buttons.
 */
public class SelectedPlacePopup extends LinearLayout {

	public SelectedPlacePopup(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			View.inflate(context, R.layout.b_selectedplacepopup, this);
			// Refresh gets the action button style; edit and search get the standard style.
			getRefreshButton().setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
			getEditButton().setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
			getSearchButton().setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
		}
	}


	public ImageButton getEditButton() {
		return (ImageButton) findViewById(R.id.popupEdit);
	}


	public ImageButton getRefreshButton() {
		return (ImageButton) findViewById(R.id.popupRefresh);
	}

	public ImageButton getSearchButton() {
		return (ImageButton) findViewById(R.id.toSearch);
	}



	/**
	 * place must be non-null; its address is shown without postcode and city. pickUp chooses the
	 * pickup or drop-off header.
	 */
	public void showLocation(PlaceData place, boolean pickUp){
		hideDraggingMap();
		UbiTextView tv = (UbiTextView) findViewById(R.id.popupText);
        tv.setText(place.getFullAddressWithoutPostcodeAndCity());
		UbiTextView tvH= (UbiTextView) findViewById(R.id.popupTextHeader);
		if (pickUp)
			tvH.setText(getResources().getString(R.string.b_v_spp_pickup));
		else
			tvH.setText(getResources().getString(R.string.b_v_spp_dropoff));
		getRefreshButton().setVisibility(View.GONE);
		getEditButton().setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the edit, search and refresh buttons, the header and the address text, and shows a
	 * drag message chosen by pickUp. Only hideDraggingMap makes the search button visible again.
	 */
	public void showDraggingMap(boolean pickUp){
		RelativeLayout RL = (RelativeLayout) findViewById(R.id.selectedPlacePopupRL);
		RL.setBackgroundDrawable(getResources().getDrawable(R.drawable.smoked_glass_dragging));
		getEditButton().setVisibility(View.GONE);
		getSearchButton().setVisibility(View.GONE);
		UbiTextView tv = (UbiTextView)  findViewById(R.id.popupText);
		UbiTextView tvH= (UbiTextView)  findViewById(R.id.popupTextHeader);
		tv.setVisibility(View.GONE);
		tvH.setVisibility(View.GONE);
		UbiTextView tvD= (UbiTextView)  findViewById(R.id.popupDragging);
		tvD.setVisibility(View.VISIBLE);
		if (pickUp)
			tvD.setText(getResources().getString(R.string.b_v_spp_pickup_dragging));
		else
			tvD.setText(getResources().getString(R.string.b_v_spp_dropoff_dragging));

		getRefreshButton().setVisibility(View.GONE);
	}

	/**
	 * Makes edit and search visible and shows the text views again, but leaves refresh as it was.
	 * The callers set refresh themselves afterwards.
	 */
	public void hideDraggingMap(){
		RelativeLayout RL = (RelativeLayout) findViewById(R.id.selectedPlacePopupRL);
		RL.setBackgroundDrawable(getResources().getDrawable(R.drawable.smoked_glass));
		getEditButton().setVisibility(View.VISIBLE);
		getSearchButton().setVisibility(View.VISIBLE);
		UbiTextView tv = (UbiTextView)  findViewById(R.id.popupText);
		UbiTextView tvH= (UbiTextView)  findViewById(R.id.popupTextHeader);
		tv.setVisibility(View.VISIBLE);
		tvH.setVisibility(View.VISIBLE);
		UbiTextView tvD= (UbiTextView)  findViewById(R.id.popupDragging);
		tvD.setVisibility(View.GONE);
	}

	/**
	 * Changes only the header; the address text and the buttons are untouched.
	 */
	public void showDropOff(){
		UbiTextView tvH= (UbiTextView)  findViewById(R.id.popupTextHeader);
		tvH.setText(getResources().getString(R.string.b_v_spp_dropoff));
	}
	
	/**
	 * Edit stays visible from hideDraggingMap while the address is fetched; refresh is hidden.
	 */
	public void showGettingAddress(){
		hideDraggingMap();
		UbiTextView tv = (UbiTextView)  findViewById(R.id.popupText);
		tv.setText(getResources().getString(R.string.b_v_spp_gettingaddress));
		getRefreshButton().setVisibility(View.GONE);
	}

	/**
	 * Both refresh and edit are GONE, so this error offers no button beyond search.
	 */
	public void showProblemGettingAddress(){
		hideDraggingMap();
		UbiTextView tv = (UbiTextView)  findViewById(R.id.popupText);
		tv.setText(getResources().getString(R.string.b_v_spp_gettingaddress_error));
		getRefreshButton().setVisibility(View.GONE);
		getEditButton().setVisibility(View.GONE);
	}
	
	/**
	 * Unlike the general error above, this shows refresh, and edit becomes INVISIBLE, so it keeps
	 * its space in the layout.
	 */
	public void showProblemGettingAddressInternet(){
		hideDraggingMap();
		UbiTextView tv = (UbiTextView)  findViewById(R.id.popupText);
		tv.setText(getResources().getString(R.string.b_v_spp_gettingaddress_error_internet));
		getRefreshButton().setVisibility(View.VISIBLE);
		getEditButton().setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Same buttons as showLocation: edit shown, refresh hidden.
	 */
	public void showRetrievingUserLocation(){
		hideDraggingMap();
		UbiTextView tv = (UbiTextView)  findViewById(R.id.popupText);
		tv.setText(getResources().getString(R.string.b_v_spp_gettinguserlocation));
		getRefreshButton().setVisibility(View.GONE);
		getEditButton().setVisibility(View.VISIBLE);
	}
}
