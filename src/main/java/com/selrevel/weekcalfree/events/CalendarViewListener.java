package com.selrevel.weekcalfree.events;

import java.util.Calendar;

/**
 * Does nothing by default; override to receive the day picked in the calendar view.
 */
public class CalendarViewListener {
    /* Called when the user selected a day in the CalendarView, the day is represented by a Calendar object */
    public void onCalendarViewDaySelected(Calendar day) {

    }

}
