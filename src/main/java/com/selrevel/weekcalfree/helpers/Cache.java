/*
 * Builds one shared ESCalendars from the main activity on first use and keeps its calendar list
 * until clearCalendarsCache drops the list; the ESCalendars object itself survives a clear.
 */
package com.selrevel.weekcalfree.helpers;

import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendars;

import java.util.ArrayList;

public class Cache {
	
	public static ESCalendars calendars;
	private static ArrayList<ESCalendar> _calendars = null;
	public static ArrayList<ESCalendar> getCalendars() {
		if(_calendars == null) {
			if(Cache.calendars == null) {
				Cache.calendars = new ESCalendars(Globals.mainActivity);
			}
			_calendars = Cache.calendars.getCalendars();
		}
		return _calendars;
	}
	
	public static void clearCalendarsCache() {
		_calendars = null;
	}
	
}
