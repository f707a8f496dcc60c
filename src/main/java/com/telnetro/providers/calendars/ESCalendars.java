/*
 * Reads and creates calendars, and queries event instances, through the Android calendar content
 * provider. An unfiltered calendar read is cached in _calendars. That cache serves id lookups and
 * the choice of visible calendar ids for the event queries. createCalendar appends to the cache
 * when it is loaded, and clearCalendarsCache drops it so the next lookup reads again. Event
 * queries turn two Calendar values into a millisecond window plus a copy shifted by the begin
 * calendar's zone offset for all-day rows. Each matching row becomes an ESCalendarEvent joined to
 * its cached ESCalendar, and rows whose calendar is not cached are skipped.
 */
package com.telnetro.providers.calendars;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.telnetro.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@TargetApi(14)
public class ESCalendars {
	
	/**
	 * Result of the last read made with setLocal true. It is null until the first such read or
	 * after clearCalendarsCache, and id lookups and event queries fill it on demand.
	 */
	private ArrayList<ESCalendar> _calendars = null;
	private Context _context;
	
	public ESCalendars(Context context) {
		_context = context;
	}
	
	/**
	 * Generates an correct URI which can be used to retrieve calendars.
	 */
	public static Uri getCalendarURI() {
		// @TargetApi only silences lint, so this check still decides the URI at run time, and
		// older versions get the parsed fixed URI.
		if(Build.VERSION.SDK_INT >= 14) {
			return CalendarContract.Calendars.CONTENT_URI;
		} else {
			return Uri.parse("content://com.android.calendar/calendars");
		}
	}
	
	/**
	 * Get all calendars.
	 */
	public ArrayList<ESCalendar> getCalendars() {
		return getCalendarsWithCustomSelectionQuery(null);
	}
	
