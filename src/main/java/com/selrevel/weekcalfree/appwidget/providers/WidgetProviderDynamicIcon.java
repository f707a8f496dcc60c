/*
 * Writes today's day number and month name into each widget and makes a tap on it broadcast back
 * to this provider. onReceive lets the base class route system updates to onUpdate, then answers
 * that tap by opening the splash screen.
 */
package com.selrevel.weekcalfree.appwidget.providers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WidgetProviderDynamicIcon extends AppWidgetProvider {
    /**
     * Action put on the tap broadcast and compared in onReceive; both must stay equal.
     */
    static final String ITEM_CLICK_ACTION = "ItemClick";

	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.dynamic_icon_widget);

			// set current date number
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // Plain decimal day of month, for example 7 on the seventh; the date only changes when
            // onUpdate runs again.
            remoteViews.setTextViewText(R.id.widgetStartText, new StringBuilder().append(cal.get(Calendar.DAY_OF_MONTH)).toString());

            // Set month name
            SimpleDateFormat df = new SimpleDateFormat("MMMM", Locale.getDefault());
            // "MMMM" gives the full month name in the default locale.
            remoteViews.setTextViewText(R.id.widgetTopText, df.format(cal.getTime()));
			
			// Register an onClickListener
			Intent clickIntent = new Intent(context, WidgetProviderDynamicIcon.class);

			clickIntent.setAction(ITEM_CLICK_ACTION);
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

			// Request code 0 and intents that differ only in extras make all widgets share one
			// PendingIntent; FLAG_UPDATE_CURRENT replaces its extras, so it ends with the last id,
			// which onReceive never reads.
			PendingIntent clickPI = PendingIntent.getBroadcast(context, 0,
					clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setOnClickPendingIntent(R.id.widgetStartButton, clickPI);

			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        // The base class hands the system's update broadcasts to onUpdate; taps reach the check
        // below.
        super.onReceive(context, intent);
        
        if(intent.getAction().equals(ITEM_CLICK_ACTION)){
        	Intent actIntent = new Intent();
			actIntent.setClass(context, SplashActivity.class);
			// Needed because a receiver's context is not an Activity.
			actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle extras = new Bundle();
			actIntent.putExtras(extras);
			context.startActivity(actIntent);
        }
		
	}

}
