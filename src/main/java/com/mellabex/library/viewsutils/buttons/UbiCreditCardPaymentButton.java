/*
 * Payment button for card payment that shows a large top label and a smaller second line, built as
 * HTML from string resources, with the text in the disabled button title color.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicColors;

public class UbiCreditCardPaymentButton extends UbiPaymentButton {

	public UbiCreditCardPaymentButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Add the text to the button
		setText(getResources().getString(R.string.b_su_card_top));
		setTextColor(DynamicColors.getDisabledButtonTitleColor(getResources()));
		// getText() here returns the plain top label set just above, so that first setText must
		// come before this one.
		setText(Html.fromHtml(getResources().getString(R.string.b_su_big_font_start) + getText() + getResources().getString(R.string.b_su_big_font_end)
				+ getResources().getString(R.string.b_su_linebreak) + getResources().getString(R.string.b_su_small_font_start)
				+ getResources().getString(R.string.b_su_card_bottom) + getResources().getString(R.string.b_su_small_font_end)));

	}

}
