package com.selrevel.weekcalfree.appwidget.providers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.CalendarStoreActivity;
import com.selrevel.weekcalfree.activities.CalendarStoreActivityAmazon;
import com.selrevel.weekcalfree.activities.preferences.WidgetPreference;
import com.selrevel.weekcalfree.appwidget.WidgetProvider;
import com.selrevel.weekcalfree.helpers.Globals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Provider for the large layout: list adapter, taskbar buttons, month and day preview, plus theme
 * and resize handling on broadcasts.
 */
public class LargeWidgetProvider extends WidgetProvider {

	private RemoteViews _widget;

	/** The widget whose views widget holds. */
	private static int _widgetId;

	@Override
	@SuppressLint("NewApi")
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// setRemoteAdapter and setPendingIntentTemplate need API 11, so older devices get nothing
		// here, as in super.onUpdate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// loop through all widget ids (appWidgetIds) and set the adapter for each widget
		    for (int id = 0; id < appWidgetIds.length; id++) {
				// currentIntent is made for this id, so its list reads this widget's settings.
				super.onUpdate(context, appWidgetManager, new int[] { appWidgetIds[id] });

				// Each id gets its views; after the loop, widget and _widget hold those of the last
				// id in appWidgetIds, and onReceive later reuses them for that widget.
				widget = new RemoteViews(context.getPackageName(), R.layout.widget_large);
				_widget = widget;
				_widgetId = appWidgetIds[id];
				
				// The layout id is sent as a decimal string, not an int.
				currentIntent.putExtra("customInfo", Integer.toString(R.layout.widget_large));
		    	
				widget.setRemoteAdapter(appWidgetIds[id], R.id.widgetListView, currentIntent);
				
				// Create Header Click Intent
				Intent clickIntentHeader = new Intent(context, getClass());
				clickIntentHeader.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[id]);
				createClickIntent(widget, context, clickIntentHeader, "ItemClickHeader", R.id.widgetHeader, appWidgetIds[id]);
				
