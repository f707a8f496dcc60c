/*
 * No-op callback base for Cache results; subclasses override only what they need.
 */
package com.telnetro.events;

import java.io.File;

public class CacheEvent {
	public void onCacheError(Exception e) {}
	public void onCacheReady(File file) {}
	public void onCacheExternalStorageError() {}
}
