/*
 * Contract for a calendar cell view that is given its `CalendarView` and gets and sets its
 * `CalendarCellModel`.
 */
package com.selrevel.weekcalfree.interfaces;

import com.selrevel.weekcalfree.models.CalendarCellModel;
import com.selrevel.weekcalfree.widgets.calendarview.CalendarView;

public interface CalendarCellViewInterface {
	public void setCalendarView(CalendarView calendarView);
	
	public CalendarCellModel getCalendarModel();
	public void setCalendarModel(CalendarCellModel cal);
}
