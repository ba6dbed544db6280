package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicColors;

/**
 * {@link UbiFavouriteIconView} is the favourite star of a place. It shows the fav_on glyph in the
 * coloured item colour when on and in the lighter text colour when off. It starts off.
 * 
 */
public class UbiFavouriteIconView extends IconView {

	private boolean mIsON = false;

	public UbiFavouriteIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setText(R.string.icon_font_fav_on);
		setOFF();
	}

	public void setON() {
		mIsON = true;
		setTextColor(DynamicColors.getColouredItem(getResources()));
	}

	public void setOFF() {
		mIsON = false;
		setTextColor(DynamicColors.getLighterTextColor(getResources()));
	}

	public boolean isON() {
		return mIsON;
	}

}
