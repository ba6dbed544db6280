/*
 * Address detail editor that inflates its own layout and starts hidden. A caller passes a place to
 * showExistingPlaceData, which fills the fields, shows the view and raises the keyboard. The
 * caller then checks isDataComplete, calls showIncompleteDataMessage when it fails, and reads the
 * edits back with saveData, which writes them into that same place object.
 */
package com.mellabex.library.antique;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class PlaceEdit extends LinearLayout {
    private PlaceData mPlace;
    private UbiTextView mStreet;
    
    private UbiTextView mMessage;
    
    private UbiEditText mBuildingDetails;
    private UbiEditText mStreetNumber;

    /**
     * Holds the forSelection flag from the last showExistingPlaceData call, which forSelection()
     * returns unchanged.
     */
    private boolean mSelect;
    // Context used to open the soft input method
    private Context mContext;
    /**
     * Tracks visibility only for changes made through show and hide.
     */
    private boolean mIsVisible;

    public PlaceEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // The layout is inflated with this view as its root, so the findViewById calls below
            // search inside it.
            inflate(context, R.layout.b_placeedit, this);
        }
        hide();
        mContext = context;

        mStreet = (UbiTextView) findViewById(R.id.street);
        mMessage = (UbiTextView) findViewById(R.id.message);
        mBuildingDetails = (UbiEditText) findViewById(R.id.buildingDetails);
        mStreetNumber = (UbiEditText) findViewById(R.id.streetNumber);
    }

    public boolean forSelection() {
        return mSelect;
    }

    public UbiStandardButton getCancelButton() {
        return (UbiStandardButton) findViewById(R.id.cancelPlaceEdit);
    }

    public UbiActionButton getDoneButton() {
        return (UbiActionButton) findViewById(R.id.donePlaceEdit);
    }

    public void showExistingPlaceData(final PlaceData _data, final boolean forSelection) {
        mMessage.setVisibility(GONE);
        mSelect = forSelection;
        mPlace = _data;
        // Builds "street postcode" and skips any null part: street "High St" with a null postcode
        // gives "High St " with a trailing space, and both null give an empty line.
        String buffer = "";
        if(_data.getStreet() != null) {
            buffer = _data.getStreet() + " ";
        }
        buffer += (_data.getPostcode() != null) ? _data.getPostcode() : "";
        mStreet.setText(buffer);
        mBuildingDetails.setText(_data.getBuildingDetails());
        mStreetNumber.setText(_data.getStreetNumber());
        show();
        mBuildingDetails.requestFocus();
        final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the soft keyboard on the building details field straight away, without
        // waiting for the user to tap it.
        imm.showSoftInput(mBuildingDetails, InputMethodManager.SHOW_FORCED);
    }

    public boolean isDataComplete() {
        // Incomplete only when both fields are blank after trimming; either one filled, such as a
        // street number of "12" with no building details, counts as complete and also hides the
        // warning message.
        if (mStreetNumber.getText().toString().trim().equals("") && mBuildingDetails.getText().toString().trim().equals("")) {
            return false;
        } else {
            mMessage.setVisibility(GONE);
            return true;
        }
    }

    public void showIncompleteDataMessage() {
        mMessage.setVisibility(View.VISIBLE);
    }

    public PlaceData saveData() {
        // Requires showExistingPlaceData to have set mPlace first; values are trimmed, and the
        // returned object is the one originally passed in, now changed.
        mPlace.setBuildingDetails(mBuildingDetails.getText().toString().trim());
        mPlace.setStreetNumber(mStreetNumber.getText().toString().trim());
        return mPlace;
    }

    public void show() {
        mIsVisible = true;
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        mIsVisible = false;
        setVisibility(View.GONE);
    }
    
    public boolean isVisible() {
    	return mIsVisible;
    }
}
