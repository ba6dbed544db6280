package com.mellabex.library.viewsutils.textviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;

/**
 * {@link UbiDialogTextView} is a {@link UbiTextView} in the dialog message text colour of the app configuration.
 * 
 */
public class UbiDialogTextView extends UbiTextView {

	public UbiDialogTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTextColor(DynamicColors.getDialogMessageTextColor(getResources()));
	}

}
