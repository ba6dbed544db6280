package com.mellabex.library.viewsutils;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mellabex.library.appconfig.DynamicColors;

/**
 * {@link UbiEditText} is a wrappper of EditText that we have so we can specify
 * different behavior/styles to our standard EditText across the app.
 * 
 */
public class UbiEditText extends EditText {

	public UbiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The dynamic text color is applied only from API 11 on. Older versions keep the theme's
		// color.
		if (Build.VERSION.SDK_INT >= 11) {
			setTextColor(DynamicColors.getEditTextTextColor(getResources()));
		}
	}

}
