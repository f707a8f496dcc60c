/*
 * Static Calendar helpers that compare dates by their day, month and year fields, turn a Date into
 * a Calendar from DateFactory, label an hour index in the device's 12- or 24-hour style, and copy
 * the current time of day onto a calendar.
 */
package com.selrevel.weekcalfree.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import com.selrevel.weekcalfree.factories.DateFactory;

import java.util.Calendar;
import java.util.Date;

public class DateHelper {

	/**
	 * Each calendar's fields are read in its own time zone, and the time of day is ignored.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		return (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
		        cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
		        cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
	}
	
	public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
		return (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
		        cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
	}
	
	@SuppressWarnings("deprecation")
	public static Calendar dateToCalendar(Date date) {
		Calendar cal = DateFactory.getCalendarInstance();
		// Date.getYear() counts from 1900, Date.getDate() is the day of the month
		cal.set(date.getYear() + 1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
		return cal;
	}
	
	public static String getHoursFromIndex(Context context, int i) {
		// Examples: i=7 gives "07:00" in 24-hour mode; in 12-hour mode i=0 gives "12:00 AM", i=12
		// gives "12:00 PM" and i=13 gives "1:00 PM".
		String hour = ((i < 10)? "0" : "") + i + ":00";

		if (DateFormat.is24HourFormat(context) == false) {
			int h = i % 12;
			if (h == 0)
				h = 12;
			String ampm = (i >= 12)? "PM" : "AM";
			hour = h + ":00 " + ampm;
		}
		return hour;
	}
	
	/**
	 * Mutates and returns the same object; the date fields keep their values.
	 */
	public static Calendar setCalTimeToNow(Calendar cal) {
		Calendar now = DateFactory.getCalendarInstance();
		cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, now.get(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, now.get(Calendar.MILLISECOND));
		return cal;
	}
	
}
