/*
 * No-op callback base for a ContentLoader's loaded stream or the exception that ended loading.
 */
package com.telnetro.events;

import com.telnetro.loaders.ContentLoader;

import java.io.InputStream;

public class ContentLoaderEvent {
	public void onContentLoaded(ContentLoader loader, InputStream contents) {}
	public void onContentLoadError(ContentLoader loader, Exception e) {}
}
