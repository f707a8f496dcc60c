/*
 * Stand-in for the Facebook Android SDK 3.x login screen (com.facebook.LoginActivity), which
 * Session.openActiveSession starts when it may show login UI. Sign-in is not available: the screen
 * closes at once, as a login the user cancelled.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
