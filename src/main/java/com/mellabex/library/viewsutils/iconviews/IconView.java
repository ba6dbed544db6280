package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mellabex.library.viewsutils.IconFontUtils;

/**
 * {@link IconView} is a TextView drawn in the icon font, so its text (an icon_font_* string) shows
 * as an icon glyph. Loading the font here also fills IconFontUtils.FONT.
 * 
 */
public class IconView extends TextView {

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTypeface(IconFontUtils.getIconFontTypeface());
	}

}
