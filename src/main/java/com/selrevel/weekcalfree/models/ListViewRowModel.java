/*
 * Holds the display strings for one list row. Title and times are fixed at construction, while the
 * calendar color is set separately and reads 0 until setCalendarColor is called.
 */
package com.selrevel.weekcalfree.models;

public class ListViewRowModel {
	private String _title, _startTime, _endTime;
	private int _calendarColor;
	
	public ListViewRowModel(String title, String startTime, String endTime) {
		_title = title;
		_startTime = startTime;
		_endTime = endTime;
	}

	public String getTitle() {
		return _title;
	}

	public String getStartTime() {
		return _startTime;
	}

	public String getEndTime() {
		return _endTime;
	}
	
	public void setCalendarColor(int calendarColor) {
		_calendarColor = calendarColor;
	}
	
	public int getCalendarColor() {
		return _calendarColor;
	}
}
