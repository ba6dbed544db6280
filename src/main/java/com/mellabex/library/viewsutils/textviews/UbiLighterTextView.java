package com.mellabex.library.viewsutils.textviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;

/**
 * {@link UbiLighterTextView} is a {@link UbiTextView} in the lighter text colour of the app configuration.
 * 
 */
public class UbiLighterTextView extends UbiTextView {

	public UbiLighterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTextColor(DynamicColors.getLighterTextColor(getResources()));
	}

}
