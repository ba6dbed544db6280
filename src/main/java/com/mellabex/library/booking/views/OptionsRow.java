package com.mellabex.library.booking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.mellabex.library.R;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.appconfig.DynamicColors;
import com.mellabex.library.viewsutils.iconviews.IconView;
import com.mellabex.library.viewsutils.textviews.UbiDarkerTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * Shows a row with a seek bar for choosing the passenger or luggage count. A shared listener
 * mirrors the seek bar's progress into a value label and logs an analytics event for each change.
 * In passenger mode the listener raises 0 to 1. setOptionRowType must be called after construction
 * to set the range, the starting value, the title and the icon.
 */
public class OptionsRow extends LinearLayout {

	/**
	 * Passed to setMax as the upper end of the range; updateMaxValue can replace it later.
	 */
	public static final int MAX_PASSENGER = 8;
	public static final int MAX_LUGGAGE = 8;
	public static final int PASSENGER_TYPE = 0;
	public static final int LUGGAGE_TYPE = 1;

	private SeekBar mSeekBarSB = null;
	private UbiTextView mSeekBarValueTV = null;
	private IconView mIconIV = null;
	private UbiDarkerTextView mTitleTV = null;

	private int mOptionType = PASSENGER_TYPE;

	/**
	 * SeekBar also calls onProgressChanged when progress is set from code, and fromUser is not
	 * checked, so programmatic changes log events too.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener    = (new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// In passenger mode a count below one is pushed back up. Reading getProgress() below,
			// rather than the progress argument, makes the label and the event show the clamped
			// value: a drag to 0 shows 1.
			if (progress == 0 && mOptionType == PASSENGER_TYPE){
				mSeekBarSB.setProgress(1);
			}
			mSeekBarValueTV.setText("" + mSeekBarSB.getProgress());
			String type = "Passengers";
			if (mOptionType != PASSENGER_TYPE ){
				type = "Luggage";
			}
			// Event category and action are fixed; the label names the row type and the value is
			// the count as a string.
			UbiAnalytics.getInstance().trackEvent("New Booking", "Passengers and Luggage", type, mSeekBarSB.getProgress() + "");
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) { }
	});

	public OptionsRow(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			View.inflate(context, R.layout.b_booking_options_row, this);

			mSeekBarSB = (SeekBar) findViewById(R.id.booking_options_SB);
			mSeekBarSB.setOnSeekBarChangeListener(seekBarListener);
			mSeekBarValueTV = (UbiTextView) findViewById(R.id.booking_options_sb_value_TV);
			mIconIV = (IconView) findViewById(R.id.booking_options_iconIV);
			mTitleTV = (UbiDarkerTextView) findViewById(R.id.booking_options_title_TV);
			
			mIconIV.setTextColor(DynamicColors.getStandardButtonTextAndIconColor(getResources()));
			mSeekBarValueTV.setTextColor(DynamicColors.getStandardButtonTextAndIconColor(getResources()));
		}
	}

	/**
	 * Any type other than PASSENGER_TYPE sets up a luggage row. Passenger rows start at 1 and
	 * luggage rows at 0, each with a maximum of 8.
	 */
	public void setOptionRowType(int type){
		if (type == PASSENGER_TYPE){
			mOptionType = PASSENGER_TYPE;
			mSeekBarSB.setMax(MAX_PASSENGER);
			mSeekBarSB.setProgress(1);
			mSeekBarValueTV.setText("" + mSeekBarSB.getProgress());
			mTitleTV.setText(R.string.b_nb_passengers);
			mIconIV.setText(R.string.icon_font_passengers);
		} else{
			mOptionType = LUGGAGE_TYPE;
			mSeekBarSB.setMax(MAX_LUGGAGE);
			mSeekBarSB.setProgress(0);
			mSeekBarValueTV.setText("" + mSeekBarSB.getProgress());
			mTitleTV.setText(R.string.b_nb_luggage);
			mIconIV.setText(R.string.icon_font_luggage);
		}
	}

	/**
	 * SeekBar keeps progress within 0..max, so for example 12 on a row with max 8 shows 8; in
	 * passenger mode 0 becomes 1 through the listener.
	 */
	public void setOptionValue(int value){
		mSeekBarSB.setProgress(value);
		mSeekBarValueTV.setText("" + mSeekBarSB.getProgress());
	}

	public int getOptionValue(){
		return mSeekBarSB.getProgress();
	}

	/**
	 * Changes only the range; the title, the icon and the row type stay as they are.
	 */
	public void updateMaxValue(int max){
		mSeekBarSB.setMax(max);
	}
}
