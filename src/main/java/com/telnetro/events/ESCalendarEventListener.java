/*
 * No-op listener base for calendar results: the number of events found and each event added to a
 * calendar.
 */
package com.telnetro.events;

import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;

public class ESCalendarEventListener {
	public void calendarEventsFound(ESCalendar calendar, int numEvents) {}
	public void calendarEventAdded(ESCalendar calendar, ESCalendarEvent event) {}
}
