/*
 * Stand-in for the Google Play in-app billing v3 helper's result (IabResult) that the app keeps in
 * this package: a billing response code (0 = OK) and a message.
 */
package com.selrevel.weekcalfree.billing.googleplay.helpers;

public class IabResult {
	private final int _response;
	private final String _message;

	IabResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public int getResponse() {
		return _response;
	}

	public String getMessage() {
		return _message;
	}

	public boolean isSuccess() {
		return _response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
