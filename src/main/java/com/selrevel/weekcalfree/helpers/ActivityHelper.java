package com.selrevel.weekcalfree.helpers;

import android.app.Activity;

import java.util.ArrayList;

/**
 * A static class for helping us keep track of our running Activities.
 */
public class ActivityHelper {

	public static final ArrayList<Activity> activities = new ArrayList<Activity>();

	/**
	 * Returns the second-to-last tracked Activity, or null when fewer than two are tracked.
	 */
	public static Activity getPreviousActivity() {
		if(activities.size() < 2) return null;
		return activities.get(activities.size() - 2);
	}
	
	/**
	 * Finishes every tracked Activity except the first one.
	 */
	public static void goHome() {
		// Copied newest-first before finishing, because remove() changes the list and would shift
		// indexes mid-loop; index 0 is never copied, so it stays.
		ArrayList<Activity> l = new ArrayList<Activity>();
		for (int i = activities.size() - 1; i > 0; --i) {
			l.add(activities.get(i));
		}
		
		for(Activity activity : l) {
			remove(activity);
			activity.finish();
		}
	}

	/**
	 * Remove an Activity from the stack
	 */
	public static void remove(Activity activity) {
		if(activities.contains(activity))
			activities.remove(activity);
	}
}
