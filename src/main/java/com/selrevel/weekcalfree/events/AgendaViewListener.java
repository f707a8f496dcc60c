/*
 * Empty callback base; subclasses override onCreateNewEvent, and by default it does nothing.
 */
package com.selrevel.weekcalfree.events;

public class AgendaViewListener {
    public void onCreateNewEvent() {

    }
}
