/*
 * Stand-in for the Facebook Android SDK 3.x request runner (com.facebook.RequestAsyncTask): each
 * request completes with the not-signed-in error of the stand-in Request, on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
	private final Request[] _requests;

	public RequestAsyncTask(Request... requests) {
		_requests = requests;
	}

	public void execute() {
		for (final Request request : _requests) {
			if (request.callback != null)
				new Handler(Looper.getMainLooper()).post(() -> request.callback.onCompleted(Response.notSignedIn()));
		}
	}
}
