/*
 * Describes one cell of a calendar grid: type picks one of the six TYPE_ constants, value holds
 * the cell's text, and calendar holds its date when one is given.
 */
package com.selrevel.weekcalfree.models;

import java.util.Calendar;

public class CalendarCellModel {
    
	/**
	 * Defaults to TYPE_EMPTY (0) unless a constructor sets it; value defaults to an empty string
	 * and calendar to null.
	 */
	public int type = TYPE_EMPTY;
	public static final int TYPE_EMPTY = 0;
	public static final int TYPE_DAYNAME = 1;
	public static final int TYPE_WEEKNR = 2;
	public static final int TYPE_DAY = 3;
	public static final int TYPE_PREVIOUS_MONTH = 4;
	public static final int TYPE_NEXT_MONTH = 5;

	public String value;
	
	public Calendar calendar;

	public CalendarCellModel() {
		value = "";
	}
	
	public CalendarCellModel(int newType) {
		type = newType;
		value = "";
	}
	
	public CalendarCellModel(int newType, String newValue) {
		type = newType;
		value = newValue;
	}
	
	public CalendarCellModel(int newType, String newValue, Calendar newCalendar) {
		type = newType;
		value = newValue;
		calendar = newCalendar;
	}
}
