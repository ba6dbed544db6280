package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;

/**
 * {@link UbiSearchIconView} shows the icon of a search category (action bar tabs and result rows)
 * in the coloured item colour.
 * 
 */
public class UbiSearchIconView extends IconView {

	public UbiSearchIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTextColor(DynamicColors.getColouredItem(getResources()));
	}

}
