package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicDrawables;

/**
 * This class extends the {@link UbiButton} and is responsible for styling the
 * payment buttons in the Mellabex system based on dynamic resources
 * 
 */
public class UbiPaymentButton extends UbiButton {

	public UbiPaymentButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// This single background is shared by every payment button. Subclasses set only text and
		// color.
		setBackgroundDrawable(DynamicDrawables.getPaymentButtonSingleBackground(getResources()));
	}

}
