package com.selrevel.weekcalfree.appwidget.providers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.appwidget.WidgetProvider;

/**
 * Provider for the small layout: same list adapter and click wiring as the large one, but without
 * a taskbar, date preview or theming.
 */
public class SmallWidgetProvider extends WidgetProvider {

	@Override
	@SuppressLint("NewApi")
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Below API 11 nothing is pushed here, as in super.onUpdate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// loop through all widget ids (appWidgetIds) and set the adapter for each widget
		    for (int id = 0; id < appWidgetIds.length; id++) {
		    	// currentIntent is made for this id, so its list reads this widget's settings.
		    	super.onUpdate(context, appWidgetManager, new int[] { appWidgetIds[id] });
		    	
		        // A local RemoteViews per id, so the inherited widget field is left untouched.
		        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_small);

		    	currentIntent.putExtra("customInfo", Integer.toString(R.layout.widget_small));
		    	
				widget.setRemoteAdapter(appWidgetIds[id], R.id.widgetListView, currentIntent);
				
				Intent clickIntentHeader = new Intent(context, getClass());
				clickIntentHeader.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[id]);
				createClickIntent(widget, context, clickIntentHeader, "ItemClickHeader", R.id.widgetLeftSideHeader, appWidgetIds[id]);
				
				Intent clickIntentAddEvent = new Intent(context, getClass());
				clickIntentAddEvent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[id]);
				createClickIntent(widget, context, clickIntentAddEvent, "NewEvent", R.id.widget_small_add_event_btn, appWidgetIds[id]);

		        Intent clickIntent = new Intent(context, getClass());
		        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[id]);
		        clickIntent.setAction(ITEM_CLICK_ACTION);
		        // Request code per widget id with FLAG_UPDATE_CURRENT, so each widget keeps its own
		        // PendingIntent.
		        PendingIntent clickPI = PendingIntent.getBroadcast(context, appWidgetIds[id], clickIntent, 
		                PendingIntent.FLAG_UPDATE_CURRENT);
		        widget.setPendingIntentTemplate(R.id.widgetListView, clickPI);

		        appWidgetManager.updateAppWidget(appWidgetIds[id], widget);
		    }
		}
  		
	}

  @Override
  @SuppressLint("NewApi")
  public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
  }

}
