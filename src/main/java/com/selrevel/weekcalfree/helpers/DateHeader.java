/*
 * Holds a day label and a date label as plain strings, plus an optional calendar event in a public
 * field.
 */
package com.selrevel.weekcalfree.helpers;

import com.telnetro.providers.calendars.ESCalendarEvent;

public class DateHeader {

	private String _day;
	private String _date;
	
	public ESCalendarEvent event;
	
	public String getDay() {
		return _day;
	}
	public void setDay(String day) {
		this._day = day;
	}
	public String getDate() {
		return _date;
	}
	public void setDate(String date) {
		this._date = date;
	}
}
