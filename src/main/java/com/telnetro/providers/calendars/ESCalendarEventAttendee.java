package com.telnetro.providers.calendars;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract;

import com.telnetro.utils.StringUtils;

import java.util.Arrays;

/**
 * Attendee of a calendar event, backed by the attendees provider.
 * 
 */
@SuppressLint("NewApi")
public class ESCalendarEventAttendee {
	
	/**
	 * Each column name and constant takes a literal value when ESCalendarEvent.IS_LEGACY is true
	 * and the CalendarContract value otherwise, so reads and writes below use the same names on
	 * either path.
	 */
	public static final String CALENDARCONTRACT_ATTENDEE_ID                   = ESCalendarEvent.IS_LEGACY ? BaseColumns._ID : CalendarContract.Attendees._ID;
	public static final String CALENDARCONTRACT_ATTENDEE_EVENT_ID             = ESCalendarEvent.IS_LEGACY ? "event_id" : CalendarContract.Attendees.EVENT_ID;
	public static final String CALENDARCONTRACT_ATTENDEE_ORGANIZER            = ESCalendarEvent.IS_LEGACY ? "organizer" : CalendarContract.Attendees.ORGANIZER;
	public static final String CALENDARCONTRACT_ATTENDEE_EMAIL                = ESCalendarEvent.IS_LEGACY ? "attendeeEmail" : CalendarContract.Attendees.ATTENDEE_EMAIL;
	public static final String CALENDARCONTRACT_ATTENDEE_NAME                 = ESCalendarEvent.IS_LEGACY ? "attendeeName" : CalendarContract.Attendees.ATTENDEE_NAME;
	public static final String CALENDARCONTRACT_ATTENDEE_STATUS               = ESCalendarEvent.IS_LEGACY ? "attendeeStatus" : CalendarContract.Attendees.ATTENDEE_STATUS;
	public static final String CALENDARCONTRACT_ATTENDEE_TYPE                 = ESCalendarEvent.IS_LEGACY ? "attendeeType" : CalendarContract.Attendees.ATTENDEE_TYPE;
	public static final int    CALENDARCONTRACT_ATTENDEE_STATUS_NONE          = ESCalendarEvent.IS_LEGACY ? 0 : CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
	public static final int    CALENDARCONTRACT_ATTENDEE_STATUS_ACCEPTED      = ESCalendarEvent.IS_LEGACY ? 1 : CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
	public static final int    CALENDARCONTRACT_ATTENDEE_STATUS_DECLINED      = ESCalendarEvent.IS_LEGACY ? 2 : CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
	public static final int    CALENDARCONTRACT_ATTENDEE_STATUS_INVITED       = ESCalendarEvent.IS_LEGACY ? 3 : CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
	public static final int    CALENDARCONTRACT_ATTENDEE_STATUS_TENTATIVE     = ESCalendarEvent.IS_LEGACY ? 4 : CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
	public static final int    CALENDARCONTRACT_ATTENDEE_TYPE_NONE            = ESCalendarEvent.IS_LEGACY ? 0 : CalendarContract.Attendees.TYPE_NONE;
	public static final int    CALENDARCONTRACT_ATTENDEE_TYPE_REQUIRED        = ESCalendarEvent.IS_LEGACY ? 1 : CalendarContract.Attendees.TYPE_REQUIRED;
	public static final int    CALENDARCONTRACT_ATTENDEE_TYPE_OPTIONAL        = ESCalendarEvent.IS_LEGACY ? 2 : CalendarContract.Attendees.TYPE_OPTIONAL;
	public static final int    CALENDARCONTRACT_ATTENDEE_TYPE_RESOURCE        = ESCalendarEvent.IS_LEGACY ? 3 : CalendarContract.Attendees.TYPE_RESOURCE;
	
	////////////////////////////////////////////////////////////////////////////////
	// OBJECT
	////////////////////////////////////////////////////////////////////////////////
	
	public ESCalendarEvent event;
	public String name;
	public String email;
	public int status = CALENDARCONTRACT_ATTENDEE_STATUS_NONE;
	public int type = CALENDARCONTRACT_ATTENDEE_TYPE_OPTIONAL;
	public String organizer;
	public int id;
	
	public ESCalendarEventAttendee() {
		
		this(null);
	}

	/**
	 * 
	 * @param newEvent
	 */
	public ESCalendarEventAttendee(ESCalendarEvent newEvent) {
		
		event = newEvent;
	}
	
	/**
	 * Create attendee from string, has to follow format like: Jane Example <jane@mail.example>
	 * 
	 * @param str
	 * @return ESCalendarEventAttendee
	 */
	public static ESCalendarEventAttendee createFromString(String str) {
		
		String[] strspl = str.replace(" <", "<").split("<");
		
		ESCalendarEventAttendee attendee = new ESCalendarEventAttendee();
		
		if (strspl.length > 1) {
			// Only the text before the first ">" is kept. This bracketed form is not checked with
			// isValidEmail.
			attendee.email = strspl[1].split(">")[0];
			attendee.name = strspl[0];
		} else if (StringUtils.isValidEmail(strspl[0])) {
			attendee.email = strspl[0];
			// A bare address becomes the email, and its part before "@" is passed through
			// StringUtils.ucFirst to give the name.
			attendee.name = StringUtils.ucFirst(attendee.email.split("@")[0]);
		}
		
		// Callers get null rather than an attendee without an email, including when the bare form
		// fails isValidEmail.
		if (attendee.email == null) {
			attendee = null;
		}
		
		return attendee;
	}
	
