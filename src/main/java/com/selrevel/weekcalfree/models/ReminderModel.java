/*
 * Pairs a reminder label with an offset in minutes; createModel is a factory that just calls the
 * constructor with the same two values.
 */
package com.selrevel.weekcalfree.models;

public class ReminderModel {

	private String _title;
	private long _mins;
	
	public ReminderModel(String title, long minutesOffset) {
		_title = title;
		_mins = minutesOffset;
	}
	
	public static ReminderModel createModel(String title, long minutesOffset) {
		return new ReminderModel(title, minutesOffset);
	}
	
	public String getTitle() {
		return _title;
	}
	
	public long getMinutesOffset() {
		return _mins;
	}
	
}
