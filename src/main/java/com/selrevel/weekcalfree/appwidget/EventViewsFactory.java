package com.selrevel.weekcalfree.appwidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.preferences.WidgetPreference;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendars;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Builds the collection rows of one widget: one row per event in the configured range, with a date
 * header on the first event of each day. All rows share the one layout picked from the intent.
 */
@SuppressLint("NewApi")
public class EventViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	/** The events hashmap. */
	private HashMap<Integer, String> eventsWithHeader;
	
	/** The events. */
	private ArrayList<ESCalendarEvent> events;
	
	/** The _context. */
	private Context _context = null;
	
	/** The _parent layout. */
	private int _parentLayout;
	
	private Bitmap _iconBitmap;
	
	/** The settings of this factory's widget. */
	private SharedPreferences _settings;

	/**
	 * Instantiates a new event views factory.
	 *
	 * @param ctxt the ctxt
	 * @param intent the intent
	 */
	@SuppressLint("UseSparseArrays")
	public EventViewsFactory(Context ctxt, Intent intent) {
		
		// 1. Retrieve the parent layout to check is it small/large/...
		_parentLayout = Integer.parseInt(intent.getExtras().getString("customInfo"));
		
		_context = ctxt;
		_settings = ctxt.getSharedPreferences(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) + WidgetPreference.WIDGET_SETTINGS, 0);
		
		// 2. Create icon Bitmap
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		_iconBitmap = Bitmap.createBitmap (10, 10, conf); // this creates a MUTABLE bitmap
		new Canvas(_iconBitmap);
		
		eventsWithHeader = new HashMap<Integer, String>();
		events = new ArrayList<ESCalendarEvent>();
		
		// 3. Load localization and all autocolors; the widget's process may not have started the
		// app, and fillData reads the settings
		PreferenceHelper.init(_context);
		Localization.reloadLocale();
		ColorFactory.loadAutoColors(_context);
		
		fillData();
	}

	/**
	 * Fill data.
	 */
	public void fillData(){			
		// 1. Clear events
		events.clear();
		
		// 2. Create beginCal
		Calendar beginCal = DateFactory.getCalendarInstance();
		// These settings are those the configuration screen stored for this factory's widget, with
		// WidgetProvider's defaults. Unknown values leave the start at now. For example, duration
		// "2" gives now to one month ahead, while an unknown duration gives an empty range from
		// now to now.
		switch(Integer.parseInt(_settings.getString(WidgetPreference.SETTING_STARTDAY, "1"))) {
			case 1: // Current
				break;
			case 2: // One day back
				beginCal.add(Calendar.DAY_OF_YEAR, -1);
				break;
			case 3: // First day of week for user
				// Moves to the given weekday within the current week, counted from that weekday,
				// so on or before today.
				beginCal.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());
				beginCal.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getWeekStatsAt());
				break;
			default:
				break;
		}
		
		// 3. Create endCal
		Calendar endCal = DateFactory.getCalendarInstance();
		switch(Integer.parseInt(_settings.getString(WidgetPreference.SETTING_DURATION, "2"))) {
			case 1: // 1 week
				endCal.add(Calendar.WEEK_OF_YEAR, 1);
				break;
			case 2: // 1 month
				endCal.add(Calendar.MONTH, 1);
				break;
			case 3: // 3 months
				endCal.add(Calendar.MONTH, 3);
				break;
			default:
				break;
		}
		
		// 4. Query all events between beginCal and endCal
		ESCalendars cals = new ESCalendars(_context);
		ArrayList<ESCalendarEvent> _events = cals.getCalendarEventsBetween(beginCal, endCal);
		
		// 5. Remove all day events if they should not be shown
		events = _events;
		if(!_settings.getBoolean(WidgetPreference.SETTING_SHOWALLDAY, true)) {
			ArrayList<ESCalendarEvent> _tobeDeleted = new ArrayList<ESCalendarEvent>();
			for(ESCalendarEvent event : _events) {
				if(event.allDay) {
					// 1. Remove allDay event
					_tobeDeleted.add(event);
				}
			}
			for(ESCalendarEvent eventDelete : _tobeDeleted) {
				events.remove(eventDelete);
			}
		}
		fillEventsHash(events);
	}
	
	/**
	 * Fill events hash.
	 *
	 * @param events the events
	 */
	public void fillEventsHash(ArrayList<ESCalendarEvent> events) {
		// 1. Clear old events
		eventsWithHeader.clear();
		
		// 2. Fill the hashmap with only unique dates
		DateFormatter df = new DateFormatter("yyyyMMdd");
		// Maps instance id to the yyyyMMdd day (8 characters) for the first event seen on each
		// day, and to "" for every later event that day. Headers therefore depend on the query
		// returning events in start order. A repeated instance id overwrites the earlier value.
		for(ESCalendarEvent event : events) {
			// 1. Get unique date of this event
			String eventStartDate = df.format(event.startTime);
			
			// 2. Check if this date exists in hashmap, if not add it to list
			String value = "";
			if(!eventsWithHeader.containsValue(eventStartDate)){
				value = eventStartDate;
			}
			
			eventsWithHeader.put(event.instanceID, value);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.RemoteViewsService.RemoteViewsFactory#getCount()
	 */
	@Override
	public int getCount() {
		return(events.size());
	}
	
	/* (non-Javadoc)
	 * @see android.widget.RemoteViewsService.RemoteViewsFactory#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return(position);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.RemoteViewsService.RemoteViewsFactory#getLoadingView()
	 */
	@Override
	public RemoteViews getLoadingView() {
		return(null);
	}
	
	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row = null;
		
		// 2. Get the event from the events
		ESCalendarEvent event = events.get(position);
		
		// 3. Create the row for the parent layout
		row = getRows(row);
		
		// 4. Set text view on row
		row.setTextViewText(R.id.widgetRowText, event.title);
		
		// 5. Check if the parentlayout is large, set color of text to accord the style
		if(_parentLayout == R.layout.widget_large) {
			// Only the large layout is recoloured. Theme "1" gives dark text, and any other value
			// gives white.
			if(_settings.getString(WidgetPreference.SETTING_THEME, "2").equals("1")) {
				// 1. Theme 1 selected, use dark text colors
				row.setTextColor(R.id.widgetRowText, Color.parseColor("#000000"));
				row.setTextColor(R.id.widget_date, Color.parseColor("#999999"));
				row.setTextColor(R.id.widgetEventTime, Color.parseColor("#DDDDDD"));
			} else {
				// 1. Set text color to white
				row.setTextColor(R.id.widgetRowText, Color.WHITE);
				row.setTextColor(R.id.widget_date, Color.WHITE);
				row.setTextColor(R.id.widgetEventTime, Color.WHITE);
			}
		}
		
		// 6. Set the imageview bitmap
		// 1. Create a bitmap
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		// A fresh 10x10 bitmap is made per row and filled fully with the event colour, since a new
		// canvas's clip bounds cover the whole bitmap.
		Bitmap bmp = Bitmap.createBitmap (10, 10, conf); // this creates a MUTABLE bitmap
		Canvas canvas = new Canvas(bmp);
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		// 2. Set color
		int color = ColorFactory.getColorForEvent(event);
		// 3. Fill canvas with color
		p.setColor(color);
		Rect rect = canvas.getClipBounds();
		RectF r = new RectF(rect);
		canvas.drawRect(r, p);
		row.setImageViewBitmap(R.id.widgetColorIcon, bmp);

		// 7. Only the first event of a day shows the date header
		String theDate = eventsWithHeader.get(event.instanceID);
		// Header values are 8 characters and the others are empty, so a length above 4 marks the
		// first event of its day. The instance id must be present in the map built from this same
		// list, or get returns null.
		if(theDate.length()>4) {
			// 1. Show date header
			row.setViewVisibility(R.id.widget_date, View.VISIBLE);
			DateFormatter.getInstance(java.text.DateFormat.LONG);
			String date = DateFormat.format("dd MMMM", event.startTime).toString();
			row.setTextViewText(R.id.widget_date, date);
		}else{
			// 1. Hide date header
			row.setViewVisibility(R.id.widget_date, View.GONE);
		}

		// 8. Show time of event
		if(event.allDay) {
			row.setTextViewText(R.id.widgetEventTime, _context.getResources().getString(R.string.all_day));
		} else {
			row.setTextViewText(R.id.widgetEventTime, DateFormatter.getTimeFromDate(event.getBeginDateCalendar(), false) + "\n" + DateFormatter.getTimeFromDate(event.getEndDateCalendar(), false));
		}

		// 9. Add fill in intent with information of this row
		// 1. Check if this event is recurring
		event.isRecurring();
		
		// 2. Create bundle with information needed to detail page
		Bundle extras = new Bundle();
		extras.putInt("eventID", event.id);
		extras.putInt("instanceID", event.instanceID);
		// These extras are merged into the row template's pending intent, and the keys match those
		// read in WidgetProvider.onReceive for ITEM_CLICK_ACTION. event.calendar must be non-null.
		extras.putInt("calendarID",event.calendar.id);
		
		// 3. Bundle intent and put it into row
		Intent i = new Intent();
		i.putExtras(extras);
		row.setOnClickFillInIntent(R.id.widgetRow, i);
		
		return(row);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.RemoteViewsService.RemoteViewsFactory#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// One type suffices because a factory only ever uses the single row layout chosen by
		// _parentLayout.
		return(1);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.RemoteViewsService.RemoteViewsFactory#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return(true);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.RemoteViewsService.RemoteViewsFactory#onCreate()
	 */
	@Override
	public void onCreate() {
		Log.d("test","created");
	}
	
	/* (non-Javadoc)
	 * @see android.widget.RemoteViewsService.RemoteViewsFactory#onDataSetChanged()
	 */
	@Override
	public void onDataSetChanged() {
		// 1. Refresh the data
		fillData();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.RemoteViewsService.RemoteViewsFactory#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// no-op
	}
	
	/**
	 * Gets the rows.
	 *
	 * @param row the row
	 * @return the rows
	 */
	private RemoteViews getRows(RemoteViews row){
		// Set row
		if(_parentLayout == R.layout.widget_small){
			// 1. Small widget selected, load small widget row layout
			Log.d("test","small widget");
			row=new RemoteViews(_context.getPackageName(),R.layout.widget_small_row);
		}
		if(_parentLayout == R.layout.widget_large){
			// 1. Large widget selected, load large widget row layout
			Log.d("test","large widget");
			row=new RemoteViews(_context.getPackageName(),R.layout.widget_large_row);
		}
		return row;
	}
}
