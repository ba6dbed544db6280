package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.viewsutils.IconFontUtils;

/**
 * {@link UbiDeleteIconView} shows the cancel glyph, the tap target that removes a place from the
 * favourites.
 * 
 */
public class UbiDeleteIconView extends IconView {

	public UbiDeleteIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setText(IconFontUtils.getCancelIcon());
		setTextColor(DynamicColors.getDarkerTextColor(getResources()));
	}

}
