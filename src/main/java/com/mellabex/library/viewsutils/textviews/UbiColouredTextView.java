package com.mellabex.library.viewsutils.textviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;

/**
 * {@link UbiColouredTextView} is a {@link UbiTextView} in the coloured text colour of the app configuration.
 * 
 */
public class UbiColouredTextView extends UbiTextView {

	public UbiColouredTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTextColor(DynamicColors.getColoredTextColor(getResources()));
	}

}
