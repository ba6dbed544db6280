/*
 * Sets one typeface on every TextView in a view tree, subclasses included, by recursing through
 * ViewGroup children. The first applyFont call loads the typeface from the assets into a static
 * field, and later calls reuse it.
 */
package com.renmezo.ltm.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every text view under a view the app's font, london_tube.ttf from the assets.
 */
public class FontHelper {
	private static Typeface font = null;

	public static void applyFont(View root, Context context) {
		// Only the first call's context is read.
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(), "london_tube.ttf");
		}
		setFont(root);
	}

	private static void setFont(View view) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(font);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setFont(group.getChildAt(i));
			}
		}
	}
}
