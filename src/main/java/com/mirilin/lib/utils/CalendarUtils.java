/*
 * Static helpers that move a Calendar's fields to the edges of an hour, day or month, and that
 * format dates as text with SimpleDateFormat in the default time zone. The align methods change
 * the passed calendar in place and return that same instance, so calls can be chained. Month
 * alignment sets the day first and then hands off to day alignment. The day suffix and month name
 * depend on the default Locale.
 */
package com.mirilin.lib.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarUtils {
	/**
	 * Only the time fields change, so a time of 14:05 becomes 23:59:59.999 of the same day.
	 */
	public static Calendar alignToEndOfTheDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
	}

	public static Calendar alignToEndOfTheHour(Calendar calendar) {
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar;
	}

	static Calendar alignToEndOfTheMonth(Calendar calendar) {
		// getActualMaximum reads the calendar's current month and year, so February of a leap year
		// gives 29; the day must be set before the time is aligned.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		return alignToEndOfTheDay(calendar);
	}

	public static Calendar alignToStartOfTheDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	public static Calendar alignToStartOfTheMonth(Calendar calendar) {
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return alignToStartOfTheDay(calendar);
	}

	/**
	 * Each call builds its own formatter, so no formatter state is shared between calls.
	 */
	static String getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new Date());
	}
	
	/**
	 * The month is zero-based, as in GregorianCalendar, so (year, 0, 5) gives the fifth of
	 * January; the calendar is lenient, so month 12 rolls into January of the next year.
	 */
	public static String getDateOn(int year, int month, int date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new GregorianCalendar(year, month, date).getTime());
	}

	static String getDayWithSuffix(int day) {
		String val = String.valueOf(day);
		// A suffix is added only when the default language is English; for any other language the
		// bare number is returned.
		if (Locale.getDefault().getLanguage().equals("en")) {  // English
			// The last digit picks the suffix and 11, 12 and 13 take "th": 1 gives "1st", 22 gives
			// "22nd", 13 gives "13th", 4 gives "4th".
			switch (day % 10) {
			case 1:
				if (day != 11) {
					val += "st";
				} else {
					val += "th";
				}
				break;
			case 2:
				if (day != 12) {
					val += "nd";
				} else {
					val += "th";
				}
				break;
			case 3:
				if (day != 13) {
					val += "rd";
				} else {
					val += "th";
				}
				break;
			default:
				val += "th";
				break;
			}
		}

		return val;
	}

	/**
	 * Both overloads render the instant as date and time to the second in the default time zone,
	 * so milliseconds are dropped.
	 */
	static String getDebugDateValue(long milli) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(milli);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(c.getTimeInMillis()));
	}

	static String getDebugDateValue(Calendar c) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(c.getTimeInMillis()));
	}

	/**
	 * Returns the long month name in the default locale for a zero-based index from 0 to 11; any
	 * other index returns an empty string and logs nothing.
	 */
	static  String getMonthStringFromInt(int monthIndex) {
		String month = "";
		
		if (monthIndex >= 0 && monthIndex < 12) {
			try {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.MONTH, monthIndex);
				// Setting the day to 1 stops a current day such as the 31st from rolling the month
				// forward when the fields are recomputed.
				c.set(Calendar.DAY_OF_MONTH, 1);
				
				Locale loc = new Locale("ja");
				month = c.getDisplayName(Calendar.MONTH,Calendar.LONG,
						Locale.getDefault());
			} catch (Exception e) {
				// On an exception the stack trace is printed and the empty string is kept as the
				// result.
				e.printStackTrace();
			}
			LogUtil.LOGD("Debug", "getMonthStringFromInt(): " + monthIndex + " / " + month);
		}
		
		return month;
	}	
}
