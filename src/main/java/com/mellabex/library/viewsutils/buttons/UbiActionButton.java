package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;

/**
 * This class extends the {@link UbiButton} and is responsible for styling the
 * action buttons presented in the system, based on the dynamic colors and
 * drawables defined.
 * 
 */
public class UbiActionButton extends UbiButton {

	public UbiActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Background and text color both come from the dynamic action styling.
		// UbiIconFontActionButton applies the same pair.
		setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
		setTextColor(DynamicColors.getActionButtonTextAndIconColor(getResources()));
	}

}
