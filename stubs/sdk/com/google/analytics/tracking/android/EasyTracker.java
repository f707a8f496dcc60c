/*
 * Stand-in for Google Analytics v2's EasyTracker (com.google.analytics.tracking.android.EasyTracker):
 * accepts the calls and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker _instance = new EasyTracker();
	private static final Tracker _tracker = new Tracker();

	public static EasyTracker getInstance() {
		return _instance;
	}

	public static Tracker getTracker() {
		return _tracker;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	public void setContext(Context context) {
	}
}
