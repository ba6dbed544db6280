package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.viewsutils.IconFontUtils;

/**
 * This class extends the {@link UbiButton} and is used to style the buttons of
 * the home screen accordingly.
 * 
 */
public class UbiHomeButton extends UbiButton {

	public UbiHomeButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The icon font typeface lets icon characters in the text render as glyphs. Background and
		// text color follow the dynamic home screen styling.
		setTypeface(IconFontUtils.getIconFontTypeface());
		setBackgroundDrawable(DynamicDrawables.getButtonHomeScreen(getResources()));
		setTextColor(DynamicColors.getStandardButtonTextAndIconColor(getResources()));
	}

}
