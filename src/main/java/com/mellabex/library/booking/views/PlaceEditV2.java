package com.mellabex.library.booking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * Provides a panel for refining a place. It shows the address as text above fields for house
 * number, building details and extra instructions to the driver. The panel is hidden when built.
 * showExistingPlaceData makes it visible, clears every field and then fills in what the given
 * PlaceData holds. Callers read the entered values back through the field getters, which look the
 * views up by id on each call.
 */
public class PlaceEditV2 extends LinearLayout {
	private UbiTextView mAddressTV = null;

	public PlaceEditV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			View.inflate(context, R.layout.b_placeedit_v2, this);
			mAddressTV        = (UbiTextView) findViewById(R.id.b_nb_pe_title_address_tv);
			mAddressTV.setOnClickListener(null);
		}
		// Runs outside the inflater check, so the panel starts GONE in every case.
		hidePlaceEdit();
	}

	public UbiActionButton getDoneButton() {
		return (UbiActionButton) findViewById(R.id.b_nb_pe_done_b);
	}

	/**
	 * Checks only this view's own flag, not whether its parents are shown.
	 */
	public boolean isVisible(){
		return getVisibility() == View.VISIBLE;
	}

	public void hidePlaceEdit() {
		setVisibility(View.GONE);
	}

	public UbiEditText getBuildingDetailsUbiEditText() {
		return (UbiEditText) findViewById(R.id.b_nb_pe_bulding_details_et);
	}


	public UbiEditText getHouseNoUbiEditText() {
		return (UbiEditText) findViewById(R.id.b_nb_pe_house_number_et);
	}

	public UbiEditText getExtraInstructionsToDriverUbiEditText() {
		return (UbiEditText) findViewById(R.id.b_nb_pe_extra_instructions_et);
	}

	public void hideBuildingDetails(){
		getBuildingDetailsUbiEditText().setVisibility(View.GONE);
	}

	public void showBuildingDetails(){
		getBuildingDetailsUbiEditText().setVisibility(View.VISIBLE);
	}


	/**
	 * A null value leaves the field's current text. Call this after showExistingPlaceData, since
	 * that method clears the field.
	 */
	public void showExtraInstructions(String extraInstructions){
		if (extraInstructions != null){
			getExtraInstructionsToDriverUbiEditText().setText(extraInstructions);
		}
	}



	/**
	 * The type is compared case-insensitively with the b_pe_type_to string. A match hides the
	 * instructions field; any other string shows it. type must be non-null. Fields are cleared
	 * first, so nothing from an earlier place remains when the new place lacks a value. With a
	 * null place the fields stay empty. Focus goes to the house-number field.
	 */
	public void showExistingPlaceData(String type, PlaceData place){
		setVisibility(View.VISIBLE);
		initializeDisplay();
		if (type.equalsIgnoreCase(getResources().getString(R.string.b_pe_type_to))){
			if (place != null){
				displayToAddress(place.getFullAddressWithoutRefineDetails());
			}
			getExtraInstructionsToDriverUbiEditText().setVisibility(View.GONE);
		}else{
			if (place != null){
				displayFromAddress(place.getFullAddressWithoutRefineDetails());
			}	
			getExtraInstructionsToDriverUbiEditText().setVisibility(View.VISIBLE);
		}

		if (place != null){
			showBuildingDetailsIfItExists(place);
		}
		getHouseNoUbiEditText().requestFocus();
	}

	/**
	 * Null or empty values skip setText, leaving those fields as initializeDisplay cleared them.
	 */
	private void showBuildingDetailsIfItExists(PlaceData place){
		String buildingDetails = place.getBuildingDetails();
		String houseNo         = place.getStreetNumber();
		if (buildingDetails != null && (!buildingDetails.equalsIgnoreCase(""))){
			getBuildingDetailsUbiEditText().setText(buildingDetails);
		}

		if (houseNo != null && (!houseNo.equalsIgnoreCase(""))){
			getHouseNoUbiEditText().setText(houseNo);
		}
	}

	private void displayToAddress(String address){
		mAddressTV.setText("" + address);
	}


	private void displayFromAddress(String address){
		mAddressTV.setText("" + address);
	}

	private void initializeDisplay(){
		getHouseNoUbiEditText().setText("");
		getBuildingDetailsUbiEditText().setText("");
		getExtraInstructionsToDriverUbiEditText().setText("");
	}
}
