package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;

/**
 * This class extends the {@link UbiButton} and is used to style the "normal"
 * button in the app (buttons that don't belong to the group Home,
 * ActionButtons,...)
 * 
 */
public class UbiStandardButton extends UbiButton {

	public UbiStandardButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Standard background with the standard text color, which is the same color UbiHomeButton
		// uses.
		setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
		setTextColor(DynamicColors.getStandardButtonTextAndIconColor(getResources()));
	}

}
