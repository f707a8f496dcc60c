/*
 * Stand-in for the Facebook Android SDK 3.x request error (com.facebook.FacebookRequestError).
 */
package com.facebook;

public class FacebookRequestError {
	private final String _errorMessage;

	FacebookRequestError(String errorMessage) {
		_errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}
}
