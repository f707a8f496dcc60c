package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.InstanceIterator;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recurrenceset.OfRuleAndFirst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Android calendar provider (authority com.android.calendar), which Robolectric,
 * the app's host here, does not have. It is never declared in the app's manifest: the start and
 * the tests register it with
 * Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar"), as a
 * device has its provider installed.
 *
 * Backed by SQLite, it serves only what com.telnetro.providers.calendars uses: calendars (query,
 * insert), calendars/# (update), events (query, insert, delete by selection), events/# (query,
 * update), exception/# (insert), exception/#/# (delete), instances/when/begin/end (query),
 * reminders (query, insert, delete by selection), attendees (query, insert) and attendees/#
 * (update, delete). A caller with caller_is_syncadapter=true must name account_name and
 * account_type; only such a caller may write cal_sync1 or sync_data1.
 *
 * Instances are expanded from the events into the asked window, a recurring event by its RRULE
 * (org.dmfs lib-recur) in its own time zone (UTC when all-day), leaving out each occurrence that
 * an exception row names by originalInstanceTime. An instance keeps its _id from one query to the
 * next until its event changes.
 *
 * Unlike the platform provider, a NULL written to a column that has a default takes the default.
 * The app creates its calendars with allowedAvailability NULL, which it cannot read back (it
 * splits the value); here such a calendar allows busy and free ("0,1").
 */
public class CalendarProviderStandIn extends ContentProvider {

	private static final String AUTHORITY = CalendarContract.AUTHORITY;

