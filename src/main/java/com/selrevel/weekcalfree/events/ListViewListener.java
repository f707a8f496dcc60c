/*
 * Empty callback base that receives the total event count and the total minutes.
 */
package com.selrevel.weekcalfree.events;

public class ListViewListener {
    public void onListViewEventsLoaded(int totalEvents, int totalMinutes) {

    }
}
