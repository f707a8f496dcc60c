/*
 * Stand-in for the Facebook Android SDK 3.x session states (com.facebook.SessionState): the states
 * the stand-in Session goes through, none of them opened.
 */
package com.facebook;

public enum SessionState {
	CREATED, CLOSED_LOGIN_FAILED, CLOSED
}
