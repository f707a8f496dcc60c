package com.selrevel.weekcalfree.helpers;

import android.content.Context;
import android.util.Log;

import com.selrevel.weekcalfree.factories.DateFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * SimpleDateFormat fixed to the locale from Localization rather than the device default.
 */
public class DateFormatter extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;
	
	private static Context _context;
	public DateFormatter(String pattern) {
		super(_hostPattern(pattern), Localization.getLocale());
	}
	
	/**
	 * Android's SimpleDateFormat knows 'c', the stand-alone day of the week; where a VM's
	 * SimpleDateFormat rejects it, 'E' gives the same short day name. Only a pattern with a 'c' is
	 * tried, so the others are not built twice.
	 */
	private static String _hostPattern(String pattern) {
		if (pattern.indexOf('c') < 0) return pattern;
		try {
			new SimpleDateFormat(pattern);
			return pattern;
		} catch (IllegalArgumentException e) {
			return pattern.replace('c', 'E');
		}
	}
	
	public static DateFormat getInstance(int style) {
		return DateFormat.getDateInstance(style, Localization.getLocale());
	}
	
	/**
	 * Returns the time depending on system settings or 'forced'
	 * For example, 15:25 instead of 3:25 pm
	 * @param date
	 * @param force24 Forces the format HH:mm
	 * @return the formatted time
	 */
	public static String getTimeFromDate(Calendar date, boolean force24) {
		// Falls back to the main activity for a context; with no context at all, 24-hour format is
		// used.
		if(_context == null && Globals.mainActivity != null) {
			_context = Globals.mainActivity;
		}
		boolean hour24 = true;
		if(force24 == true) {
			hour24 = true;
		} else if(_context != null) {
			hour24 = android.text.format.DateFormat.is24HourFormat(_context);
		}
		// Example: 15:25 becomes "15:25", or "3:25" plus the locale's am/pm marker.
		DateFormatter form = new DateFormatter((hour24)? "HH:mm" : "h:mm aa");
		return form.format(date.getTime());
	}
	
	/**
	 * Parses the time depending on system settings or 'forced'
	 * and returns a Calendar holding the parsed time
	 * @param time
	 * @param force24 Forces the format HH:mm
	 * @return the parsed Calendar, or null if the time could not be parsed
	 */
	public static Calendar getDateFromTime(String time, boolean force24) {
		if(_context == null && Globals.mainActivity != null) {
			_context = Globals.mainActivity;
		}
		boolean hour24 = true;
		if(force24 == true) {
			hour24 = true;
		} else if(_context != null) {
			hour24 = android.text.format.DateFormat.is24HourFormat(_context);
		}
		Log.d("weekcal", hour24 + "");
		// Same pattern choice as getTimeFromDate, so its output parses back.
		DateFormatter form = new DateFormatter((hour24)? "HH:mm" : "h:mm aa");
		Calendar cal;
		try {
			// setTime replaces the whole calendar, so only hour and minute are meaningful and the
			// date is the parser's epoch default.
			cal = DateFactory.getCalendarInstance();
			cal.setTime(form.parse(time));
			return cal;
		} catch (ParseException e) {}
		return null;
	}
}
