/*
 * Stand-in for the Facebook Android SDK 3.x HTTP method of a Graph API request (com.facebook.HttpMethod).
 */
package com.facebook;

public enum HttpMethod {
	POST
}