	private static final int CALENDARS = 1;
	private static final int CALENDAR_ID = 2;
	private static final int EVENTS = 3;
	private static final int EVENT_ID = 4;
	private static final int EXCEPTION = 5;
	private static final int EXCEPTION_ID = 6;
	private static final int INSTANCES = 7;
	private static final int REMINDERS = 8;
	private static final int ATTENDEES = 9;
	private static final int ATTENDEE_ID = 10;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
		MATCHER.addURI(AUTHORITY, "events", EVENTS);
		MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
		MATCHER.addURI(AUTHORITY, "exception/#", EXCEPTION);
		MATCHER.addURI(AUTHORITY, "exception/#/#", EXCEPTION_ID);
		MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
		MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
		MATCHER.addURI(AUTHORITY, "attendees", ATTENDEES);
		MATCHER.addURI(AUTHORITY, "attendees/#", ATTENDEE_ID);
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT, account_name TEXT, "
			+ "account_type TEXT, ownerAccount TEXT, calendar_color INTEGER, calendar_timezone TEXT, calendar_access_level INTEGER, "
			+ "sync_events INTEGER NOT NULL DEFAULT 0, visible INTEGER NOT NULL DEFAULT 1, cal_sync1 TEXT, "
			+ "allowedAvailability TEXT NOT NULL DEFAULT '0,1')",
		"CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT, description TEXT, "
			+ "eventLocation TEXT, eventColor INTEGER, eventStatus INTEGER, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, "
			+ "dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, "
			+ "rdate TEXT, original_id INTEGER, originalInstanceTime INTEGER, hasAlarm INTEGER NOT NULL DEFAULT 0, "
			+ "availability INTEGER NOT NULL DEFAULT 0, organizer TEXT, guestsCanModify INTEGER NOT NULL DEFAULT 0, "
			+ "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1, guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1, "
			+ "deleted INTEGER NOT NULL DEFAULT 0, sync_data1 TEXT)",
		"CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER, "
			+ "UNIQUE (event_id, begin, end))",
		"CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, "
			+ "method INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, "
			+ "attendeeStatus INTEGER, attendeeType INTEGER)",
		// Events rows carry their calendar's ownerAccount and allowedAvailability, as on a device.
		"CREATE VIEW view_events AS SELECT Events.*, ownerAccount, allowedAvailability FROM Events "
			+ "JOIN Calendars ON Events.calendar_id = Calendars._id",
		// Attendees rows carry their event's organizer.
		"CREATE VIEW view_attendees AS SELECT Attendees.*, organizer FROM Attendees JOIN Events ON Attendees.event_id = Events._id",
	};

	/** RFC 2445 durations, also the app's own "P3600S" (seconds without the T). */
	private static final Pattern DURATION = Pattern.compile("([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");
	private static final long[] DURATION_UNITS = { 0, 604800, 86400, 3600, 60, 1 };

	private SQLiteOpenHelper _helper;
	/** "Table.column" to the column's default value, for NULLs written to such a column. */
	private final HashMap<String, String> _defaults = new HashMap<String, String>();

	@Override
	public boolean onCreate() {
		_helper = new SQLiteOpenHelper(getContext(), "calendar-standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};

		SQLiteDatabase db = _helper.getWritableDatabase();
		for (String table : new String[] { "Calendars", "Events", "Reminders", "Attendees" }) {
			Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (c.moveToNext()) {
				String value = c.getString(c.getColumnIndexOrThrow("dflt_value"));
				if (value != null) {
					_defaults.put(table + "." + c.getString(c.getColumnIndexOrThrow("name")), value.replaceAll("^'|'$", ""));
				}
			}
			c.close();
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	////////////////////////////////////////////////////////////////////////////////
	// QUERY
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = _helper.getWritableDatabase();

		switch (MATCHER.match(uri)) {
			case CALENDARS:
				return db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder);
			case EVENTS:
				return db.query("view_events", projection, selection, selectionArgs, null, null, sortOrder);
			case EVENT_ID:
				return db.query("view_events", projection, _and("_id = ?", selection), _args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
			case INSTANCES: {
				String begin = uri.getPathSegments().get(2);
				String end = uri.getPathSegments().get(3);
				_expand(db, Long.parseLong(begin), Long.parseLong(end));

				// The instance's own _id is the row's _id; the app names it Instances._id in its
				// selection, and its event's columns come unqualified.
				String[] columns = projection.clone();
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].equals("_id")) {
						columns[i] = "Instances._id AS _id";
					}
				}
				return db.query("Instances JOIN view_events ON Instances.event_id = view_events._id", columns,
					_and("begin <= ? AND end >= ?", selection), _args(new String[] { end, begin }, selectionArgs), null, null, sortOrder);
			}
			case REMINDERS:
				return db.query("Reminders", projection, selection, selectionArgs, null, null, sortOrder);
			case ATTENDEES:
				return db.query("view_attendees", projection, selection, selectionArgs, null, null, sortOrder);
			default:
				throw new IllegalArgumentException("Unknown URI for query: " + uri);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// WRITE
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		_checkSyncColumns(uri, values);
		SQLiteDatabase db = _helper.getWritableDatabase();
		long id;

		switch (MATCHER.match(uri)) {
			case CALENDARS:
				id = db.insertOrThrow("Calendars", null, _withDefaults("Calendars", values));
				return ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id);
			case EVENTS:
				id = db.insertOrThrow("Events", null, _withDefaults("Events", values));
				return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
			case EXCEPTION:
				id = _insertException(db, ContentUris.parseId(uri), values);
				return id < 0 ? null : ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
			case REMINDERS:
				id = db.insertOrThrow("Reminders", null, _withDefaults("Reminders", values));
				db.execSQL("UPDATE Events SET hasAlarm = 1 WHERE _id = ?", new Object[] { values.getAsLong("event_id") });
				return ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, id);
			case ATTENDEES:
				id = db.insertOrThrow("Attendees", null, _withDefaults("Attendees", values));
				return ContentUris.withAppendedId(CalendarContract.Attendees.CONTENT_URI, id);
			default:
				throw new IllegalArgumentException("Unknown URI for insert: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		_checkSyncColumns(uri, values);
		SQLiteDatabase db = _helper.getWritableDatabase();
		String where = _and("_id = ?", selection);
		String[] args = _args(uri.getLastPathSegment(), selectionArgs);

		switch (MATCHER.match(uri)) {
			case CALENDAR_ID:
				return db.update("Calendars", _withDefaults("Calendars", values), where, args);
			case EVENT_ID: {
				// Its instances, and those of the series it is an exception of, are expanded anew.
				long id = ContentUris.parseId(uri);
				_dropInstances(db, id);
				Cursor c = db.query("Events", new String[] { "original_id" }, "_id = ?", new String[] { "" + id }, null, null, null);
				if (c.moveToFirst() && !c.isNull(0)) {
					_dropInstances(db, c.getLong(0));
				}
				c.close();
				return db.update("Events", _withDefaults("Events", values), where, args);
			}
			case ATTENDEE_ID:
				return db.update("Attendees", _withDefaults("Attendees", values), where, args);
			default:
				throw new IllegalArgumentException("Unknown URI for update: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = _helper.getWritableDatabase();

		switch (MATCHER.match(uri)) {
			case EVENTS:
				return _deleteEvents(db, selection, selectionArgs);
			case EXCEPTION_ID: {
				// The occurrence the exception stood for comes back in the series.
				String original = uri.getPathSegments().get(1);
				int count = _deleteEvents(db, _and("_id = ? AND original_id = ?", selection), _args(new String[] { uri.getLastPathSegment(), original }, selectionArgs));
				_dropInstances(db, Long.parseLong(original));
				return count;
			}
			case REMINDERS: {
				HashSet<Long> eventIds = _ids(db, "Reminders", "event_id", selection, selectionArgs);
				int count = db.delete("Reminders", selection, selectionArgs);
				for (long eventId : eventIds) {
					db.execSQL("UPDATE Events SET hasAlarm = EXISTS (SELECT 1 FROM Reminders WHERE event_id = ?) WHERE _id = ?", new Object[] { eventId, eventId });
				}
				return count;
			}
			case ATTENDEE_ID:
				return db.delete("Attendees", _and("_id = ?", selection), _args(uri.getLastPathSegment(), selectionArgs));
			default:
				throw new IllegalArgumentException("Unknown URI for delete: " + uri);
		}
	}

	/**
	 * An exception row starts as a copy of its recurring series (without rrule, rdate, duration
	 * and sync data) with the given values over it, begins at the original instance time unless
	 * told otherwise and lasts the series' duration. The series' reminders and attendees are
	 * copied to it. Returns -1 when the series does not exist, has no rrule or is itself an
	 * exception.
	 */
	private long _insertException(SQLiteDatabase db, long originalId, ContentValues values) {
		Cursor c = db.query("Events", null, "_id = ? AND rrule IS NOT NULL AND rrule != '' AND original_id IS NULL", new String[] { "" + originalId }, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			return -1;
		}
		ContentValues row = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, row);
		c.close();

		long duration = _durationMillis(row.getAsString("duration"));
		for (String column : new String[] { "_id", "rrule", "rdate", "duration", "sync_data1" }) {
			row.remove(column);
		}
		row.putAll(values);
		row.put("original_id", originalId);
		if (!values.containsKey("dtstart")) {
			row.put("dtstart", row.getAsLong("originalInstanceTime"));
		}
		row.put("dtend", row.getAsLong("dtstart") + duration);

		long id = db.insertOrThrow("Events", null, _withDefaults("Events", row));
		db.execSQL("INSERT INTO Reminders (event_id, minutes, method) SELECT ?, minutes, method FROM Reminders WHERE event_id = ?", new Object[] { id, originalId });
		db.execSQL("INSERT INTO Attendees (event_id, attendeeName, attendeeEmail, attendeeStatus, attendeeType) "
			+ "SELECT ?, attendeeName, attendeeEmail, attendeeStatus, attendeeType FROM Attendees WHERE event_id = ?", new Object[] { id, originalId });
		_dropInstances(db, originalId);
		return id;
	}

	/**
	 * Deletes the selected events for good, with their exceptions and the reminders, attendees
	 * and instances of all of them.
	 */
	private int _deleteEvents(SQLiteDatabase db, String selection, String[] selectionArgs) {
		HashSet<Long> ids = _ids(db, "Events", "_id", selection, selectionArgs);
		int count = ids.size();
		for (long id : new ArrayList<Long>(ids)) {
			ids.addAll(_ids(db, "Events", "_id", "original_id = ?", new String[] { "" + id }));
		}
		for (long id : ids) {
			String[] args = { "" + id };
			db.delete("Events", "_id = ?", args);
			db.delete("Reminders", "event_id = ?", args);
			db.delete("Attendees", "event_id = ?", args);
			db.delete("Instances", "event_id = ?", args);
		}
		return count;
	}

	////////////////////////////////////////////////////////////////////////////////
	// INSTANCES
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Adds the instances of every event that fall in [windowBegin, windowEnd] to the Instances
	 * table, keeping the rows (and so the ids) that are already there. Deleted events and
	 * cancelled exceptions have none.
	 */
	private void _expand(SQLiteDatabase db, long windowBegin, long windowEnd) {
		Cursor c = db.query("Events", new String[] { "_id", "dtstart", "dtend", "duration", "rrule", "allDay", "eventTimezone" },
			"deleted = 0 AND NOT (original_id IS NOT NULL AND eventStatus = ?)", new String[] { "" + CalendarContract.Events.STATUS_CANCELED }, null, null, null);

		db.beginTransaction();
		try {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				long dtstart = c.getLong(1);
				String rrule = c.getString(4);
				long duration = (c.getString(3) == null && !c.isNull(2)) ? c.getLong(2) - dtstart : _durationMillis(c.getString(3));

				if (rrule == null || rrule.length() == 0) {
					_addInstance(db, id, dtstart, c.isNull(2) ? dtstart + duration : c.getLong(2), windowBegin, windowEnd);
					continue;
				}

				TimeZone timeZone = c.getInt(5) == 1 || c.getString(6) == null ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(c.getString(6));
				HashSet<Long> exceptions = _ids(db, "Events", "originalInstanceTime", "original_id = ?", new String[] { "" + id });
				try {
					InstanceIterator it = new OfRuleAndFirst(new RecurrenceRule(rrule, RecurrenceRule.RfcMode.RFC5545_LAX), new DateTime(timeZone, dtstart)).iterator();
					it.fastForward(new DateTime(timeZone, windowBegin - duration));
					while (it.hasNext()) {
						long begin = it.next().getTimestamp();
						if (begin > windowEnd) {
							break;
						}
						if (!exceptions.contains(begin)) {
							_addInstance(db, id, begin, begin + duration, windowBegin, windowEnd);
						}
					}
				} catch (InvalidRecurrenceRuleException e) {
					Log.w("CalendarProviderStandIn", "Event " + id + " has an RRULE that can't be read: " + rrule, e);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			c.close();
		}
	}

	private static void _addInstance(SQLiteDatabase db, long eventId, long begin, long end, long windowBegin, long windowEnd) {
		if (begin <= windowEnd && end >= windowBegin) {
			db.execSQL("INSERT OR IGNORE INTO Instances (event_id, begin, end) VALUES (?, ?, ?)", new Object[] { eventId, begin, end });
		}
	}

	private static void _dropInstances(SQLiteDatabase db, long eventId) {
		db.delete("Instances", "event_id = ?", new String[] { "" + eventId });
	}

	/** Milliseconds of an RFC 2445 duration such as "PT1H30M", "P1D" or "P3600S"; 0 when unreadable. */
	private static long _durationMillis(String duration) {
		Matcher m = DURATION.matcher(duration == null ? "" : duration);
		if (!m.matches()) {
			return 0;
		}
		long seconds = 0;
		for (int i = 2; i <= 6; i++) {
			if (m.group(i) != null) {
				seconds += Long.parseLong(m.group(i)) * DURATION_UNITS[i - 1];
			}
		}
		return (m.group(1).equals("-") ? -seconds : seconds) * 1000L;
	}

	////////////////////////////////////////////////////////////////////////////////
	// HELPERS
	////////////////////////////////////////////////////////////////////////////////

	/** The values of one column in the selected rows. */
	private static HashSet<Long> _ids(SQLiteDatabase db, String table, String column, String selection, String[] selectionArgs) {
		HashSet<Long> ids = new HashSet<Long>();
		Cursor c = db.query(table, new String[] { column }, selection, selectionArgs, null, null, null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	/** A NULL written to a column that has a default becomes that default. */
	private ContentValues _withDefaults(String table, ContentValues values) {
		ContentValues res = new ContentValues(values);
		for (String key : values.keySet()) {
			if (values.get(key) == null && _defaults.containsKey(table + "." + key)) {
				res.put(key, _defaults.get(table + "." + key));
			}
		}
		return res;
	}

	/**
	 * A sync adapter (caller_is_syncadapter=true) must name its account; only a sync adapter may
	 * write the sync columns.
	 */
	private static void _checkSyncColumns(Uri uri, ContentValues values) {
		boolean syncAdapter = "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
		if (syncAdapter && (uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME) == null || uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE) == null)) {
			throw new IllegalArgumentException("A sync adapter must give account_name and account_type: " + uri);
		}
		if (!syncAdapter && (values.containsKey(CalendarContract.Calendars.CAL_SYNC1) || values.containsKey(CalendarContract.Events.SYNC_DATA1))) {
			throw new IllegalArgumentException("Only a sync adapter may write cal_sync1 or sync_data1: " + uri);
		}
	}

	/** own AND (selection); own's "?" come first. */
	private static String _and(String own, String selection) {
		return selection == null ? own : own + " AND (" + selection + ")";
	}

	private static String[] _args(String ownArg, String[] selectionArgs) {
		return _args(new String[] { ownArg }, selectionArgs);
	}

	private static String[] _args(String[] ownArgs, String[] selectionArgs) {
		if (selectionArgs == null) {
			return ownArgs;
		}
		String[] res = Arrays.copyOf(ownArgs, ownArgs.length + selectionArgs.length);
		System.arraycopy(selectionArgs, 0, res, ownArgs.length, selectionArgs.length);
		return res;
	}
}