				// Create Add Event Click Intent
				Intent clickIntentAddEvent = new Intent(context, getClass());
				clickIntentAddEvent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[id]);
				createClickIntent(widget, context, clickIntentAddEvent, "NewEvent", R.id.widget_large_taskbar_add_btn, appWidgetIds[id]);

				// Create Sync Click Intent
				Intent clickIntentSyncWidget = new Intent(context, getClass());
				clickIntentSyncWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[id]);
				createClickIntent(widget, context, clickIntentSyncWidget, "SyncWidget", R.id.widget_large_taskbar_sync_btn, appWidgetIds[id]);
				
				// Create Button To Change Calendars Click Intent
				Intent clickIntentGotoCalStore = new Intent(context, getClass());
				// The GotoCalStore branch of onReceive reads no widget id, but the settings and the
				// theme that every broadcast applies are those of this id.
				clickIntentGotoCalStore.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[id]);
				createClickIntent(widget, context, clickIntentGotoCalStore, "GotoCalStore", R.id.widget_large_taskbar_calstore_btn, appWidgetIds[id]);

				// Create Settings Button Click Intent
				Intent clickIntentGotoSettings = new Intent(context, getClass());
				clickIntentGotoSettings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[id]);
				createClickIntent(widget, context, clickIntentGotoSettings, "GotoSettingsScreen", R.id.widget_large_taskbar_settings_btn, appWidgetIds[id]);

		        // All list rows share this one template, and each row's fill-in intent is merged
		        // onto this ITEM_CLICK_ACTION broadcast.
		        Intent clickIntent = new Intent(context, getClass());
		        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[id]);
		        clickIntent.setAction(ITEM_CLICK_ACTION);
		        // The widget id is the request code, so each widget keeps its own PendingIntent and
		        // FLAG_UPDATE_CURRENT only refreshes the extras of that widget's one.
		        PendingIntent clickPI = PendingIntent.getBroadcast(context, appWidgetIds[id], clickIntent, 
		                PendingIntent.FLAG_UPDATE_CURRENT);
		        widget.setPendingIntentTemplate(R.id.widgetListView, clickPI);
				Calendar calendar = Calendar.getInstance();
				
				SimpleDateFormat formatterMonth = new SimpleDateFormat("MMM");
		        String dateMonth = formatterMonth.format(calendar.getTime());
		        
		        // Some locales abbreviate months with a period, so it is removed before
		        // uppercasing, e.g. "janv." becomes "JANV".
		        dateMonth = (dateMonth.replace(".", "")).toUpperCase(Locale.getDefault());
		        
		        widget.setTextViewText(R.id.widget_large_date_preview_header, dateMonth);
		        
				// "d" has no leading zero, so the 5th shows as "5".
				SimpleDateFormat formatterDay = new SimpleDateFormat("d");
		        String dateDay = formatterDay.format(calendar.getTime());
			
				widget.setTextViewText(R.id.widget_large_date_preview_body, dateDay);

				appWidgetManager.updateAppWidget(appWidgetIds[id], widget);
		    }

		}
  		
	}

	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// The id comes from EXTRA_APPWIDGET_ID first, then "widgetId", then the last of
		// EXTRA_APPWIDGET_IDS. A present extra holding 0 also falls through.
		int _appWidgetId = 0;
		if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
		{
			Bundle extras = intent.getExtras();
			_appWidgetId = extras.getInt(
			AppWidgetManager.EXTRA_APPWIDGET_ID);
		}
		if(_appWidgetId == 0) {
			_appWidgetId = intent.getIntExtra("widgetId", 0);
		}
		// The system's updates name their widgets in EXTRA_APPWIDGET_IDS only; widget holds the
		// views built for the last of them.
		int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		if(_appWidgetId == 0 && ids != null && ids.length > 0) {
			_appWidgetId = ids[ids.length - 1];
		}
		
		if(intent.getAction().equals("SyncWidget")) {

			AppWidgetManager mgr = AppWidgetManager.getInstance(context.getApplicationContext());
			Bundle bundle = intent.getExtras();
			// Reads the extra directly rather than _appWidgetId. getInt gives 0 when the key is
			// absent.
			int mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
    		mgr.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.widgetListView);
		} 
    	else if(intent.getAction().equals("GotoCalStore")) {
    		// Globals.amazon chooses which store activity opens.
    		if(Globals.amazon == true) {
    			gotoApp(context, CalendarStoreActivityAmazon.class, new Bundle());
    		} else {
    			gotoApp(context, CalendarStoreActivity.class, new Bundle());
    		}
    	}
    	else if(intent.getAction().equals("GotoSettingsScreen")) {
    		
    		Bundle bundle = intent.getExtras();
    		// Forwarded under the same key so WidgetPreference knows which widget to configure.
    		int mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

    		Bundle leExtras = new Bundle();
    		leExtras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    		gotoApp(context, WidgetPreference.class, leExtras);
		}

		
		
    	// Theme and resize are applied only while widget is non-null, and to named widgets: the
    	// enabled and disabled broadcasts name none. Each named widget gets its own views, themed
    	// by its own settings.
    	if(widget != null && _appWidgetId != 0) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
			for (int named : (ids != null && ids.length > 0) ? ids : new int[] { _appWidgetId }) {
				if (named != _widgetId) onUpdate(context, appWidgetManager, new int[] { named });

				// This vendor resize broadcast carries the span extras that resizeWidget reads.
				if(intent.getAction().equals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
				
					resizeWidget(context, intent);
				
				}

				// Theme "1" gives a white background with dark text. Any other value gives a gray
				// background with white text.
				if (context.getSharedPreferences(named + WidgetPreference.WIDGET_SETTINGS, 0).getString(WidgetPreference.SETTING_THEME, "2").equals("1")) {
					widget.setInt(R.id.full_widget, "setBackgroundColor", Color.WHITE);
					widget.setTextColor(R.id.widgetRowText, Color.parseColor("#000000"));
					widget.setTextColor(R.id.widget_date, Color.parseColor("#999999"));
					widget.setTextColor(R.id.widgetEventTime, Color.parseColor("#DDDDDD"));
				} else {
					widget.setInt(R.id.full_widget, "setBackgroundColor", Color.parseColor("#555555"));
					widget.setTextColor(R.id.widgetRowText, Color.WHITE);
					widget.setTextColor(R.id.widget_date, Color.WHITE);
					widget.setTextColor(R.id.widgetEventTime, Color.WHITE);
				}
		
				// updateAppWidget pushes the changed views to the widget, and the notify call makes
				// the list adapter reload its rows.
				appWidgetManager.updateAppWidget(named, widget);
				appWidgetManager.notifyAppWidgetViewDataChanged(named, R.id.widgetListView);
			}
		}
	}

	/**
	 * Sets taskbar visibility from the height in cells. Heights other than 2, 3 or 4, including a
	 * missing extra (0), leave visibility unchanged. Only case 4 touches the add-button text
	 * field.
	 */
	@SuppressLint("NewApi")
	public void resizeWidget(Context context, Intent intent) {
		
		int cellsx = intent.getIntExtra("widgetspanx", 0);
		int cellsy = intent.getIntExtra("widgetspany", 0);
		
		
		switch(cellsy) {
			case 2:
				widget.setViewVisibility(R.id.widget_large_taskbar_sync_btn, View.GONE);
				widget.setViewVisibility(R.id.widget_large_taskbar_calstore_btn, View.GONE);
				widget.setViewVisibility(R.id.widget_large_mini_date, View.GONE);
				widget.setViewVisibility(R.id.widget_large_date_mini_date_divider, View.GONE);
				
				break;
				
			case 3:
				widget.setViewVisibility(R.id.widget_large_taskbar_sync_btn, View.GONE);
				widget.setViewVisibility(R.id.widget_large_taskbar_calstore_btn, View.GONE);
				widget.setViewVisibility(R.id.widget_large_mini_date, View.VISIBLE);
				widget.setViewVisibility(R.id.widget_large_date_mini_date_divider, View.VISIBLE);
				
				break;
				
			case 4:
				widget.setViewVisibility(R.id.widget_large_taskbar_sync_btn, View.VISIBLE);
				widget.setViewVisibility(R.id.widget_large_taskbar_calstore_btn, View.VISIBLE);
				widget.setViewVisibility(R.id.widget_large_mini_date, View.VISIBLE);
				widget.setViewVisibility(R.id.widget_large_taskbar_add_btn_textfield, View.VISIBLE);
				widget.setViewVisibility(R.id.widget_large_date_mini_date_divider, View.VISIBLE);
				
				break;
		}
		
	}

}
