/*
 * Decides, from a launch count or a stored date string, whether to construct one of the freemium
 * popups, whose constructors show them immediately.
 */
package com.selrevel.weekcalfree.freemium;

import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Globals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Timers {
	private static int _showSharePopup = 10;
	private static int _showRatePopup = 25;

	public static void checkSharePopup(int launchCount) {
		// Fires when launchCount % 10 == 9, that is on launches 9, 19, 29 and so on; the rate
		// check likewise fires on launches 24, 49 and 74.
		if (_showSharePopup - 1 == launchCount % _showSharePopup)
			new FreemiumSharePopup(Globals.mainActivity);
	}

	public static void checkRatePopup(int launchCount) {
		if (_showRatePopup - 1 == launchCount % _showRatePopup)
			new FreemiumRatePopup(Globals.mainActivity);
	}

	public static void checkNagScreenPopup(String compareCal) {
		SimpleDateFormat format1 = new SimpleDateFormat(
				"EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		Date dt1 = new Date();
		// The pattern matches the Date.toString() form that FreemiumNagScreenPopup stores; if
		// parsing fails, dt1 keeps the current time.
		try {
			dt1 = format1.parse(compareCal);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar compareCalendar = DateFactory.getCalendarInstance();
		compareCalendar.setTime(dt1);

		if (DateHelper.isSameDay(Calendar.getInstance(), compareCalendar))
			new FreemiumNagScreenPopup(Globals.mainActivity);
	}
}
