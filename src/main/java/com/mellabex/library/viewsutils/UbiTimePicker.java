/*
 * A 24-hour TimePicker whose minute wheel steps in five-minute units when the platform's internal
 * minute view can be found by reflection. The wheel then holds indexes 0 to 11, shown as "00" to
 * "55". mFiveMinuteSteps records whether that rewiring succeeded, and setTime and getMinute
 * convert between real minutes and wheel indexes only when it is set.
 */
package com.mellabex.library.viewsutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.mellabex.library.utils.LocaleUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UbiTimePicker extends TimePicker {

	public final static String TIME_FORMAT = "HH:mm";

	private boolean mFiveMinuteSteps;

	public UbiTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setIs24HourView(true);

		try {
			// If this lookup or the cast fails, the catch leaves the default 0 to 59 wheel and
			// mFiveMinuteSteps stays false.
			Class<?> timePickerClass = Class.forName("com.android.internal.R$id");
			Field timePickerField = timePickerClass.getField("minute");
			NumberPicker mMinuteSpinner = (NumberPicker) findViewById(timePickerField.getInt(null));

			// Move the minutes in the spinner from 0-11 instead of 0-59
			mMinuteSpinner.setMinValue(0);
			mMinuteSpinner.setMaxValue(11);

			// Then pass a list of possible minutes (60 divided by 12)
			List<String> displayedValues = new ArrayList<String>();
			for (int i = 0; i < 60; i += 5) {
				displayedValues.add(String.format("%02d", i));
			}
			mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
			mFiveMinuteSteps = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTime(Date toDate) {
		Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());
		cal.setTime(toDate);

		this.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		int minutes = cal.get(Calendar.MINUTE);
		// Integer division rounds down, so 37 minutes selects index 7, which reads back as 35.
		this.setCurrentMinute(mFiveMinuteSteps ? minutes / 5 : minutes);
	}

	@Override
	public int getHour() {
		// Not getCurrentHour(): from API 23 that calls getHour() and would recurse.
		return super.getHour();
	}

	@Override
	public int getMinute() {
		// Index 7 is returned as 35.
		return mFiveMinuteSteps ? super.getMinute() * 5 : super.getMinute();
	}

}
