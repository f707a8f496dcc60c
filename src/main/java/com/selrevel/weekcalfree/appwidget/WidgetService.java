/*
 * Serves the rows of a collection widget by building a new EventViewsFactory for each factory
 * request, handing it the request's intent.
 */
package com.selrevel.weekcalfree.appwidget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * The Class WidgetService.
 */
@SuppressLint("NewApi")
public class WidgetService extends RemoteViewsService {

	/* (non-Javadoc)
	 * @see android.widget.RemoteViewsService#onGetViewFactory(android.content.Intent)
	 */
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// The factory's constructor parses the "customInfo" extra as an integer and loads events
		// at once, so the intent must carry that extra.
		return(new EventViewsFactory(this.getApplicationContext(), intent));
	}
}
