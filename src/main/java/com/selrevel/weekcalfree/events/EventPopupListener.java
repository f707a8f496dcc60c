/*
 * Base class of empty popup callbacks, each receiving the Popup and some also an ESCalendarEvent;
 * subclasses override only the ones they handle, and the rest do nothing.
 */
package com.selrevel.weekcalfree.events;

import com.selrevel.weekcalfree.layouts.Popup;
import com.telnetro.providers.calendars.ESCalendarEvent;

public class EventPopupListener {
    public void  onPopupClicked(Popup popup) { }
    public void  onPopupButton2Clicked(Popup popup) { }
    public void  onPopupDismissed(Popup popup) {}
    public void  onEventSelected(Popup popup, ESCalendarEvent event) {}
    public void  onEventEditSelected(Popup popup, ESCalendarEvent event, boolean oneEventOnly) {}
}
