/*
 * Stand-in for the Facebook Android SDK 3.x session tracker (com.facebook.internal.SessionTracker).
 * The stand-in sessions report their state straight to the callback given when they are opened, so
 * the tracker has nothing to forward.
 */
package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;

public class SessionTracker {
	public SessionTracker(Context context, Session.StatusCallback callback) {
	}

	public void setSession(Session session) {
	}
}
