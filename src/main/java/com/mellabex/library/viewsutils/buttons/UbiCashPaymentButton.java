package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.mellabex.library.R;
import com.mellabex.library.appconfig.DynamicColors;

/**
 * This class extends the {@link UbiPaymentButton} and is responsible for
 * styling the cash payment buttons in the Mellabex system based on dynamic
 * resources
 * 
 */
public class UbiCashPaymentButton extends UbiPaymentButton {

	public UbiCashPaymentButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Add the text to the button
		setText(getResources().getString(R.string.b_su_cash_top));
		setTextColor(DynamicColors.getActionButtonTextAndIconColor(getResources()));
		// getText() returns the top label set just above, so that step must come first. The top
		// text goes in the big-font span, then a line break and the bottom text in the small-font
		// span, and the whole string is parsed as HTML.
		setText(Html.fromHtml(getResources().getString(R.string.b_su_big_font_start) + getText() + getResources().getString(R.string.b_su_big_font_end)
				+ getResources().getString(R.string.b_su_linebreak) + getResources().getString(R.string.b_su_small_font_start)
				+ getResources().getString(R.string.b_su_cash_bottom) + getResources().getString(R.string.b_su_small_font_end)));

	}

}
