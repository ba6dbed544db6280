/*
 * Payment button that keeps the base payment background and only changes the text to the disabled
 * button title color.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.appconfig.DynamicColors;

public class UbiPrepaidPaymentButton extends UbiPaymentButton {

	public UbiPrepaidPaymentButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Set the text color of the button
		setTextColor(DynamicColors.getDisabledButtonTitleColor(getResources()));
	}

}
