/*
 * Declares a remote-views service whose onGetViewFactory returns null for every intent, so it
 * supplies no row factory.
 */
package com.selrevel.weekcalfree.appwidget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class DynamicWidgetService extends RemoteViewsService {
	
	/* (non-Javadoc)
	 * @see android.widget.RemoteViewsService#onGetViewFactory(android.content.Intent)
	 */
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return null;
	}
}
