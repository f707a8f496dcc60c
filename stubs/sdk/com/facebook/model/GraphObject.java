/*
 * Stand-in for the Facebook Android SDK 3.x Graph API object (com.facebook.model.GraphObject).
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
