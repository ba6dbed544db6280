package com.mellabex.library.viewsutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.LocaleUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A {@link NumberPicker} that lets the user pick a date, starting from today.
 * 
 */
public class UbiDatePicker extends NumberPicker {

	private static final int NUM_OF_DAYS_TO_BE_DISPLAYED = 365;

	// The string values to be used in the value set
	private String[] mDates;

	public UbiDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDates = getDatesForTimerPicker();

		// Value i means today plus i days, so the range is 0 to 364. Wrapping is off, so the wheel
		// stops at today and at the last day.
		setMaxValue(mDates.length - 1);
		setMinValue(0);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setDisplayedValues(mDates);
		setWrapSelectorWheel(false);

	}

	public void setDate(Date toDate) {
		Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());

		cal.setTime(toDate);
		Calendar today = Calendar.getInstance(LocaleUtils.getAppLocale());
		// Both times become whole local days since the epoch by integer division of local milliseconds; e.g. a
		// date three days ahead gives -3, and negating turns it into value 3.
		int noOfDays = (int) ((today.getTimeInMillis() + today.get(Calendar.ZONE_OFFSET) + today.get(Calendar.DST_OFFSET)) / (24 * 60 * 60 * 1000)) - (int) ((cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (24 * 60 * 60 * 1000));

		setValue(-noOfDays);
	}

	public Date getDate() {

		if (this.getValue() != 0) {

			Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());

			// Adds one day per step starting from now, so the returned date keeps the current time
			// of day. Value 0 also returns now.
			for (int i = 1; i <= this.getValue(); i++) {
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}

			return cal.getTime();
		}

		return getTodayDate();
	}

	/**
	 * Returns a {@link String} array of {@link #NUM_OF_DAYS_TO_BE_DISPLAYED}
	 * values to be displayed on the {@link NumberPicker}, the first one being
	 * the string version of the value "today" that is localized.
	 */
	private String[] getDatesForTimerPicker() {

		String[] dates = new String[NUM_OF_DAYS_TO_BE_DISPLAYED];

		// Index 0 shows the localized "today" label, and every other index shows a formatted date.
		dates[0] = MellabexLib.app.getResources().getString(R.string.today);

		// Format to use for each date to be displayed
		DateFormat format = new SimpleDateFormat(MellabexLib.app.getResources().getString(R.string.time_picker_date_format), LocaleUtils.getAppLocale());

		Calendar calendar = Calendar.getInstance(LocaleUtils.getAppLocale());

		for (int i = 1; i < dates.length; i++) {

			// Clone the calendar so that the original object won't change
			Calendar newCalendar = (Calendar) calendar.clone();
			// The i days are added to an unchanged clone, so dates[i] is exactly i days after now.
			newCalendar.add(Calendar.DAY_OF_YEAR, i);
			dates[i] = format.format(newCalendar.getTime());
		}

		return dates;
	}

	private Date getTodayDate() {
		return Calendar.getInstance(LocaleUtils.getAppLocale()).getTime();
	}

}
