/*
 * Extends ContentLoaderEvent with two empty hooks taking the ICSLoader, one with the loaded
 * content string and one with the exception.
 */
package com.selrevel.weekcalfree.events;

import com.selrevel.weekcalfree.services.ICSLoader;
import com.telnetro.events.ContentLoaderEvent;

public class ICSLoaderEvent extends ContentLoaderEvent {
    public void onICSLoaderEventFinished(ICSLoader loader, String content) {}
    public void onICSLoaderException(ICSLoader loader, Exception e) {}
}
