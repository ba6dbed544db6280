package com.mellabex.library.viewsutils;

import android.content.Context;

import com.mellabex.library.R;
import com.mellabex.library.utils.LocaleUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers that turn a Date into display text. Calendars use the app locale and the default
 * time zone. Day and month words come from string resources, not from the locale.
 */
public class DateDisplay {
	/**
	 * Returns differences in minutes between now and date past in parameter.
	 * 
	 * @param now
	 *            : date
	 * @return difference in minutes
	 */
	public static int getMinutesFromNow(Date now) {
		// The result is 0 for any date at or before now and is never negative. Division truncates:
		// a date 90 seconds ahead gives 1, and one 59 seconds ahead gives 0. now must not be null.
		int diffInMinutes = 0;
		if (System.currentTimeMillis() < now.getTime()) {
			Date diff = new Date(now.getTime() - System.currentTimeMillis());
			diffInMinutes = (int) (diff.getTime() / (60 * 1000));
		}
		return diffInMinutes;
	}

	/**
	 * Must be asap if it is before now + 10 minutes.
	 * 
	 * @param dateToCheck
	 *            : the date to check if it is asap or not
	 * @return result
	 */
	public static boolean isDateASAP(Date dateToCheck) {
		// Uses the current time as the reference. See the two-argument form for the rule.
		return isDateASAP(dateToCheck, new Date());
	}

	/**
	 * A date is ASAP when it is strictly less than 10 minutes (600000 ms) after now. Any date in
	 * the past also counts. A date exactly now + 10 minutes is not ASAP. The Calendars hold the
	 * same instants they are given, so this is a plain millisecond comparison. Neither argument
	 * may be null.
	 */
	public static boolean isDateASAP(Date dateToCheck, Date now) {
		Calendar dateCal = Calendar.getInstance(LocaleUtils.getAppLocale());
		dateCal.setTime(dateToCheck);
		Calendar currentCal = Calendar.getInstance(LocaleUtils.getAppLocale());
		currentCal.setTime(now);
		return dateCal.getTime().getTime() < (currentCal.getTime().getTime() + 10 * 60 * 1000);
	}

	/**
	 * Returns a (calculated) asap date
	 */
	public static Date getASAPDate(int minutesETA) {
		// minutesETA is converted to milliseconds and added to the current time: 15 gives now +
		// 900000 ms. A negative value gives a date in the past.
		Date currentDate = new Date();
		Date asapDate = new Date(currentDate.getTime() + minutesETA * 60 * 1000);
		return asapDate;
	}

