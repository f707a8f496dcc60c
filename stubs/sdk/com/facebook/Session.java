/*
 * Stand-in for the Facebook Android SDK 3.x session (com.facebook.Session), written from the app's
 * calls. Sign-in is not available: no session ever opens. Opening one closes it with
 * CLOSED_LOGIN_FAILED, reported to the callback on the main thread after the call returns; where
 * login UI is allowed, the login screen is started for its result first, and it comes back cancelled.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}
	}

	/** The request code the login screen's result comes back with. */
	public static final int LOGIN_REQUEST_CODE = 64206;

	private static Session _activeSession;
	private SessionState _state = SessionState.CREATED;

	public static Session getActiveSession() {
		return _activeSession;
	}

	public static void setActiveSession(Session session) {
		_activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session();
		setActiveSession(session);
		session._state = SessionState.CLOSED_LOGIN_FAILED;
		if (allowLoginUI) {
			activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
		}
		new Handler(Looper.getMainLooper()).post(() -> callback.call(session, session._state,
				new Exception("Facebook sign-in is not available")));
		return session;
	}

	public boolean isOpened() {
		return false;
	}

	/** Nothing is granted without sign-in. */
	public List<String> getPermissions() {
		return Collections.emptyList();
	}

	/** Nothing is granted without sign-in. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
	}

	public void closeAndClearTokenInformation() {
		_state = SessionState.CLOSED;
	}

	/** No login screen is ever started, so no result belongs to a session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public String toString() {
		return "Session{state:" + _state + "}";
	}
}
