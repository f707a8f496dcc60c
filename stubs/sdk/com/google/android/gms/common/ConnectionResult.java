/*
 * Stand-in for the Google Play services connection result (com.google.android.gms.common.ConnectionResult):
 * the failure the stand-in PlusClient reports.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	private final boolean _hasResolution;

	/** hasResolution: the user could resolve the failure (for example by signing in). */
	public ConnectionResult(boolean hasResolution) {
		_hasResolution = hasResolution;
	}

	public boolean hasResolution() {
		return _hasResolution;
	}
}
