/*
 * Empty callback base; onCalendarEventSelected gets the view and its ESCalendarEvent and does
 * nothing unless overridden.
 */
package com.selrevel.weekcalfree.events;

import android.view.View;

import com.telnetro.providers.calendars.ESCalendarEvent;

public class CalendarEventListener {
    public void onCalendarEventSelected(View view, ESCalendarEvent calEvent) {

    }

    ;
}
