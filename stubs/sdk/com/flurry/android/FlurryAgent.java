/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent): accepts the calls and
 * sends nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onPageView() {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
