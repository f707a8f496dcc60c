/*
 * Stand-in for the legacy Google Play services client callbacks
 * (com.google.android.gms.common.GooglePlayServicesClient), which the stand-in PlusClient reports to.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