	/**
	 * Create attendee from Cursor.
	 * 
	 * NOTE: This only works if you have the proper arguments.
	 * 
	 * @param newEvent Calendar Event
	 * @param cursor Proper cursor
	 * @return ESCalendarEventAttendee
	 */
	public static ESCalendarEventAttendee createFromCursor(ESCalendarEvent newEvent, Cursor cursor) {
		
		// The cursor must be positioned on a row whose projection holds every column read below,
		// for example getArguments().
		ESCalendarEventAttendee attendee = new ESCalendarEventAttendee(newEvent);
		
		attendee.name = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_ATTENDEE_NAME));
		attendee.email = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_ATTENDEE_EMAIL));
		attendee.type = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_ATTENDEE_TYPE));
		attendee.status = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_ATTENDEE_STATUS));
		attendee.organizer = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_ATTENDEE_ORGANIZER));
		attendee.id = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_ATTENDEE_ID));
		
		// A null or empty name falls back to the email, so a row with an email always has a
		// display name.
		if (attendee.name == null || attendee.name.length() == 0) {
			attendee.name = attendee.email;
		}
		
		return attendee;
	}
	
	/**
	 * 
	 * @return Uri
	 */
	public static Uri getAttendeesURI() {
		
		// Below Ice Cream Sandwich the attendees URI is built from a literal authority, because
		// CalendarContract cannot be used there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? CalendarContract.Attendees.CONTENT_URI : Uri.parse("content://com.android.calendar/attendees");
	}
	
	/**
	 * Get all possible arguments to use for database query etc.
	 * 
	 * @return Array of string (arguments)
	 */
	public static String[] getArguments() {
		
		// This list is both the query projection and the default write filter. getContentValues
		// never writes the id or organizer columns, so those two are only read.
		String[] arg = { 
				CALENDARCONTRACT_ATTENDEE_ID,
				CALENDARCONTRACT_ATTENDEE_EVENT_ID,
				CALENDARCONTRACT_ATTENDEE_EMAIL,
				CALENDARCONTRACT_ATTENDEE_NAME,
				CALENDARCONTRACT_ATTENDEE_ORGANIZER,
				CALENDARCONTRACT_ATTENDEE_STATUS,
				CALENDARCONTRACT_ATTENDEE_TYPE,
		};
		
		return arg;
	}
	
	/**
	 * Convert values to content values.
	 * 
	 * @return ContentValues
	 */
	public ContentValues getContentValues() {
		
		return this.getContentValues(ESCalendarEventAttendee.getArguments());
	}

	/**
	 * Convert values to content values (filtering on arguments).
	 * 
	 * @param arguments All values that need to be added to content values
	 * @return ContentValues
	 */
	public ContentValues getContentValues(String[] arguments) {
		
		ContentValues values = new ContentValues();

		this._putValue(values, CALENDARCONTRACT_ATTENDEE_EMAIL, email, arguments);
		// event must be non-null here, since event.id is read directly. Numbers are stored as
		// their decimal strings.
		this._putValue(values, CALENDARCONTRACT_ATTENDEE_EVENT_ID, event.id+"", arguments);
		this._putValue(values, CALENDARCONTRACT_ATTENDEE_NAME, name, arguments);
		this._putValue(values, CALENDARCONTRACT_ATTENDEE_TYPE, type+"", arguments);
		this._putValue(values, CALENDARCONTRACT_ATTENDEE_STATUS, status+"", arguments);
		
		return values;
	}
	
	/**
	 * Add to value to content values only if list in arguments.
	 * 
	 * @param values The ContentValues used for method getContentValues()
	 * @param name Name of value
	 * @param value The value itself
	 * @param arguments Use ContentValues only if the value is in this array
	 */
	private void _putValue(ContentValues values, String name, String value, String[] arguments) {

		// Does key exist in arguments list? Else skip this key
		if (name != null && arguments != null && Arrays.asList(arguments).contains(name)) {
			// A null value is written as an explicit null rather than skipped, so an update clears
			// that column. A key missing from arguments, or a null arguments array, writes
			// nothing.
			if (value == null) {
				values.putNull(name);
			} else {
				values.put(name, value);
			}
		}
	}
	
	/**
	 * Update this attendee with attendee provider.
	 */
	public void update() {

		this.update(ESCalendarEventAttendee.getArguments());
	}

	/**
	 * Update this attendee with attendee provider using arguments.
	 * 
	 * @param arguments
	 */
	public void update(String[] arguments) {
		
		// Without an event there is no content resolver to use, so the update silently does
		// nothing.
		if (event != null) {
			ContentValues values = this.getContentValues(arguments);
			
			Uri.Builder eventsUriBuilder = ESCalendarEventAttendee.getAttendeesURI().buildUpon();
			// The row is addressed by id. An attendee from createFromString keeps the default id
			// 0.
			ContentUris.appendId(eventsUriBuilder, id);
			
			event.getContentResolver().update(eventsUriBuilder.build(), values, null, null);
		}
	}
	
	/**
	 * Check if this attendee is the organizer.
	 * 
	 * @return true if attendee is the organizer
	 */
	public boolean isOrganizer() {
		
		// The comparison is exact and case-sensitive, and returns false when either value is null.
		return email != null && organizer != null ? email.equals(organizer) : false;
	}

	/**
	 * Check if this attendee is the current user (me).
	 * 
	 * @return true if attendee is me
	 */
	public boolean isMe() {
		
		// Compares against the calendar's ownerAccount, case-sensitively, and returns false if any
		// link in the chain is null.
		return email != null && event != null && event.calendar != null && event.calendar.ownerAccount != null ? email.equals(event.calendar.ownerAccount) : false;
	}
	
	/**
	 * 
	 * @return ESCalendarEvent
	 */
	public ESCalendarEvent getCalendarEvent() {
		
		return event;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// OVERRIDES
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public String toString() {

		return "<ESCalendarEventAttendee> ["+id+"] "+name+" <"+email+"> status = "+status;
	}

}
