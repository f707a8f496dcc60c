/*
 * Holds one reminder of a calendar event and maps it to and from the provider's reminders table.
 * Column names and the content URI come from CalendarContract on API 14 and later, and from
 * matching literal names before that. getArguments fixes the projection order that
 * createWithCursor reads by index. delete keeps the owning event's alert list and hasAlarm flag in
 * step with the row it removes.
 */
package com.telnetro.providers.calendars;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract;

@SuppressLint("NewApi")
public class ESCalendarEventAlert {
	public long minutes;
	/**
	 * 1 is the provider's alert reminder method.
	 */
	public int method = 1;
	public int id;

	public ESCalendarEvent event;

	public ESCalendarEventAlert(ESCalendarEvent event) {
		this.event = event;
	}

	public static ESCalendarEventAlert createWithCursor(ESCalendarEvent event, Cursor c) {
		ESCalendarEventAlert eventAlert = new ESCalendarEventAlert(event);

		// Indexes follow getArguments: minutes, method, id.
		eventAlert.minutes = c.getLong(0);
		eventAlert.method = c.getInt(1);
		eventAlert.id = c.getInt(2);

		return eventAlert;
	}

	@Override
	public ESCalendarEventAlert clone() {
		// id is not copied, so the clone is not tied to a stored row.
		ESCalendarEventAlert evt = new ESCalendarEventAlert(event);

		evt.minutes = minutes;
		evt.method = method;

		return evt;
	}

	public static Uri getContentURI() {
		Uri contentUri = null;

		if (Build.VERSION.SDK_INT >= 14) {
			contentUri = CalendarContract.Reminders.CONTENT_URI;
		} else {
			contentUri = Uri.parse("content://com.android.calendar/reminders");
		}

		return contentUri;
	}

	public static String[] getArguments() {
		String[] args;

		if (Build.VERSION.SDK_INT >= 14) {
			args = new String[] {
				CalendarContract.Reminders.MINUTES,  /* 0 */
				CalendarContract.Reminders.METHOD,  /* 1 */
				BaseColumns._ID,  /* 2 */
			};
		} else {
			args = new String[] {
				"minutes",  /* 0 */
				"method",  /* 1 */
				"_id",      /* 2 */
			};
		}

		return args;
	}

	public void delete() {
		event.getAlerts().remove(this);

		// hasAlarm turns false only once the last alert is gone.
		if (event.getAlerts().size() == 0) {
			event.hasAlarm = false;
		}

		String where;

		if (Build.VERSION.SDK_INT < 14) {
			where = "_id=?";
		} else {
			where = "_id=?";
		}

		String[] args = new String[] {
			String.valueOf(id)
		};

		event.getContentResolver().delete(getContentURI(), where, args);
	}

	@Override
	public String toString() {
		return "<ESCalendarEventReminder> " + minutes + " / " + method;
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		if (Build.VERSION.SDK_INT >= 14) {
			cv.put(CalendarContract.Reminders.EVENT_ID, event.id);
			cv.put(CalendarContract.Reminders.METHOD, method);
			cv.put(CalendarContract.Reminders.MINUTES, minutes);
		} else {
			cv.put("minutes", minutes);
			cv.put("method", method);
			cv.put("event_id", event.id);
		}

		return cv;
	}
}
