/*
 * Stand-in for the Facebook Android SDK 3.x Graph API user (com.facebook.model.GraphUser).
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