	/**
	 * Get the formatted date to display: ASAP / Date
	 * 
	 * @param dateO
	 *            (null means ASAP date)
	 * @return date as string
	 */
	public static String getFormattedDateOneLine(Date dateO, Context context) {
		// The output is "<today>, HH:mm", "<tomorrow>, HH:mm" or "<weekday> <d> <month>, HH:mm",
		// for example "Sunday 17 December, 15:49". A null date, or one less than 10 minutes ahead,
		// gives the b_tp_asap string instead.
		String displayDate = "";

		if (dateO == null) {
			displayDate = context.getResources().getString(R.string.b_tp_asap);
		} else {
			Calendar appointmentDate = Calendar.getInstance(LocaleUtils.getAppLocale());
			appointmentDate.setTime(dateO);
			Calendar currentDate = Calendar.getInstance(LocaleUtils.getAppLocale());

			// Same strict 600000 ms rule as isDateASAP. A past date also lands here and is shown
			// as ASAP.
			if (appointmentDate.getTime().getTime() < (currentDate.getTime().getTime() + 10 * 60 * 1000)) {
				// Appointment is less than 10 minutes from now
				displayDate = context.getResources().getString(R.string.b_tp_asap);
			} else {
				// Nope, not asap
				// we compare days/month
				String formattedDate = "";
				String day = "";
				String month = "";
				String slashByteLang = "";

				// slash
				slashByteLang = ", ";

				// day part
				switch (appointmentDate.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SUNDAY:
						day = context.getResources().getString(R.string.sunday);
						break;
					case Calendar.MONDAY:
						day = context.getResources().getString(R.string.monday);
						break;
					case Calendar.TUESDAY:
						day = context.getResources().getString(R.string.tuesday);
						break;
					case Calendar.WEDNESDAY:
						day = context.getResources().getString(R.string.wednesday);
						break;
					case Calendar.THURSDAY:
						day = context.getResources().getString(R.string.thursday);
						break;
					case Calendar.FRIDAY:
						day = context.getResources().getString(R.string.friday);
						break;
					case Calendar.SATURDAY:
						day = context.getResources().getString(R.string.saturday);
						break;
					default:

						break;
				}

				// month part
				switch (appointmentDate.get(Calendar.MONTH)) {
					case Calendar.JANUARY:
						month = context.getResources().getString(R.string.january);
						break;
					case Calendar.FEBRUARY:
						month = context.getResources().getString(R.string.february);
						break;
					case Calendar.MARCH:
						month = context.getResources().getString(R.string.march);
						break;
					case Calendar.APRIL:
						month = context.getResources().getString(R.string.april);
						break;
					case Calendar.MAY:
						month = context.getResources().getString(R.string.may);
						break;
					case Calendar.JUNE:
						month = context.getResources().getString(R.string.june);
						break;
					case Calendar.JULY:
						month = context.getResources().getString(R.string.july);
						break;
					case Calendar.AUGUST:
						month = context.getResources().getString(R.string.august);
						break;
					case Calendar.SEPTEMBER:
						month = context.getResources().getString(R.string.september);
						break;
					case Calendar.OCTOBER:
						month = context.getResources().getString(R.string.october);
						break;
					case Calendar.NOVEMBER:
						month = context.getResources().getString(R.string.november);
						break;
					case Calendar.DECEMBER:
						month = context.getResources().getString(R.string.december);
						break;
					default:

						break;
				}

				String hourString;
				String minuteString;

				// Pads to two digits: 9 gives "09" and 14 stays "14", so the time is always HH:mm
				// in 24-hour form.
				if (appointmentDate.get(Calendar.HOUR_OF_DAY) < 10) {
					hourString = "0" + appointmentDate.get(Calendar.HOUR_OF_DAY);
				} else {
					hourString = appointmentDate.get(Calendar.HOUR_OF_DAY) + "";
				}

				if (appointmentDate.get(Calendar.MINUTE) < 10) {
					minuteString = "0" + appointmentDate.get(Calendar.MINUTE);
				} else {
					minuteString = appointmentDate.get(Calendar.MINUTE) + "";
				}

				if (isSameDay(appointmentDate, currentDate)) {
					// if appointment day is today then we display "Today"
					formattedDate += context.getResources().getString(R.string.today) + slashByteLang;
				} else {
					// "Tomorrow" means the next day of the year. Any other day, later or earlier,
					// falls through to the weekday/day/month form. Both inner branches build the
					// same text.
					if (isDayAfter(appointmentDate, currentDate)) {
						// here, we are waiting for an appointment tomorrow.
						formattedDate += context.getResources().getString(R.string.tomorrow) + slashByteLang;
					} else {
						// OK, here, we have differences in days/month/years
						if (appointmentDate.get(Calendar.DAY_OF_YEAR) > currentDate.get(Calendar.DAY_OF_YEAR)) {
							// if appointment is after than today
							formattedDate += day + " " + appointmentDate.get(Calendar.DAY_OF_MONTH) + " " + month + slashByteLang;
						} else {
							// WE SHOULD NOT RECEIVE A DATE BEFORE TODAY (maybe display date anyway for debug purpose?)
							formattedDate += day + " " + appointmentDate.get(Calendar.DAY_OF_MONTH) + " " + month + slashByteLang;
						}
					}
				}
				// The time is always appended, whichever day label was chosen.
				formattedDate += hourString + ":" + minuteString;
				displayDate = formattedDate;
			}
		}
		return displayDate;
	}

