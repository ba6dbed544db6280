package com.mellabex.library.viewsutils.textviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mellabex.library.MellabexLib;

/**
 * {@link UbiTextView} is a wrapper of TextView that shows its text in the app font
 * (MellabexLib.APP_FONT). The colour stays the one the layout or the caller sets; the subclasses
 * apply their DynamicColors colour.
 * 
 */
public class UbiTextView extends TextView {

	public UbiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Without the font file APP_FONT stays null and the default font is kept. The style of
		// the layout (bold, italic) is kept with the app font.
		if (MellabexLib.APP_FONT != null) {
			Typeface current = getTypeface();
			setTypeface(MellabexLib.APP_FONT, current != null ? current.getStyle() : Typeface.NORMAL);
		}
	}

}
