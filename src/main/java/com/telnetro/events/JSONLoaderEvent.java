/*
 * No-op callback base for a loaded JSONObject or a load error.
 */
package com.telnetro.events;

import org.json.JSONObject;

public class JSONLoaderEvent {
	public void onJSONLoaded(JSONObject json) {}
	public void onJSONError(Exception e) {}
}
