package com.selrevel.weekcalfree.events;

import android.graphics.Point;

import com.selrevel.weekcalfree.widgets.weekview.EventView;

/**
 * Every callback does nothing by default, so a subclass overrides only the ones it uses. A new
 * all-day event gets only its start day, with no hour or minute.
 */
public class WeekViewListener {
    // The user created a new event
    public void onCreateNewEvent(int startDay, int startHour, int startMinute) {

    }

    // Called when a EventView instance is starting being dragged
    public void onEventViewStartDragging(EventView eventView) {

    }

    // Called when a EventView instance stops being dragged
    public void onEventViewStopDragging(EventView eventView) {
    }

    // Called while a EventView instance is being dragged
    public void onEventViewDragging(EventView eventView, Point location) {
    }

    // The user created a new All-day event
    public void onCreateNewAllDayEvent(int startDay) {

    }

}