	/**
	 * Get the formatted date to display: ASAP / Date
	 * 
	 * @param dateO
	 *            (null means ASAP date)
	 * @return date as string
	 */
	public static String getFormattedDateTwoLines(Date dateO, Context context) {
		// Same rules as getFormattedDateOneLine, with two differences. ASAP uses b_tp_asap_2. The
		// time goes on a second line: "<day label>\nHH:mm".
		String displayDate = "";

		if (dateO == null) {
			displayDate = context.getResources().getString(R.string.b_tp_asap_2);
		} else {
			Calendar appointmentDate = Calendar.getInstance(LocaleUtils.getAppLocale());
			appointmentDate.setTime(dateO);
			Calendar currentDate = Calendar.getInstance(LocaleUtils.getAppLocale());

			// Same strict 10-minute rule as isDateASAP. Past dates also show as ASAP.
			if (appointmentDate.getTime().getTime() < (currentDate.getTime().getTime() + 10 * 60 * 1000)) {
				// Appointment is less than 10 minutes from now
				displayDate = context.getResources().getString(R.string.b_tp_asap_2);
			} else {
				// Nope, not asap
				// we compare days/month
				String firstLine = "";
				String day = "";
				String month = "";

				// day part
				switch (appointmentDate.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SUNDAY:
						day = context.getResources().getString(R.string.sunday);
						break;
					case Calendar.MONDAY:
						day = context.getResources().getString(R.string.monday);
						break;
					case Calendar.TUESDAY:
						day = context.getResources().getString(R.string.tuesday);
						break;
					case Calendar.WEDNESDAY:
						day = context.getResources().getString(R.string.wednesday);
						break;
					case Calendar.THURSDAY:
						day = context.getResources().getString(R.string.thursday);
						break;
					case Calendar.FRIDAY:
						day = context.getResources().getString(R.string.friday);
						break;
					case Calendar.SATURDAY:
						day = context.getResources().getString(R.string.saturday);
						break;
					default:

						break;
				}

				// month part
				switch (appointmentDate.get(Calendar.MONTH)) {
					case Calendar.JANUARY:
						month = context.getResources().getString(R.string.january);
						break;
					case Calendar.FEBRUARY:
						month = context.getResources().getString(R.string.february);
						break;
					case Calendar.MARCH:
						month = context.getResources().getString(R.string.march);
						break;
					case Calendar.APRIL:
						month = context.getResources().getString(R.string.april);
						break;
					case Calendar.MAY:
						month = context.getResources().getString(R.string.may);
						break;
					case Calendar.JUNE:
						month = context.getResources().getString(R.string.june);
						break;
					case Calendar.JULY:
						month = context.getResources().getString(R.string.july);
						break;
					case Calendar.AUGUST:
						month = context.getResources().getString(R.string.august);
						break;
					case Calendar.SEPTEMBER:
						month = context.getResources().getString(R.string.september);
						break;
					case Calendar.OCTOBER:
						month = context.getResources().getString(R.string.october);
						break;
					case Calendar.NOVEMBER:
						month = context.getResources().getString(R.string.november);
						break;
					case Calendar.DECEMBER:
						month = context.getResources().getString(R.string.december);
						break;
					default:

						break;
				}

				String hourString;
				String minuteString;

				// Pads to two digits: 7 gives "07".
				if (appointmentDate.get(Calendar.HOUR_OF_DAY) < 10) {
					hourString = "0" + appointmentDate.get(Calendar.HOUR_OF_DAY);
				} else {
					hourString = appointmentDate.get(Calendar.HOUR_OF_DAY) + "";
				}

				if (appointmentDate.get(Calendar.MINUTE) < 10) {
					minuteString = "0" + appointmentDate.get(Calendar.MINUTE);
				} else {
					minuteString = appointmentDate.get(Calendar.MINUTE) + "";
				}

				if (isSameDay(appointmentDate, currentDate)) {
					// if appointment day is today then we display "Today"
					firstLine = firstLine + context.getResources().getString(R.string.today);
				} else {
					if (isDayAfter(appointmentDate, currentDate)) {
						// here, we are waiting for an appointment tomorrow.
						firstLine = firstLine + context.getResources().getString(R.string.tomorrow);
					} else {
						// OK, here, we have differences in days/month/years
						if (appointmentDate.get(Calendar.DAY_OF_YEAR) > currentDate.get(Calendar.DAY_OF_YEAR)) {
							// if appointment is after than today
							firstLine += day + " " + appointmentDate.get(Calendar.DAY_OF_MONTH) + " " + month;
						} else {
							// WE SHOULD NOT RECEIVE A DATE BEFORE TODAY (maybe display date anyway for debug purpose?)
							firstLine += day + " " + appointmentDate.get(Calendar.DAY_OF_MONTH) + " " + month;
						}
					}
				}
				// A line break, not ", ", separates the day label from the time in this form.
				displayDate = firstLine + "\n" + hourString + ":" + minuteString;
			}
		}
		return displayDate;
	}

