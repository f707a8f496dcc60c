/*
 * Contract for a view that reloads data for an event, reports its begin `Calendar`, and handles
 * destruction.
 */
package com.selrevel.weekcalfree.interfaces;

import com.telnetro.providers.calendars.ESCalendarEvent;

import java.util.Calendar;

public interface ViewInterface {
	public void reloadData(ESCalendarEvent event);
	public Calendar getBeginCalendar();
	public void onDestroyView();
}
