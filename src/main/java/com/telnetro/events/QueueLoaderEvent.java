/*
 * No-op callbacks for each file's stream or error, and for queue completion.
 */
package com.telnetro.events;

import java.io.InputStream;

public class QueueLoaderEvent {
	public void onFileLoaded(InputStream fileContetns) {}
	public void onFileError(Exception e) {}

	public void onQueueFinished() {}
}