	/**
	 * Get the formatted date to display: Date(at HH:MM) (usually configuration screen, ex: 'Sunday 17 December, 15:49')
	 * 
	 * @param dateO
	 *            (null means ASAP date / returns ""
	 * @return date as string
	 */
	public static String getFormattedDateOneLineNotASAP(Date dateO, Context context) {
		// Unlike getFormattedDateOneLine, there is no 10-minute ASAP check. Any non-null date is
		// formatted, even one in the past. null returns the empty string.
		String displayDate = "";

		if (dateO == null) {
			return displayDate;
		} else {
			Calendar appointmentDate = Calendar.getInstance(LocaleUtils.getAppLocale());
			appointmentDate.setTime(dateO);
			Calendar currentDate = Calendar.getInstance(LocaleUtils.getAppLocale());

			// OK, here, we have differences in days/month/years
			// we compare days/month
			String formattedDate = "";
			String day = "";
			String month = "";

			// day part
			switch (appointmentDate.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					day = context.getResources().getString(R.string.sunday);
					break;
				case Calendar.MONDAY:
					day = context.getResources().getString(R.string.monday);
					break;
				case Calendar.TUESDAY:
					day = context.getResources().getString(R.string.tuesday);
					break;
				case Calendar.WEDNESDAY:
					day = context.getResources().getString(R.string.wednesday);
					break;
				case Calendar.THURSDAY:
					day = context.getResources().getString(R.string.thursday);
					break;
				case Calendar.FRIDAY:
					day = context.getResources().getString(R.string.friday);
					break;
				case Calendar.SATURDAY:
					day = context.getResources().getString(R.string.saturday);
					break;
				default:
					break;
			}

			// month part
			switch (appointmentDate.get(Calendar.MONTH)) {
				case Calendar.JANUARY:
					month = context.getResources().getString(R.string.january);
					break;
				case Calendar.FEBRUARY:
					month = context.getResources().getString(R.string.february);
					break;
				case Calendar.MARCH:
					month = context.getResources().getString(R.string.march);
					break;
				case Calendar.APRIL:
					month = context.getResources().getString(R.string.april);
					break;
				case Calendar.MAY:
					month = context.getResources().getString(R.string.may);
					break;
				case Calendar.JUNE:
					month = context.getResources().getString(R.string.june);
					break;
				case Calendar.JULY:
					month = context.getResources().getString(R.string.july);
					break;
				case Calendar.AUGUST:
					month = context.getResources().getString(R.string.august);
					break;
				case Calendar.SEPTEMBER:
					month = context.getResources().getString(R.string.september);
					break;
				case Calendar.OCTOBER:
					month = context.getResources().getString(R.string.october);
					break;
				case Calendar.NOVEMBER:
					month = context.getResources().getString(R.string.november);
					break;
				case Calendar.DECEMBER:
					month = context.getResources().getString(R.string.december);
					break;
				default:

					break;
			}

			String hourString;
			String minuteString;

			// Pads to two digits: 9 gives "09".
			if (appointmentDate.get(Calendar.HOUR_OF_DAY) < 10) {
				hourString = "0" + appointmentDate.get(Calendar.HOUR_OF_DAY);
			} else {
				hourString = appointmentDate.get(Calendar.HOUR_OF_DAY) + "";
			}

			if (appointmentDate.get(Calendar.MINUTE) < 10) {
				minuteString = "0" + appointmentDate.get(Calendar.MINUTE);
			} else {
				minuteString = appointmentDate.get(Calendar.MINUTE) + "";
			}

			if (isSameDay(appointmentDate, currentDate)) {
				// if appointment day is today then we display "Today"
				formattedDate += context.getResources().getString(R.string.today) + ", ";
			} else {

				if (isDayAfter(appointmentDate, currentDate)) {
					// here, we are waiting for an appointment tomorrow.
					formattedDate += context.getResources().getString(R.string.tomorrow) + ", ";
				} else {
					if (appointmentDate.get(Calendar.DAY_OF_YEAR) > currentDate.get(Calendar.DAY_OF_YEAR)) {
						// if appointment is after than today
						formattedDate += day + " " + appointmentDate.get(Calendar.DAY_OF_MONTH) + " " + month + ", ";
					} else {
						// WE SHOULD NOT RECEIVE A DATE BEFORE TODAY (maybe display date anyway for debug purpose?)
						formattedDate += day + " " + appointmentDate.get(Calendar.DAY_OF_MONTH) + " " + month + ", ";
					}
				}
			}
			// The time is always appended after the day label.
			formattedDate += hourString + ":" + minuteString;
			displayDate = formattedDate;
		}
		return displayDate;
	}

