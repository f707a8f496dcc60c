/*
 * Stand-in for the Facebook Android SDK 3.x Graph API response (com.facebook.Response): the stand-in
 * only ever answers with an error and no graph object.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final FacebookRequestError _error;

	Response(FacebookRequestError error) {
		_error = error;
	}

	static Response notSignedIn() {
		return new Response(new FacebookRequestError("Not signed in to Facebook"));
	}

	public GraphObject getGraphObject() {
		return null;
	}

	public FacebookRequestError getError() {
		return _error;
	}
}
