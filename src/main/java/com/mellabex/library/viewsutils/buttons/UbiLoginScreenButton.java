/*
 * Login screen button with a transparent background, dark gray text and a right-arrow icon drawn
 * after the text.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicDrawables;
import com.mellabex.library.viewsutils.IconFontUtils;

public class UbiLoginScreenButton extends UbiButton {

	public UbiLoginScreenButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Gets the drawable for the arrow icon
		BitmapDrawable arrow = DynamicDrawables.getDrawableWith(IconFontUtils.getRightArrowIcon(), 30);
		// Passing null for the left, top and bottom slots places the arrow only at the right end,
		// sized by its own bounds.
		setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
		
		setBackgroundDrawable(DynamicDrawables.getButtonTransparent(getResources()));
		setTextColor(context.getResources().getColor(R.color.darkgray));
	}

}
