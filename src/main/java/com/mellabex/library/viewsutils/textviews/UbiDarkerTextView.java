package com.mellabex.library.viewsutils.textviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;

/**
 * {@link UbiDarkerTextView} is a {@link UbiTextView} in the darker text colour of the app configuration.
 * 
 */
public class UbiDarkerTextView extends UbiTextView {

	public UbiDarkerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTextColor(DynamicColors.getDarkerTextColor(getResources()));
	}

}
