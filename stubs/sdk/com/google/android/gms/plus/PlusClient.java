/*
 * Stand-in for the legacy Google Play services Google+ client (com.google.android.gms.plus.PlusClient).
 * It never connects: connect() reports onConnectionFailed on the main thread, with a failure that
 * signing in would resolve (the stand-in offers no sign-in).
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {

	public static class Builder {
		private final GooglePlayServicesClient.OnConnectionFailedListener _failedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			_failedListener = failedListener;
		}

		public Builder setVisibleActivities(String... activityTypes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(_failedListener);
		}
	}

	private final GooglePlayServicesClient.OnConnectionFailedListener _failedListener;

	private PlusClient(GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		_failedListener = failedListener;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(() -> _failedListener.onConnectionFailed(new ConnectionResult(true)));
	}
}
