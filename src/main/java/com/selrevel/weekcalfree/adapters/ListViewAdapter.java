package com.selrevel.weekcalfree.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.widgets.listview.ListViewRowView;
import com.telnetro.providers.calendars.ESCalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Flat list of calendar events in which a row shows a date header only when its event starts on a
 * different day from the event added just before it.
 */
public class ListViewAdapter extends BaseAdapter {

	public static final String TYPE_DAY = "Day View";
	public static final String TYPE_LIST_AND_SEARCH = "List & Search";

	/** The events hash listview. */
	private HashMap<String, ESCalendarEvent> _hashmapListView;

	/** The _items. */
	private ArrayList<ESCalendarEvent> _itemsListView;

	/** The _last item. */
	private ESCalendarEvent _lastItemListView;

	/** The Context of this adapter. */
	Context _c;

	private ArrayList<Object> _itemsDayView;

	private Calendar _dateHeaderCal;

	String _currentView;

	public ListViewAdapter(Context c, String currentViewType, Boolean showAllHours) {
		_c = c;
		_currentView = currentViewType;

		_itemsListView = new ArrayList<ESCalendarEvent>();

		_hashmapListView = new HashMap<String, ESCalendarEvent>();
		// Seed the previous event with a start at the epoch, so that a first event
		// is never taken as following an event on the same day.
		_lastItemListView = new ESCalendarEvent();
		Calendar cal = DateFactory.getCalendarInstance();
		cal.setTimeInMillis(0);
		_lastItemListView.startTime = cal.getTime();

		_itemsDayView = new ArrayList<Object>();

		// 1. Set up the start time calendar
		_dateHeaderCal = DateFactory.getCalendarInstance();
		_dateHeaderCal.set(Calendar.HOUR_OF_DAY, 0);
		_dateHeaderCal.set(Calendar.MINUTE, 0);
		_dateHeaderCal.set(Calendar.SECOND, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return _itemsListView.size();
	}

	/**
	 * Adds the item.
	 * 
	 * @param item
	 *            the item
	 */
	public void addItem(Object item) {
		ESCalendarEvent event = (ESCalendarEvent) item;
		// Remember events on the same day as the previous event
		Calendar prevEventCal = DateFactory.getCalendarInstance();
		prevEventCal.setTime(_lastItemListView.startTime);
		Calendar nextEventCal = DateFactory.getCalendarInstance();
		nextEventCal.setTime(event.startTime);

		// Each event is compared only with the one added immediately before it, so events must be
		// added in start order for headers to fall on the first event of each day. The key is the
		// instance id, so a repeated id replaces the earlier entry.
		if (DateHelper.isSameDay(prevEventCal, nextEventCal)) {
			_hashmapListView.put(Integer.toString(event.instanceID), event);
		}

		// Add the event
		_itemsListView.add(event);

		_lastItemListView = event;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return _itemsListView.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they change whenever the list is cleared and refilled.
		return position;
	}

	/**
	 * Gets the position.
	 * 
	 * @param event
	 *            the event
	 * @return the position
	 */
	public int getPosition(ESCalendarEvent event) {
		return _itemsListView.indexOf(event);
	}

	/**
	 * Gets the items.
	 * 
	 * @return the items
	 */
	public ArrayList<ESCalendarEvent> getItems() {
		return _itemsListView;
	}

	/**
	 * Clear items.
	 */
	public void clearItems() {
		_hashmapListView.clear();
		_itemsDayView.clear();
		_itemsListView.clear();
		// The list starts anew, so its first event has its day header.
		_lastItemListView = new ESCalendarEvent();
		_lastItemListView.startTime = new Date(0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Create a new view if necessary
		ListViewRowView row;
		if (convertView == null) {
			row = new ListViewRowView(_c);
		} else {
			row = (ListViewRowView) convertView;
		}

		ESCalendarEvent event = _itemsListView.get(position);

		// Events on the same day as the previous one get no header
		if (_hashmapListView.containsValue(event)) {
			row.setCalendarEvent(event, false);
		} else {
			row.setCalendarEvent(event, true);
		}

		return row;
	}

}