	/**
	 * Get the formatted date to display: Date (usually configuration screen, ex: 'Sunday 17 December')
	 * 
	 * @param dateO
	 *            (null means ASAP date / returns ""
	 * @return date as string
	 */
	public static String getFormattedDateShort(Date dateO, Context context) {
		// Returns the day label only, with no time: "<today>", "<tomorrow>" or "<weekday> 17
		// <month>". null returns the empty string.
		String displayDate = "";

		if (dateO == null) {
			return displayDate;
		} else {
			Calendar appointmentDate = Calendar.getInstance(LocaleUtils.getAppLocale());
			appointmentDate.setTime(dateO);
			Calendar currentDate = Calendar.getInstance(LocaleUtils.getAppLocale());

			// OK, here, we have differences in days/month/years
			// we compare days/month
			String formattedDate = "";
			String day = "";
			String month = "";

			// day part
			switch (appointmentDate.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					day = context.getResources().getString(R.string.sunday);
					break;
				case Calendar.MONDAY:
					day = context.getResources().getString(R.string.monday);
					break;
				case Calendar.TUESDAY:
					day = context.getResources().getString(R.string.tuesday);
					break;
				case Calendar.WEDNESDAY:
					day = context.getResources().getString(R.string.wednesday);
					break;
				case Calendar.THURSDAY:
					day = context.getResources().getString(R.string.thursday);
					break;
				case Calendar.FRIDAY:
					day = context.getResources().getString(R.string.friday);
					break;
				case Calendar.SATURDAY:
					day = context.getResources().getString(R.string.saturday);
					break;
				default:
					break;
			}

			// month part
			switch (appointmentDate.get(Calendar.MONTH)) {
				case Calendar.JANUARY:
					month = context.getResources().getString(R.string.january);
					break;
				case Calendar.FEBRUARY:
					month = context.getResources().getString(R.string.february);
					break;
				case Calendar.MARCH:
					month = context.getResources().getString(R.string.march);
					break;
				case Calendar.APRIL:
					month = context.getResources().getString(R.string.april);
					break;
				case Calendar.MAY:
					month = context.getResources().getString(R.string.may);
					break;
				case Calendar.JUNE:
					month = context.getResources().getString(R.string.june);
					break;
				case Calendar.JULY:
					month = context.getResources().getString(R.string.july);
					break;
				case Calendar.AUGUST:
					month = context.getResources().getString(R.string.august);
					break;
				case Calendar.SEPTEMBER:
					month = context.getResources().getString(R.string.september);
					break;
				case Calendar.OCTOBER:
					month = context.getResources().getString(R.string.october);
					break;
				case Calendar.NOVEMBER:
					month = context.getResources().getString(R.string.november);
					break;
				case Calendar.DECEMBER:
					month = context.getResources().getString(R.string.december);
					break;
				default:

					break;
			}

			// Here "today" also requires the same YEAR. The same day of the year in another year
			// takes the tomorrow or weekday path.
			if (isSameDay(appointmentDate, currentDate)) {
				// if appointment day is today then we display "Today"
				formattedDate += context.getResources().getString(R.string.today);
			} else {

				if (isDayAfter(appointmentDate, currentDate)) {
					// here, we are waiting for an appointment tomorrow.
					formattedDate += context.getResources().getString(R.string.tomorrow);
				} else {
					if (appointmentDate.get(Calendar.DAY_OF_YEAR) > currentDate.get(Calendar.DAY_OF_YEAR)) {
						// if appointment is after than today
						formattedDate += day + " " + appointmentDate.get(Calendar.DAY_OF_MONTH) + " " + month;
					} else {
						// WE SHOULD NOT RECEIVE A DATE BEFORE TODAY (maybe display date anyway for debug purpose?)
						formattedDate += day + " " + appointmentDate.get(Calendar.DAY_OF_MONTH) + " " + month;
					}
				}
			}
			displayDate = formattedDate;
		}
		return displayDate;
	}

