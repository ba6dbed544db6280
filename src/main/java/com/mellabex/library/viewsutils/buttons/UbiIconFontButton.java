package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.viewsutils.IconFontUtils;

/**
 * {@link UbiIconFontButton} is a {@link UbiButton} drawn in the icon font, so icon_font_* text
 * shows as glyphs.
 * 
 */
public class UbiIconFontButton extends UbiButton {

	public UbiIconFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTypeface(IconFontUtils.getIconFontTypeface());
	}

}
