/*
 * Base class of three empty callbacks; a subclass overrides only those it needs.
 */
package com.selrevel.weekcalfree.events;

public class DialogEventListener {
    public void  onCancelled() { }
    public void  onRecurringEventsChangeAll() { }
    public void  onRecurringEventsChangeOne() { }
}