	/**
	 * Get the formatted date to display: Date(at HH:MM) (usually configuration screen, ex: 'Sunday 17 December, 15:49')
	 * If the date is today, it will not be display
	 * 
	 * @param dateO
	 *            (null means ASAP date / returns ""
	 * @return date as string
	 */
	public static String getFormattedDateOneLineNotASAPNotToday(Date dateO, Context context) {
		// Like getFormattedDateOneLineNotASAP, but a date today yields only "HH:mm". Tomorrow
		// yields "<tomorrow> <at> HH:mm". Other days yield "<weekday> <at> <d> <month>, HH:mm".
		// null returns the empty string.
		String displayDate = "";

		if (dateO == null) {
			return displayDate;
		} else {
			Calendar appointmentDate = Calendar.getInstance(LocaleUtils.getAppLocale());
			appointmentDate.setTime(dateO);
			Calendar currentDate = Calendar.getInstance(LocaleUtils.getAppLocale());

			// OK, here, we have differences in days/month/years
			// we compare days/month
			String formattedDate = "";
			String day = "";
			String month = "";

			// day part
			switch (appointmentDate.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					day = context.getResources().getString(R.string.sunday);
					break;
				case Calendar.MONDAY:
					day = context.getResources().getString(R.string.monday);
					break;
				case Calendar.TUESDAY:
					day = context.getResources().getString(R.string.tuesday);
					break;
				case Calendar.WEDNESDAY:
					day = context.getResources().getString(R.string.wednesday);
					break;
				case Calendar.THURSDAY:
					day = context.getResources().getString(R.string.thursday);
					break;
				case Calendar.FRIDAY:
					day = context.getResources().getString(R.string.friday);
					break;
				case Calendar.SATURDAY:
					day = context.getResources().getString(R.string.saturday);
					break;
				default:
					break;
			}

			// month part
			switch (appointmentDate.get(Calendar.MONTH)) {
				case Calendar.JANUARY:
					month = context.getResources().getString(R.string.january);
					break;
				case Calendar.FEBRUARY:
					month = context.getResources().getString(R.string.february);
					break;
				case Calendar.MARCH:
					month = context.getResources().getString(R.string.march);
					break;
				case Calendar.APRIL:
					month = context.getResources().getString(R.string.april);
					break;
				case Calendar.MAY:
					month = context.getResources().getString(R.string.may);
					break;
				case Calendar.JUNE:
					month = context.getResources().getString(R.string.june);
					break;
				case Calendar.JULY:
					month = context.getResources().getString(R.string.july);
					break;
				case Calendar.AUGUST:
					month = context.getResources().getString(R.string.august);
					break;
				case Calendar.SEPTEMBER:
					month = context.getResources().getString(R.string.september);
					break;
				case Calendar.OCTOBER:
					month = context.getResources().getString(R.string.october);
					break;
				case Calendar.NOVEMBER:
					month = context.getResources().getString(R.string.november);
					break;
				case Calendar.DECEMBER:
					month = context.getResources().getString(R.string.december);
					break;
				default:

					break;
			}

			String hourString;
			String minuteString;

			if (appointmentDate.get(Calendar.HOUR_OF_DAY) < 10) {
				hourString = "0" + appointmentDate.get(Calendar.HOUR_OF_DAY);
			} else {
				hourString = appointmentDate.get(Calendar.HOUR_OF_DAY) + "";
			}

			if (appointmentDate.get(Calendar.MINUTE) < 10) {
				minuteString = "0" + appointmentDate.get(Calendar.MINUTE);
			} else {
				minuteString = appointmentDate.get(Calendar.MINUTE) + "";
			}

			// The empty append leaves a date today with just the time appended below.
			if (isSameDay(appointmentDate, currentDate)) {
				// if appointment day is today then we DO NOT display "Today"
				formattedDate += "";
			} else {

				// Here the "at" word follows the day label directly, with no comma before the
				// time.
				if (isDayAfter(appointmentDate, currentDate)) {
					// here, we are waiting for an appointment tomorrow.
					formattedDate += context.getResources().getString(R.string.tomorrow) + " " + context.getResources().getString(R.string.at) + " ";
				} else {
					if (appointmentDate.get(Calendar.DAY_OF_YEAR) > currentDate.get(Calendar.DAY_OF_YEAR)) {
						// if appointment is after than today
						formattedDate += day + " " + context.getResources().getString(R.string.at) + " " + appointmentDate.get(Calendar.DAY_OF_MONTH) + " " + month + ", ";
					} else {
						// WE SHOULD NOT RECEIVE A DATE BEFORE TODAY (maybe display date anyway for debug purpose?)
						formattedDate += day + " " + context.getResources().getString(R.string.at) + " " + appointmentDate.get(Calendar.DAY_OF_MONTH) + " " + month + ", ";
					}
				}
			}
			// The time is always appended, so the result is never empty for a non-null date.
			formattedDate += hourString + ":" + minuteString;
			displayDate = formattedDate;
		}
		return displayDate;
	}

	/**
	 * Get the formatted date to display: Time (without Date) (usually list of reservations, ex: '15:49')
	 * @return date as string
	 */
	/** True when both fall on the same day of the same year. */
	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR) && a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
	}

	/** True when appointmentDate falls on the day after currentDate, also across a new year. */
	private static boolean isDayAfter(Calendar appointmentDate, Calendar currentDate) {
		Calendar tomorrowDate = (Calendar) currentDate.clone();
		tomorrowDate.add(Calendar.DAY_OF_YEAR, 1);
		return isSameDay(appointmentDate, tomorrowDate);
	}

	public static String getTimeWithoutDate(Date dateO) {
		// SHORT time style follows the app locale, so the text may be 24-hour or 12-hour with a
		// marker. The HH:mm padding used by the other methods does not apply here. dateO must not
		// be null.
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT,  LocaleUtils.getAppLocale());
		return df.format(dateO);
	}
}
