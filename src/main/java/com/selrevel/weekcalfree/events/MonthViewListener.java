package com.selrevel.weekcalfree.events;

/**
 * Both callbacks do nothing by default; override only those the month view needs.
 */
public class MonthViewListener {
    // Called when the user selects a new index
    public void onNewIndexSelected(int selected) {

    }

    // The user chose to create a new event
    public void onCreateNewEvent(int dayNumber, int index) {

    }

}
