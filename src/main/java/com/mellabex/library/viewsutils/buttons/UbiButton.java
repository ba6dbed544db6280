package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.mellabex.library.MellabexLib;

/**
 * {@link UbiButton} is the wrapper of Button that every Ubi button extends. It shows its text in
 * the app font (MellabexLib.APP_FONT); the subclasses set the background and the colours.
 * 
 */
public class UbiButton extends Button {

	public UbiButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Without the font file APP_FONT stays null and the default font is kept.
		if (MellabexLib.APP_FONT != null) {
			Typeface current = getTypeface();
			setTypeface(MellabexLib.APP_FONT, current != null ? current.getStyle() : Typeface.NORMAL);
		}
	}

}
