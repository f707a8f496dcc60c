/*
 * Day-list row with two modes. It either binds an event through the inherited setCalendarEvent
 * with its date header hidden, or, when isHeader is true, hides the event details and shows the
 * object's toString text in the day label.
 */
package com.selrevel.weekcalfree.widgets.listview;

import android.content.Context;
import android.view.View;

import com.telnetro.providers.calendars.ESCalendarEvent;

public class ListViewInDayViewRow extends ListViewRowView {
	
	public ListViewInDayViewRow(Context context) {
		super(context);
	}
	
	public void setCalendarEvent(Object event, Boolean isHeader) {
		if (!isHeader) {
			// In this branch event must be an ESCalendarEvent, or the cast fails.
			super.setCalendarEvent((ESCalendarEvent) event, false);
		}
		else {
			_listViewRowDetails.setVisibility(View.GONE);
			_dayTextView.setText(event.toString());
		}
	}
}
