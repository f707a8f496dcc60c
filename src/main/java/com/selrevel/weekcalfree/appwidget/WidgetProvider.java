package com.selrevel.weekcalfree.appwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.selrevel.weekcalfree.activities.EventDetailActivity;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.activities.SplashActivity;
import com.selrevel.weekcalfree.activities.preferences.WidgetPreference;

/**
 * Loads the duration setting of the widget a broadcast names into a static field, and opens the
 * detail, splash or input screen for row, header and new-event clicks.
 */
public class WidgetProvider extends AppWidgetProvider {
	
	protected static final String GOTO_SETTING_SCREEN = "GotoSettingsScreen";
	
	protected static final String GOTO_CAL_STORE = "GotoCalStore";
	
	protected static final String NEW_EVENT_ACTION = "NewEvent";

	protected static String ITEM_CLICK_ACTION = "ItemClick";
	
	protected int _appWidgetId = 0;
	
	/** The Constant ITEM_CLICK_ACTION_HEADER. */
	protected static final String ITEM_CLICK_ACTION_HEADER = "ItemClickHeader";
	
	public Intent currentIntent; 
	
	protected static final String SYNC_WIDGET = "SyncWidget";
	
	/** The widget. */
	protected static RemoteViews widget;
	
	/** The _app widget manager. */
	private AppWidgetManager _appWidgetManager;
	
	/** The _app widget ids. */
	private int[] _appWidgetIds;
	
	/** The setting opacity. */
	protected static int SETTING_OPACITY = 100;
	
	/** The setting duration. */
	public static String SETTING_DURATION = "2";
	
	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@SuppressLint("NewApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// RemoteViewsService-backed collection widgets need Honeycomb or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			for (int i = 0; i < appWidgetIds.length; ++i) {
				// Set up the intent that starts the WidgetService, which will
		        // provide the views for this collection.
				currentIntent = new Intent(context, WidgetService.class);
		        // Add the app widget ID to the intent extras.
				currentIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				currentIntent.putExtra(AppWidgetManager.ACTION_APPWIDGET_UPDATE, appWidgetIds[i]);
				// Putting the intent's own URI in its data makes intents for different widget ids
				// unequal under Intent.filterEquals, so the system does not hand every widget the
				// same service binding and factory.
				currentIntent.setData(Uri.parse(currentIntent.toUri(Intent.URI_INTENT_SCHEME)));
				_appWidgetManager = appWidgetManager;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
	 */
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// 1. Get appWidgetId from intent extras
		int _appWidgetId = 0;
		if(intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)){
			_appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		}
		
		// A missing or 0 standard id falls back to the "widgetId" extra, whose default,
		// INVALID_APPWIDGET_ID, is also 0, then to the last of EXTRA_APPWIDGET_IDS. The id prefixes
		// the preferences file name, so widget 12 reads "12" + WIDGET_SETTINGS.
		if(_appWidgetId == 0) {
			_appWidgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// The system's updates name their widgets in EXTRA_APPWIDGET_IDS only: the last one's
		// settings are read.
		int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		if(_appWidgetId == 0 && ids != null && ids.length > 0) {
			_appWidgetId = ids[ids.length - 1];
		}
			
		// 2. read in the duration setting of this widget, which EventDetailActivity reads
		SharedPreferences preferences = context.getSharedPreferences(_appWidgetId+WidgetPreference.WIDGET_SETTINGS, 0);
		SETTING_DURATION = preferences.getString(WidgetPreference.SETTING_DURATION, "2");
			
		if(intent.getAction().equals(ITEM_CLICK_ACTION)){
			// 1. Store information about this event in bundle
			Bundle extras = new Bundle();
			// These values come from the fill-in intent set in EventViewsFactory.getViewAt. Any
			// missing key reads as 0.
			extras.putInt("eventID", intent.getExtras().getInt("eventID"));
			extras.putInt("instanceID", intent.getExtras().getInt("instanceID"));
			extras.putInt("calendarID",intent.getExtras().getInt("calendarID"));
				
			// 2. Start DetailActivity given this bundle
			gotoApp(context, EventDetailActivity.class, extras);
		}	else if(intent.getAction().equals(ITEM_CLICK_ACTION_HEADER)){
			// 1. If header clicked, jump to open the app
			gotoApp(context, SplashActivity.class, new Bundle());
		} else if(intent.getAction().equals(NEW_EVENT_ACTION)) {
			// 1. New event clicked, start the inputactivity
			gotoApp(context, InputActivity.class, new Bundle());
		}
	}

	/**
	 * Goto app.
	 *
	 * @param context the context
	 * @param launchClass the class to be launched
	 * @param extras the Bundle with information
	 */
	public void gotoApp(Context context, @SuppressWarnings("rawtypes") Class launchClass, Bundle extras) {
		// 1. Create intent that leads to app
		Intent actIntent = new Intent();
		actIntent.setClass(context, launchClass);
		// NEW_TASK is required because the activity is started from a receiver context, not from
		// an Activity.
		actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		actIntent.putExtras(extras);
		
		// 2. Start the app
		context.startActivity(actIntent);
	}
	
	/**
	 * Create the Pending broadcast intent.
	 *
	 * @param widget the RemoteViews
	 * @param context the Context
	 * @param intent the Intent
	 * @param clickAction the action of the click
	 * @param layout the layout to add the pendingintent to
	 * @param appWidgetId the app widget id
	 */
	protected void createClickIntent(RemoteViews widget, Context context, Intent intent, String clickAction, int layout, int appWidgetId) {
		// 1. Set the action
		intent.setAction(clickAction);
		
		// 2. Create pending intent from Intent
		PendingIntent clickPI = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// 3. Set pending intent to view(layout) action
		widget.setOnClickPendingIntent(layout, clickPI);
	}
}
