package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.appconfig.DynamicDrawables;

/**
 * {@link UbiIconFontActionButton} is a wrapper of UbiButton that we have
 * customized so it can display an icon font as text along with its background
 * and text colors, according to system's appConfig.
 * 
 */
public class UbiIconFontActionButton extends UbiIconFontButton {

	public UbiIconFontActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		// This runs after the parent constructor, so the action background and text color replace
		// any styling set by UbiIconFontButton.
		setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
		setTextColor(DynamicColors.getActionButtonTextAndIconColor(getResources()));
	}

}
