/*
 * No-op callback base for a loaded XML Element or an error.
 */
package com.telnetro.events;

import org.w3c.dom.Element;

public class XMLLoaderEvent {
	public void onXMLLoaded(Element result) {}
	public void onXMLError(Exception e) {}
}
