/*
 * Models one calendar row of the Android calendar provider and moves data between it, ICS text and
 * the provider. The static constants pick each column name once, choosing between CalendarContract
 * names and older literal names by the ESCalendarEvent legacy flags. getArguments builds a query
 * projection from them in a fixed order. createCalendarFromIcs fills calendar properties from ICS
 * header lines. getCalendarEventsFromICS and addEventsByIcs turn each VEVENT block into an event
 * and insert it through addEvent. addEvent, update and getEvent all reach the provider through the
 * content resolver of the Context given to a constructor.
 */
package com.telnetro.providers.calendars;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.telnetro.events.ESCalendarEventListener;
import com.telnetro.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ESCalendar {
	/**
	 * Set only by the constructors; the provider calls in this class go through its content
	 * resolver.
	 */
	Context _context = null;

	/**
	 * Provider row id of this calendar; update appends it to the calendars URI, so it must match a
	 * stored row.
	 */
	public int id = 0;
	public String name = null;
	public String account = null;
	public String accountType = ESCalendarEvent.IS_LEGACY ? "LOCAL" : CalendarContract.ACCOUNT_TYPE_LOCAL;
	public String ownerAccount = null;
	public String url = null;
	public TimeZone timeZone = TimeZone.getDefault();
	public int color = ESCalendarEvent.NO_COLOR;
	public String sync1 = null;
	public boolean allDay = false;
	public int accessLevel = 0;
	/**
	 * Sync period in seconds; createCalendarFromIcs replaces it only when X-PUBLISHED-TTL parses.
	 */
	public int syncInterval = 3600;
	public boolean syncEvents = false;
	public ESCalendarEventListener listener = null;
	public int[] allowedAvailabilities = {};
	public boolean visible = true;

	public static final String CALENDARCONTRACT_CALENDAR_NAME = ESCalendarEvent.IS_LEGACY ? "name" : CalendarContract.Calendars.NAME; /* 1 */
	public static final String CALENDARCONTRACT_CALENDAR_DISPLAYNAME = ESCalendarEvent.IS_LEGACY ? "displayName" : CalendarContract.Calendars.CALENDAR_DISPLAY_NAME; /* 2 */
	public static final String CALENDARCONTRACT_CALENDAR_ID = ESCalendarEvent.IS_LEGACY ? BaseColumns._ID : CalendarContract.Calendars._ID; /* 3 */
	public static final String CALENDARCONTRACT_CALENDAR_ACCOUNT_NAME = ESCalendarEvent.IS_LEGACY ? "_sync_account" : CalendarContract.Calendars.ACCOUNT_NAME; /* 4 */
	public static final String CALENDARCONTRACT_CALENDAR_ACCOUNT_TYPE = ESCalendarEvent.IS_LEGACY ? "_sync_account_type" : CalendarContract.Calendars.ACCOUNT_TYPE; /* 5 */
	public static final String CALENDARCONTRACT_CALENDAR_IS_SYNCADAPTER = ESCalendarEvent.IS_LEGACY ? "caller_is_syncadapter" : CalendarContract.CALLER_IS_SYNCADAPTER; /* 6 */
	public static final String CALENDARCONTRACT_CALENDAR_TIMEZONE = ESCalendarEvent.IS_LEGACY ? "timezone" : CalendarContract.Calendars.CALENDAR_TIME_ZONE; /* 7 */
	public static final String CALENDARCONTRACT_CALENDAR_COLOR = ESCalendarEvent.IS_LEGACY ? "color" : CalendarContract.Calendars.CALENDAR_COLOR; /* 8 */
	public static final String CALENDARCONTRACT_CALENDAR_OWNER_ACCOUNT = ESCalendarEvent.IS_LEGACY ? "ownerAccount" : CalendarContract.Calendars.OWNER_ACCOUNT; /* 9 */
	public static final String CALENDARCONTRACT_CALENDAR_ACCESS_LEVEL = ESCalendarEvent.IS_LEGACY ? "access_level" : CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL; /* 10 */
	public static final String CALENDARCONTRACT_CALENDAR_SYNC_EVENTS = ESCalendarEvent.IS_LEGACY ? "sync_events" : CalendarContract.Calendars.SYNC_EVENTS; /* 11 */
	public static final String CALENDARCONTRACT_CALENDAR_SYNC1 = ESCalendarEvent.IS_LEGACY ? "_sync_id" : CalendarContract.Calendars.CAL_SYNC1; /* 12 */
	/**
	 * Null when IS_LEGACY15 is set; getArguments does not append it then and _putValue skips a
	 * null field, so it never reaches a query or ContentValues.
	 */
	public static final String CALENDARCONTRACT_CALENDAR_ALLOWED_AVAILABILITY = ESCalendarEvent.IS_LEGACY15 ? null : CalendarContract.Calendars
			.ALLOWED_AVAILABILITY; /* 13 */
	/**
	 * Legacy builds choose between two older column names, and update writes the inverse boolean
	 * to whichever one is chosen.
	 */
	public static final String CALENDARCONTRACT_CALENDAR_VISIBLE = ESCalendarEvent.IS_LEGACY ? (ESCalendarEvent.IS_LEGACY13 ? "hidden" : "sync5")
			: CalendarContract.Calendars.VISIBLE; /* 14 */

	public boolean isEditable() {
		// Access levels use the provider's numeric scale: 400 and above (e.g. 500 contributor, 700
		// owner) count as editable, while 200 read-only does not.
		return accessLevel >= 400;
	}

	public Context getContext() {
		return _context;
	}

	public static String[] getArguments() {
		// Position in this array is the column index of a cursor queried with it, as the trailing
		// index comments show; new columns belong only at the end.
		String[] args = {
			ESCalendar.CALENDARCONTRACT_CALENDAR_ID,                 /* 0 */
			ESCalendar.CALENDARCONTRACT_CALENDAR_DISPLAYNAME,        /* 1 */
			ESCalendar.CALENDARCONTRACT_CALENDAR_ACCOUNT_NAME,       /* 2 */
			ESCalendar.CALENDARCONTRACT_CALENDAR_TIMEZONE,           /* 3 */
			ESCalendar.CALENDARCONTRACT_CALENDAR_COLOR,              /* 4 */
			ESCalendar.CALENDARCONTRACT_CALENDAR_OWNER_ACCOUNT,      /* 5 */
			ESCalendar.CALENDARCONTRACT_CALENDAR_SYNC_EVENTS,        /* 6 */
			ESCalendar.CALENDARCONTRACT_CALENDAR_ACCESS_LEVEL,       /* 7 */
			ESCalendar.CALENDARCONTRACT_CALENDAR_ACCOUNT_TYPE,       /* 8 */
			ESCalendar.CALENDARCONTRACT_CALENDAR_VISIBLE,            /* 9 */
		};

		// Non-legacy projections grow to 11 columns with sync1 at index 10, and to 12 with allowed
		// availability at index 11 unless IS_LEGACY15 is set.
		if (ESCalendarEvent.IS_LEGACY == false) {
			args = ArrayUtils.addElementToStringArray(args, CALENDARCONTRACT_CALENDAR_SYNC1);

			if (ESCalendarEvent.IS_LEGACY15 == false) {
				args = ArrayUtils.addElementToStringArray(args, CALENDARCONTRACT_CALENDAR_ALLOWED_AVAILABILITY);
			}
		}

		return args;
	}

	private void _init() {
	}

	public ESCalendar(Context context) {
		_context = context;

		_init();
	}

	public ESCalendar(Context context, int calIndex) {
		_context = context;
		id = calIndex;

		_init();
	}

	public static ESCalendar createCalendarFromIcs(Context context, String ics, String ownerAccount) {
		Log.i("calendarstore", "ICS: " + ics);

		ESCalendar cal = new ESCalendar(context);
		cal.timeZone = TimeZone.getDefault();

		boolean foundColor = false;

		for (String line : ics.split("\n")) {
			// matches() needs the whole line to fit, so a line with parameters such as
			// DTSTART;TZID=... is skipped because ';' is outside the key class. For example,
			// 'X-WR-CALNAME:Work\r' gives key X-WR-CALNAME and value 'Work' once the carriage
			// return left by splitting on \n is removed.
			Pattern pattern = Pattern.compile("([A-Z-]+):(.+?)", Pattern.MULTILINE | Pattern.DOTALL);
			Matcher matcher = pattern.matcher(line);

			if (matcher.matches() && matcher.groupCount() == 2) {
				String key = matcher.group(1);
				String val = matcher.group(2).replace("\r", "");

				// Calendar properties end where the first event starts
				if (key.equals("BEGIN") && val.equals("VEVENT")) {
					break;
				}

				// Only the first color property found is used
				if ((key.equals("X-APPLE-CALENDAR-COLOR") || key.equals("X-OUTLOOK-COLOR") || key.equals("X-FUNAMBOL-COLOR")) && !foundColor) {
					cal.color = Color.parseColor(val);
					foundColor = true;
				} else if (key.equals("X-WR-CALNAME")) {
					cal.name = val;
				} else if (key.equals("X-PUBLISHED-TTL")) {
					try {
						// Text that fails to parse leaves the 3600-second default.
						cal.syncInterval = ESCalendarEvent.getDurationFromICSText(val);
					} catch (Exception e) {}
				} else if (key.equals("X-SYNC-URL")) {
					cal.url = val;
				} else if (key.equals("X-WR-TIMEZONE") || key.equals("TZID")) {
					// getTimeZone returns GMT for an unknown ID, and setID then labels the result
					// with the ICS value either way; a later TZID line overrides an earlier
					// X-WR-TIMEZONE.
					TimeZone tz = TimeZone.getTimeZone(val);
					tz.setID(val);
					cal.timeZone = tz;
				}
			}
		}

		// Set after parsing, so the owner never comes from the ICS text.
		cal.ownerAccount = ownerAccount;

		return cal;
	}

	@Override
	public String toString() {
		return "<ESCalendar> [" + id + "] " + name + " (" + account + " : " + ownerAccount + ", visible = " + visible + ", editable = " + isEditable()
				+ ", accessLevel = " + accessLevel + ", account_type = " + accountType + ", url = " + url + ", syncinterval = " + syncInterval + " secs)";
	}

	public String getAllowedAvailabilities() {
		ArrayList<String> l = new ArrayList<String>();

		for (int availabilityId : allowedAvailabilities) {
			l.add("" + availabilityId);
		}

		// Joins ids as comma-separated text, e.g. {0, 1} gives "0,1"; an empty array yields null
		// rather than an empty string.
		return (l.size() == 0 ? null : TextUtils.join(",", l));
	}

	public int addEvent(ESCalendarEvent event) {
		return addEvent(event, false);
	}

	public int addEvent(ESCalendarEvent event, boolean update) {
		return addEvent(event, update, false);
	}

	public int addEvent(ESCalendarEvent event, boolean update, boolean fromSync) {
		// Fills in defaults before getContentValues reads the event: the calendar's time zone when
		// none is set, plus the owner and the calendar link.
		if (event.timeZone == null) {
			event.timeZone = this.timeZone;
		}

		event.owner = ownerAccount;
		event.calendar = this;

		ContentValues args = event.getContentValues();

		Log.i("weekcal", "addEvent: args: " + args);

		// The update path inserts a row under the instance-exception URI keyed by originalEventID.
		// If that insert fails, the exception is swallowed and event.id keeps its old value before
		// event.update() runs.
		if (update) {
			Uri.Builder eventUriBuilder = ESCalendarEvent.getInstanceExceptionUri().buildUpon();
			ContentUris.appendId(eventUriBuilder, event.originalEventID);

			try {
				Uri newUri = _context.getContentResolver().insert(eventUriBuilder.build(), args);
				event.id = Integer.parseInt(newUri.getLastPathSegment());
			} catch (Exception e) {}

			// Update the event itself
			event.update();
		} else {
			Uri uri = ESCalendarEvent.getEventURI();

			// A sync insert carries the sync id and marks the call as coming from a sync adapter.
			// The provider accepts that mark only together with the account name and type, hence
			// the three query parameters.
			if (fromSync) {
				args.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_SYNC_DATA1, event.syncID);

				uri = uri.buildUpon().appendQueryParameter(CALENDARCONTRACT_CALENDAR_IS_SYNCADAPTER, "true")
						.appendQueryParameter(CALENDARCONTRACT_CALENDAR_ACCOUNT_NAME, account).appendQueryParameter(CALENDARCONTRACT_CALENDAR_ACCOUNT_TYPE, accountType).build();
			}

			Uri newUri = _context.getContentResolver().insert(uri, args);

			// The new row id is the last segment of the returned URI, e.g. .../events/42 gives 42.
			event.id = Integer.parseInt(newUri.getLastPathSegment());
		}

		// Notified on both paths, after event.id is set.
		if (listener != null) {
			listener.calendarEventAdded(this, event);
		}

		return event.id;
	}

	public ArrayList<ESCalendarEvent> getCalendarEventsFromICS(String ics, Calendar startingAt) {
		ArrayList<ESCalendarEvent> events = new ArrayList<ESCalendarEvent>();

		// The lazy match with DOTALL takes each VEVENT block up to its own END:VEVENT across line
		// breaks; group() includes both markers.
		Pattern pattern = Pattern.compile("BEGIN:VEVENT(.+?)END:VEVENT", Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(ics);

		// Counting consumes the matcher, so reset() is needed before the second pass; without a
		// listener no counting pass runs.
		if (listener != null) {
			int count = 0;

			while (matcher.find()) {
				count++;
			}

			listener.calendarEventsFound(this, count);
			matcher.reset();
		}

		while (matcher.find()) {
			ESCalendarEvent event = ESCalendarEvent.createWithICS(matcher.group(), startingAt);

			// Do not add events which could not be created
			if (event != null) {
				events.add(event);
			}
		}

		return events;
	}

	public void addEventsByIcs(String ics, Calendar startingAt) {
		ArrayList<ESCalendarEvent> events = getCalendarEventsFromICS(ics, startingAt);

		for (ESCalendarEvent event : events) {
			Log.i("calendarstore", "add event from ics: " + event.toString());
			// fromSync is true, so each event is written with its sync id and the sync-adapter
			// parameters.
			addEvent(event, false, true);
		}
	}

	public void setVisibility(boolean visible) {
		this.visible = visible;
		// Passing only the visible column limits the write to that field.
		update(new String[] {
			CALENDARCONTRACT_CALENDAR_VISIBLE
		});
	}

	public void update(String[] readFields) {
		ContentValues cv = new ContentValues();

		// Legacy mode stores the inverse, so a visible calendar writes 0 there; otherwise a
		// visible calendar writes 1.
		if (ESCalendarEvent.IS_LEGACY) {
			_putValue(cv, CALENDARCONTRACT_CALENDAR_VISIBLE, "" + (visible ? 0 : 1), readFields);
		} else {
			_putValue(cv, CALENDARCONTRACT_CALENDAR_VISIBLE, "" + (visible ? 1 : 0), readFields);
		}

		Uri.Builder uriBuilder = ESCalendars.getCalendarURI().buildUpon();

		ContentUris.appendId(uriBuilder, id);

		getContext().getContentResolver().update(uriBuilder.build(), cv, null, null);
	}

	private void _putValue(ContentValues cv, String field, String value, String[] readFields) {
		// readFields works as a whitelist: a null field, a null list or a field not in the list
		// adds nothing.
		if (field != null && readFields != null && Arrays.asList(readFields).contains(field)) {
			if (value == null) {
				cv.putNull(field);
			} else {
				cv.put(field, value);
			}
		}
	}

	public boolean getIsLocal() {
		// The local type is compared case-insensitively, while the second account type must match
		// exactly.
		return accountType.equalsIgnoreCase(ESCalendarEvent.IS_LEGACY ? "LOCAL" : CalendarContract.ACCOUNT_TYPE_LOCAL) || accountType.equals("com.htc.pcsc");
	}

	public ESCalendarEvent getEvent(int index) {
		ESCalendarEvent evt = null;

		Uri uri = ContentUris.withAppendedId(ESCalendarEvent.getEventURI(), index);

		String[] args = ESCalendarEvent.getArguments();

		// Whatever the shared projection holds, its first three entries are replaced with id,
		// start and end.
		args[0] = BaseColumns._ID;
		args[1] = CalendarContract.Events.DTSTART;
		args[2] = CalendarContract.Events.DTEND;

		Cursor c = _context.getContentResolver().query(uri, args, null, null, null);

		c.moveToFirst();

		// Returns null unless exactly one row came back, e.g. for an id with no event.
		if (c.getCount() == 1) {
			evt = ESCalendarEvent.createWithCursor(c, this);
		}

		c.close();

		return evt;
	}
}