	/**
	 * Get calendar from owner account.
	 */
	public ESCalendar getCalendarWithOwnerAccount(String ownerAccount) {
		// The owner account is quoted by sqlEscapeString, so quotes inside it stay part of the
		// value. String.valueOf turns null into the text "null". setLocal is false so this
		// filtered result does not replace the cached full list, and the first match or null is
		// returned.
		ArrayList<ESCalendar> cals = getCalendarsWithCustomSelectionQuery(ESCalendar.CALENDARCONTRACT_CALENDAR_OWNER_ACCOUNT + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(ownerAccount)), false);
		return (cals.size() == 0)? null : cals.get(0);
	}
	
	/**
	 * Get calendars based on a custom selection query
	 */
	public ArrayList<ESCalendar> getCalendarsWithCustomSelectionQuery(String selectionQuery) {
		return getCalendarsWithCustomSelectionQuery(selectionQuery, true);
	}
	
	/**
	 * Get calendars based on a custom selection query
	 */
	public ArrayList<ESCalendar> getCalendarsWithCustomSelectionQuery(String selectionQuery, boolean setLocal) {
		ArrayList<ESCalendar> cals = new ArrayList<ESCalendar>();
		
		String[] args = ESCalendar.getArguments();
		
		Cursor cursor = null;
		
		try {
		
			// A null selection returns every calendar row; the projection from
			// ESCalendar.getArguments has to contain each column read in the loop below.
			cursor = _context.getContentResolver().query(getCalendarURI(), args, selectionQuery, null, null);
	
			if (cursor != null) {
				// On an empty cursor isAfterLast is already true after moveToFirst, so the loop
				// body never runs and an empty list results.
				cursor.moveToFirst();
		
				while (!cursor.isAfterLast()) {
					ESCalendar calendar = new ESCalendar(_context, cursor.getInt(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_ID)));
					calendar.name = cursor.getString(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_DISPLAYNAME));
					calendar.account = cursor.getString(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_ACCOUNT_NAME));
					calendar.accountType = cursor.getString(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_ACCOUNT_TYPE));
					// Only a stored value of exactly 1 counts as syncing; 0 or any other number
					// gives false.
					calendar.syncEvents = (cursor.getInt(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_SYNC_EVENTS)) == 1) ? true : false;
					calendar.accessLevel = cursor.getInt(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_ACCESS_LEVEL));
					
					String timezone = cursor.getString(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_TIMEZONE));
					// A null time zone column leaves whatever timeZone the ESCalendar constructor
					// set.
					if (null != timezone) {
						calendar.timeZone = TimeZone.getTimeZone(timezone);
					}
					// Example: a stored 0x003366CC becomes 0xFF3366CC after the OR below; bits are
					// only added, so an existing alpha stays.
					calendar.color = cursor.getInt(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_COLOR));
					// force the color to be fully opaque
					calendar.color = calendar.color | 0xff000000;
					calendar.ownerAccount = cursor.getString(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_OWNER_ACCOUNT));
					
					// The column holds a comma-separated list of integers. For example "0,1, ,x"
					// adds 0 and 1, skips the blank entry and logs then skips "x". When
					// IS_LEGACY15 is set, busy and free are always allowed instead.
					if (!ESCalendarEvent.IS_LEGACY15) {
						String allowedAvailabilities = cursor.getString(cursor.getColumnIndex("allowedAvailability"));
						String[] av = (allowedAvailabilities == null) ? new String[0] : allowedAvailabilities.split(",");
						for (String a : av) {
							if(a.trim().length() > 0) {
								try {
									calendar.allowedAvailabilities = ArrayUtils.addElementToIntegerArray(calendar.allowedAvailabilities, Integer.parseInt(a.trim()));
								} catch (NumberFormatException nfe) {
									Log.w("weekcal", "Skipping invalid allowedAvailability value: " + a);
								}
							}
						}
					} else {
						calendar.allowedAvailabilities = ArrayUtils.addElementToIntegerArray(calendar.allowedAvailabilities, ESCalendarEvent.AVAILABILITY_BUSY);
						calendar.allowedAvailabilities = ArrayUtils.addElementToIntegerArray(calendar.allowedAvailabilities, ESCalendarEvent.AVAILABILITY_FREE);
					}
					
					calendar.visible = (cursor.getInt(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_VISIBLE)) == 1) ? true : false;
					
					// sync1 is read only on non-legacy providers; on legacy ones the visible value
					// read above is stored inverted.
					if (!ESCalendarEvent.IS_LEGACY) {
						calendar.sync1 = cursor.getString(cursor.getColumnIndex(ESCalendar.CALENDARCONTRACT_CALENDAR_SYNC1));
					} else {
						calendar.visible = !calendar.visible;
					}
			
					cals.add(calendar);
			
					cursor.moveToNext();
				}
		
				// The cursor is closed on the normal path here and on the failure path in the
				// catch, so neither path leaks it.
				cursor.close();
			}
		} catch(Exception e) {
			Log.e("weekcal", "Failed to load calendars", e);
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// With setLocal false, a filtered result does not replace the full cached list. After a
		// failed read the calendars read so far are cached.
		if(setLocal)
			_calendars = cals;
		
		return cals;
	}
	
	/**
	 * Get a calendar with a given id
	 */
	public ESCalendar getCalendarWithId(int calendarId) {
		// After getCalendars the cache is non-null even when the read failed or found nothing, so
		// the loop is safe to run. A calendar added outside this object is not seen until
		// clearCalendarsCache, and a missing id yields null.
		if (null == _calendars) {
			getCalendars();
		}
		
		for (ESCalendar cal : _calendars) {
			if (cal.id == calendarId) {
				return cal;
			}
		}
		
		return null;
	}
	
	public void createCalendar(ESCalendar cal) {
		createCalendar(cal, 700);
	}
	
	public void createCalendar(ESCalendar cal, int accessLevel) {
		createCalendar(cal, accessLevel, false);
	}
	
	/**
	 * The display name and the internal name both take cal.name, and event syncing is always
	 * switched on. In sync-adapter mode cal.timeZone must be non-null, and the insert URI carries
	 * the sync-adapter flag with account name and type as query parameters.
	 */
	public void createCalendar(ESCalendar cal, int accessLevel, boolean isSyncAdapter) {
		ContentValues values = new ContentValues();
		Uri uri = getCalendarURI();
		
		cal.accessLevel = accessLevel;
	    
		values.put(ESCalendar.CALENDARCONTRACT_CALENDAR_DISPLAYNAME, cal.name);
		values.put(ESCalendar.CALENDARCONTRACT_CALENDAR_NAME, cal.name);
		values.put(ESCalendar.CALENDARCONTRACT_CALENDAR_ACCOUNT_NAME, cal.account);
		values.put(ESCalendar.CALENDARCONTRACT_CALENDAR_OWNER_ACCOUNT, cal.ownerAccount);
		values.put(ESCalendar.CALENDARCONTRACT_CALENDAR_SYNC_EVENTS, 1);
		values.put(ESCalendar.CALENDARCONTRACT_CALENDAR_COLOR, cal.color);
		
		if (isSyncAdapter) {
			values.put(ESCalendar.CALENDARCONTRACT_CALENDAR_TIMEZONE, cal.timeZone.getID());
			values.put(ESCalendar.CALENDARCONTRACT_CALENDAR_SYNC1, cal.sync1);

			uri = uri.buildUpon().
				appendQueryParameter(ESCalendar.CALENDARCONTRACT_CALENDAR_IS_SYNCADAPTER, "true").
				appendQueryParameter(ESCalendar.CALENDARCONTRACT_CALENDAR_ACCOUNT_NAME, cal.account).
				appendQueryParameter(ESCalendar.CALENDARCONTRACT_CALENDAR_ACCOUNT_TYPE, cal.accountType).
				build();
		}
		
	    // Non-legacy providers take the access level, account type and allowed availabilities
	    // under these column names; legacy ones use the older _sync_account_type and access_level
	    // columns.
	    if (!ESCalendarEvent.IS_LEGACY) {
	      values.put("calendar_access_level", accessLevel);
	      values.put("account_type", "LOCAL");
	      
	      if (!ESCalendarEvent.IS_LEGACY) {
	    	  values.put("allowedAvailability", cal.getAllowedAvailabilities());
	      }
	    } else {
	      values.put("_sync_account_type", "local");
	      values.put("access_level", accessLevel);
	    }
	    
	    Log.d("weekcal", values.toString());
	    
	    // The new row id is the last path segment of the returned URI; for example a result ending
	    // in /calendars/12 sets cal.id to 12.
	    Uri calendarURI = _context.getContentResolver().insert(uri, values);
	    cal.id = Integer.parseInt(calendarURI.getLastPathSegment());
	    
	    // The new calendar is appended only to a loaded cache; an unloaded cache will pick it up
	    // from the provider on its next read.
	    if(null != _calendars)
	    	_calendars.add(cal);
	}
	
	/**
	 * Get events between dates
	 */
	public ArrayList<ESCalendarEvent> getCalendarEventsBetween(Calendar beginCalendar, Calendar endCalendar) {
		return getCalendarEventsBetweenWithTitle(beginCalendar, endCalendar, null, false);
	}

	/**
	 * Get events between dates
	 * including events that started before the begin date
	 */
	public ArrayList<ESCalendarEvent> getCalendarEventsBetweenWithPrevMonth(Calendar beginCalendar, Calendar endCalendar) {
		return getCalendarEventsBetweenWithTitle(beginCalendar, endCalendar, null, true);
	}
	
	/**
	 * Get events between dates with title
	 */
	public ArrayList<ESCalendarEvent> getCalendarEventsBetweenWithTitle(Calendar beginCalendar, Calendar endCalendar, String searchTitle, boolean prevMonth) {
		// Collects the ids of visible calendars from the cache; if none are visible the array
		// stays empty.
		int[] cals = new int[0];
		
		if(null == _calendars)
			getCalendars();
		
		for(ESCalendar cal : _calendars) {
			if(cal.visible)
				cals = ArrayUtils.addElementToIntegerArray(cals, cal.id);
		}
		
		return getCalendarEventsBetweenWithTitleAndCalendars(beginCalendar, endCalendar, searchTitle, cals, prevMonth);
	}
	
	/**
	 * Get events between dates from one or more specific calendars
	 */
	public ArrayList<ESCalendarEvent> getCalendarEventsBetweenWithCalendars(Calendar beginCalendar, Calendar endCalendar, int[] calendars) {
		return getCalendarEventsBetweenWithTitleAndCalendars(beginCalendar, endCalendar, null, calendars, false);
	}
	
	/**
	 * Get events between dates, optionally filtered by title and by calendars.
	 */
	public ArrayList<ESCalendarEvent> getCalendarEventsBetweenWithTitleAndCalendars(Calendar beginCalendar, Calendar endCalendar, String searchTitle, int[] calendars, boolean prevMonth) {
		ArrayList<ESCalendarEvent> events = new ArrayList<ESCalendarEvent>();
		
	    boolean found = false;
	    // getCalendars re-reads the provider and replaces the cache on every call; if no calendar
	    // is visible an empty list is returned before any event query.
	    for(ESCalendar cal : getCalendars()) {
	      if(cal.visible) {
	        found = true;
	        break;
	      }
	    }

		if (!found) return events;
		
		// Times are truncated to whole seconds and the end gets 999 ms so its whole last second is
		// included. Example: begin 10:00:00.450 gives start 10:00:00.000, and end 10:59:59.300
		// gives 10:59:59.999.
		long start = (long) (Math.floor(beginCalendar.getTime().getTime() / 1000L) * 1000);
		long end = (long) (Math.floor(endCalendar.getTime().getTime() / 1000L) * 1000) + 999L;
		
		// ZONE_OFFSET is the raw offset without daylight saving. With an offset of +3600000 ms, a
		// start of 0 gives allDayStart 3600000.
		int timezoneOffset = beginCalendar.get(Calendar.ZONE_OFFSET);
		long allDayStart = start + timezoneOffset;
		long allDayEnd = end + timezoneOffset;
		
		Uri.Builder eventsUriBuilder = ESCalendarEvent.getInstanceURI().buildUpon();
		// The instance URI range uses min of the starts and max of the ends, so it covers both the
		// timed window and the shifted all-day window whichever sign the offset has.
		ContentUris.appendId(eventsUriBuilder, Math.min(start, allDayStart));
		ContentUris.appendId(eventsUriBuilder, Math.max(end, allDayEnd));
		Uri eventsUri = eventsUriBuilder.build();

		ArrayList<String> selectionQuery = new ArrayList<String>();
		
		String beginString = "begin";
		String endString = "end";
		String allDayString = "allDay";
		String deletedString = "deleted";
		String calendarIDString = "calendar_id";
		String titleString = "title";
		
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			beginString = "begin";
			endString = "end";
			allDayString = "allDay";
			deletedString = "deleted";
			calendarIDString = "calendar_id";
			titleString = "title";
		}
		
		String query;
		
		// Timed rows match when they begin inside the window, span all of it or end inside it.
		// All-day rows match when they begin inside the shifted window or span it. With prevMonth,
		// rows that begin at or before start and end at or before end also match, timed or
		// all-day.
		if (!prevMonth) {
		query = "(((" + 
				beginString + " >= " + start + " AND " + beginString + " <= " + end  + " AND "+allDayString+"=0) OR " + 
				"(" + beginString + " <= " + start + " AND " + endString + " >= " + end  + " AND " + allDayString + "=0) OR " + 
				"(" + endString + " >= " + start + " AND end <= " + end + " AND "+allDayString+"=0)" + ") OR " +
				"((" +
				beginString + " >= " + allDayStart + " AND " + beginString + " <= " + allDayEnd + " AND " + allDayString + "=1) OR " +
				"(" + beginString + " <= " + allDayStart + " AND " + endString + " >= " + allDayEnd + " AND " + allDayString + "=1)" +
				"))";
		} else {
			query = "(((" + 
					beginString + " >= " + start + " AND " + beginString + " <= " + end  + " AND "+allDayString+"=0) OR " + 
					"(" + beginString + " <= " + start + " AND " + endString + " >= " + end  + " AND " + allDayString + "=0) OR " +
					"(" + beginString + " <= " + start + " AND " + endString + " <= " + end + ") OR " +
					"(" + endString + " >= " + start + " AND end <= " + end + " AND "+allDayString+"=0)" + ") OR " +
					"((" +
					beginString + " >= " + allDayStart + " AND " + beginString + " <= " + allDayEnd + " AND " + allDayString + "=1) OR " +
					"(" + beginString + " <= " + allDayStart + " AND " + endString + " >= " + allDayEnd + " AND " + allDayString + "=1)" +
					"))";
		}
		selectionQuery.add(query);

		// Example: calendars {3, 7} adds "(calendar_id=3 OR calendar_id=7)". An empty array adds
		// no calendar filter at all.
		if(calendars.length > 0) {
			String orcalendar = "";
			for(int calID : calendars) {
				if(!orcalendar.equals(""))
					orcalendar += " OR ";

				orcalendar += calendarIDString + "=" + calID;
			}
			selectionQuery.add("("+orcalendar+")");
		}

		selectionQuery.add(deletedString + " = 0");
		
		String sort = beginString+" ASC";
		
		String[] selectionArgs = null;
		// The title is passed as a bound argument wrapped in % on both sides, so any % or _ in
		// searchTitle acts as a LIKE wildcard.
		if(null != searchTitle) {
			selectionQuery.add(titleString + " LIKE ?");
			selectionArgs = new String[] { "%" + searchTitle + "%" };
		}
		
		String selection = TextUtils.join(" AND ", selectionQuery);
		
		String[] args = ESCalendarEvent.getArguments();
		
		// Rows come sorted by instance begin time ascending, so the returned list keeps that
		// order.
		Cursor cursor = _context.getContentResolver().query(eventsUri, args, selection, selectionArgs, sort);
		
		cursor.moveToFirst();
  
		while(!cursor.isAfterLast()) {
			int calendarID = cursor.getInt(cursor.getColumnIndex(ESCalendarEvent.CALENDARCONTRACT_EVENT_CALENDAR_ID));
			// The calendar is looked up in the cache; rows whose calendar id is not cached are
			// dropped.
			ESCalendar cal = getCalendarWithId(calendarID);
			if(null != cal) {
				ESCalendarEvent event = ESCalendarEvent.createWithCursor(cursor, cal);
				events.add(event);
			}
			
			cursor.moveToNext();
		}
		
		cursor.close();

		return events;
	}
	
	/**
	 * Looks up one event instance inside the given time range among visible calendars, building
	 * the range and calendar filter the same way as the range query above.
	 */
	public ESCalendarEvent getEventByInstanceID(int eventID, int instanceID, Calendar beginCalendar, Calendar endCalendar) {
		ArrayList<String> selectionQuery = new ArrayList<String>();
		
		String calendarIDString = "calendar_id";
		
		int[] cals = new int[0];
		
		if(null == _calendars)
			getCalendars();
		
		for(ESCalendar cal : _calendars) {
			if(cal.visible)
				cals = ArrayUtils.addElementToIntegerArray(cals, cal.id);
		}
	
		if(cals.length > 0) {
			String orcalendar = "";

			for(int calID : cals) {
				if(!orcalendar.equals(""))
					orcalendar += " OR ";

				orcalendar += calendarIDString + "=" + calID;
			}
			selectionQuery.add("("+orcalendar+")");
		}
		
		long start = (long) (Math.floor(beginCalendar.getTime().getTime() / 1000L) * 1000);
		long end = (long) (Math.floor(endCalendar.getTime().getTime() / 1000L) * 1000) + 999L;
		
		int timezoneOffset = beginCalendar.get(Calendar.ZONE_OFFSET);
		long allDayStart = start + timezoneOffset;
		long allDayEnd = end + timezoneOffset;

		Uri.Builder eventsUriBuilder = ESCalendarEvent.getInstanceURI().buildUpon();
		ContentUris.appendId(eventsUriBuilder, Math.min(start, allDayStart));
		ContentUris.appendId(eventsUriBuilder, Math.max(end, allDayEnd));
		Uri eventsUri = eventsUriBuilder.build();
		
		// The column is qualified with Instances so the id refers to the instance row rather than
		// to the event.
		selectionQuery.add("Instances._id="+instanceID);
		
		String selection = TextUtils.join(" AND ", selectionQuery);
	  
	    String[] args = ESCalendarEvent.getArguments();
	    Cursor cursor = _context.getContentResolver().query(eventsUri, args, selection, null, null);
	    cursor.moveToFirst();
	    
	    ESCalendarEvent event = null;
	    
	    // Only exactly one matching row yields an event; zero rows or several give null.
	    if(cursor.getCount() == 1) {
	      int calendarID = cursor.getInt(cursor.getColumnIndex(ESCalendarEvent.CALENDARCONTRACT_EVENT_CALENDAR_ID));
	      ESCalendar cal = getCalendarWithId(calendarID);
	      if(null != cal)
	        event = ESCalendarEvent.createWithCursor(cursor, cal);
	    }
	    
	    cursor.close();
		
		return event;
	}
	
	/**
	 * The next lookup that needs calendars reads them again from the provider.
	 */
	public void clearCalendarsCache() {
		_calendars = null;
	}
}
