/*
 * Models one event or one occurrence of an Android calendar provider event: createWithCursor fills
 * it from a query row, createWithICS fills it from VEVENT text, and getContentValues, update and
 * delete write it back. The column-name fields pick the legacy or CalendarContract names by SDK
 * level, and getArguments gathers them both as the query projection and as the default set of
 * fields that _putValue lets through. Attendees, alerts and the parsed recurrence rule are loaded
 * from the provider or from the rrule text on first use and cached; addAttendee, clearAlerts and
 * setRecurrenceRule replace those caches. Start and end exist both as Dates and as cached
 * Calendars, and setDates keeps the two in step and rewrites the duration text. getPlist and
 * getICS export the same fields as text.
 */
package com.telnetro.providers.calendars;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.telnetro.utils.ArrayUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All data fields are public and the methods here read and change them directly, so a field set by
 * hand takes effect on the next getContentValues, getICS or getPlist call.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ESCalendarEvent
{

	/**
	 * Marker held in _color meaning the event has no color of its own and shows its calendar's
	 * color; setColor stores it whenever the given color equals the calendar's.
	 */
	public static final int NO_COLOR = -20000000;
	/**
	 * On SDK 14 and above these take the provider's constants; below it, fixed fallback numbers.
	 * The in-memory default availability and the branches of getICS compare against them.
	 */
	public static final int AVAILABILITY_BUSY = Build.VERSION.SDK_INT >= 14 ? CalendarContract.Events.AVAILABILITY_BUSY : 0;
	public static final int AVAILABILITY_FREE = Build.VERSION.SDK_INT >= 14 ? CalendarContract.Events.AVAILABILITY_FREE : 1;
	public static final int AVAILABILITY_TENTATIVE = Build.VERSION.SDK_INT >= 14 ? CalendarContract.Events.AVAILABILITY_TENTATIVE : 2;

	/**
	 * IS_LEGACY chooses the older column names below SDK 14 and keeps availability and color out
	 * of the projection and the written values; IS_LEGACY15 also keeps the allowed-availabilities
	 * column out.
	 */
	public static final boolean IS_LEGACY = Build.VERSION.SDK_INT < 14;
	public static final boolean IS_LEGACY13 = Build.VERSION.SDK_INT < 13;
	public static final boolean IS_LEGACY15 = Build.VERSION.SDK_INT < 15;

	/**
	 * Below SDK 14 the color column is read and written under the plain name "color".
	 */
	public static String CALENDARCONTRACT_EVENT_COLOR = (IS_LEGACY) ? "color" : CalendarContract.Events.EVENT_COLOR;

	/**
	 * In a query of the instances table this column holds the id of the event row, which
	 * createWithCursor stores in id, and only when the cursor has the column.
	 */
	public static String CALENDARCONTRACT_EVENT_ID = (IS_LEGACY) ? CalendarContract.Instances.EVENT_ID : CalendarContract.Instances.EVENT_ID;
	/**
	 * Start of one occurrence; createWithCursor prefers it and falls back to DTSTART when the
	 * cursor lacks it.
	 */
	public static String CALENDARCONTRACT_INSTANCE_BEGIN = (IS_LEGACY) ? CalendarContract.Instances.BEGIN : CalendarContract.Instances.BEGIN;
	public static String CALENDARCONTRACT_EVENT_DTSTART = (IS_LEGACY) ? CalendarContract.Events.DTSTART : CalendarContract.Events.DTSTART;

	public static String CALENDARCONTRACT_EVENT_DTEND = (IS_LEGACY) ? CalendarContract.Events.DTEND : CalendarContract.Events.DTEND;
	public static String CALENDARCONTRACT_INSTANCE_END = (IS_LEGACY) ? CalendarContract.Instances.END : CalendarContract.Instances.END;
	public static String CALENDARCONTRACT_EVENT_TITLE = (IS_LEGACY) ? CalendarContract.Events.TITLE : CalendarContract.Events.TITLE;
	public static String CALENDARCONTRACT_EVENT_CALENDAR_ID = (IS_LEGACY) ? CalendarContract.Events.CALENDAR_ID : CalendarContract.Events.CALENDAR_ID;
	public static String CALENDARCONTRACT_EVENT_ALL_DAY = (IS_LEGACY) ? CalendarContract.Events.ALL_DAY : CalendarContract.Events.ALL_DAY;
	public static String CALENDARCONTRACT_EVENT_DESCRIPTION = (IS_LEGACY) ? CalendarContract.Events.DESCRIPTION : CalendarContract.Events.DESCRIPTION;
	public static String CALENDARCONTRACT_EVENT_LOCATION = (IS_LEGACY) ? CalendarContract.Events.EVENT_LOCATION : CalendarContract.Events.EVENT_LOCATION;
	public static String CALENDARCONTRACT_EVENT_ORGANIZER = (IS_LEGACY) ? CalendarContract.Events.ORGANIZER : CalendarContract.Events.ORGANIZER;

	public static String CALENDARCONTRACT_EVENT_OWNER_ACCOUNT = (IS_LEGACY) ? CalendarContract.Events.OWNER_ACCOUNT : CalendarContract.Events.OWNER_ACCOUNT;
	public static String CALENDARCONTRACT_EVENT_GUESTS_CAN_MODIFY = (IS_LEGACY) ? CalendarContract.Events.GUESTS_CAN_MODIFY : CalendarContract.Events.GUESTS_CAN_MODIFY;
	public static String CALENDARCONTRACT_EVENT_GUESTS_CAN_INVITE_OTHERS = (IS_LEGACY) ? CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS : CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS;
	public static String CALENDARCONTRACT_EVENT_GUESTS_CAN_SEE_GUESTS = (IS_LEGACY) ? CalendarContract.Events.GUESTS_CAN_SEE_GUESTS : CalendarContract.Events.GUESTS_CAN_SEE_GUESTS;
	public static String CALENDARCONTRACT_EVENT_TIMEZONE = (IS_LEGACY) ? CalendarContract.Events.EVENT_TIMEZONE : CalendarContract.Events.EVENT_TIMEZONE;
	public static String CALENDARCONTRACT_EVENT_DURATION = (IS_LEGACY) ? CalendarContract.Events.DURATION : CalendarContract.Events.DURATION;
	public static String CALENDARCONTRACT_EVENT_RRULE = (IS_LEGACY) ? CalendarContract.Events.RRULE : CalendarContract.Events.RRULE;

	/**
	 * In an instances query _ID is the occurrence row's own id, kept in instanceID apart from the
	 * event id.
	 */
	public static String CALENDARCONTRACT_INSTANCE_ID = (IS_LEGACY) ? CalendarContract.Events._ID : CalendarContract.Events._ID;
	public static String CALENDARCONTRACT_EVENT_RDATE = (IS_LEGACY) ? CalendarContract.Events.RDATE : CalendarContract.Events.RDATE;

	/**
	 * Below SDK 14 the parent event of an exception is read from the column named "originalEvent".
	 */
	public static String CALENDARCONTRACT_EVENT_ORIGINAL_ID = (IS_LEGACY) ? "originalEvent" : CalendarContract.Events.ORIGINAL_ID;
	public static String CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME = (IS_LEGACY) ? CalendarContract.Events.ORIGINAL_INSTANCE_TIME : CalendarContract.Events.ORIGINAL_INSTANCE_TIME;
	public static String CALENDARCONTRACT_EVENT_HAS_ALARM = (IS_LEGACY) ? CalendarContract.Events.HAS_ALARM : CalendarContract.Events.HAS_ALARM;

	public static String CALENDARCONTRACT_EVENT_AVAILABILITY = (IS_LEGACY) ? CalendarContract.Events.AVAILABILITY : CalendarContract.Events.AVAILABILITY;
	public static String CALENDARCONTRACT_EVENT_DELETED = (IS_LEGACY) ? CalendarContract.Events.DELETED : CalendarContract.Events.DELETED;
	public static String CALENDARCONTRACT_EVENT_OWNER_ATTENDEE_STATUS = (IS_LEGACY) ? CalendarContract.Events.SELF_ATTENDEE_STATUS : CalendarContract.Events.SELF_ATTENDEE_STATUS;

	public static String CALENDARCONTRACT_EVENT_STATUS = (IS_LEGACY) ? CalendarContract.Events.STATUS : CalendarContract.Events.STATUS;
	/**
	 * Comma-separated list of availability numbers; getArguments requests it only from SDK 15 on,
	 * and createWithCursor splits it into allowedAvailabilities.
	 */
	public static String CALENDARCONTRACT_EVENT_ALLOWED_AVAILABILITIES = (IS_LEGACY15) ? "allowedAvailability" : "allowedAvailability";
	public static String CALENDARCONTRACT_EVENT_SYNC_DATA1 = (IS_LEGACY) ? "_sync_local_id" : "sync_data1";
	/**
	 * Event status values; getAttendees and setSelfAttendeeStatus map them onto the own attendee's
	 * status.
	 */
	public static final int STATUS_CONFIRMED = (IS_LEGACY) ? CalendarContract.Events.STATUS_CONFIRMED : CalendarContract.Events.STATUS_CONFIRMED;
	public static final int STATUS_CANCELLED = (IS_LEGACY) ? CalendarContract.Events.STATUS_CANCELED : CalendarContract.Events.STATUS_CANCELED;
	public static final int STATUS_TENTATIVE = (IS_LEGACY) ? CalendarContract.Events.STATUS_TENTATIVE : CalendarContract.Events.STATUS_TENTATIVE;

	public String					title;
	public String					description;
	/**
	 * ICS-style length text; calculateDuration writes it as "P<seconds>S", and
	 * getDurationFromICSText turns any such text back into seconds.
	 */
	public String					duration;
	public String					owner;
	/**
	 * The ICS UID, read by createWithICS and written back as UID by getICS when set.
	 */
	public String					syncID;
	public String					organizer;
	/**
	 * Raw recurrence rule text from the provider or ICS; getRecurrenceRule parses it once into
	 * _recurrenceRule, and getContentValues writes this text back unchanged while the parsed rule
	 * still prints the same.
	 */
	public String					rrule;
	public String					location;

	public ESCalendar				calendar;
	public TimeZone					timeZone;

	/**
	 * Resolver used before any other; when null, getContentResolver falls back to the calendar's
	 * context.
	 */
	public ContentResolver			contentResolver;

	/**
	 * For all-day events these are UTC midnights; createWithICS sets the end to the midnight after
	 * the start day.
	 */
	public Date						startTime			= null;
	public Date						endTime				= null;
	/**
	 * RDATE in milliseconds; createWithCursor sets it only for a positive column value.
	 */
	public Date						recurrenceDate;

	/** Start time of the original instance that got modified */
	public Date						originalEventStartTime;

	/**
	 * Row id of the event in the events table; makeException resets it to 0 after moving it into
	 * originalEventID.
	 */
	public int						id;
	/**
	 * A value above 0 together with a non-null originalEventStartTime is what makes isException
	 * true.
	 */
	public int						originalEventID;
	public int						instanceID;

	public boolean					allDay				= false;
	public boolean					visibility			= true;
	public boolean					guestsCanModify		= true;
	public boolean					guestsCanSeeOthers	= true;
	public boolean					guestsCanInvite		= true;

	/**
	 * Set to true when the ICS text has a DELETED property, whatever its value.
	 */
	public boolean					markAsDeleted;
	public boolean					hasAlarm;
	/**
	 * Starts as STATUS_CONFIRMED in every constructor; a cancelled status maps to a declined own
	 * attendee, confirmed to accepted, tentative to tentative.
	 */
	public int						status;
	public int						availability		= AVAILABILITY_BUSY;
	/**
	 * Written only when inserting an event that is not an exception.
	 */
	public int						ownerAttendeeStatus	= 0;
	/**
	 * Starts empty; createWithCursor appends one entry per number in the allowed-availabilities
	 * column, so "0,1" gives {0, 1}.
	 */
	public int[]					allowedAvailabilities	= new int[0];
	/**
	 * Set to true only by clone.
	 */
	public boolean					isClone				= false;

	/**
	 * Built from startTime and endTime on first read; for all-day events both are viewed in UTC
	 * and the end is moved back one second. setDates replaces both with copies of its arguments.
	 */
	private Calendar				_beginCalendar		= null;
	private Calendar				_endCalendar		= null;
	/**
	 * Filled only as a side effect of getAttendees loading the list; stays null when no attendee
	 * is flagged as organizer.
	 */
	private ESCalendarEventAttendee	_organizeAttendee	= null;
	/** Color where NO_COLOR means no custom color */
	public int						_color				= NO_COLOR;

	/**
	 * Null means the rrule text has not been parsed yet; getRecurrenceRule parses it on demand.
	 */
	private ESCalendarEventRecurrenceRule	_recurrenceRule;
	/**
	 * Null means not loaded; getAlerts queries the reminders table the first time.
	 */
	private ArrayList<ESCalendarEventAlert>	_alerts;
	/**
	 * Null means not loaded; addAttendee and removeAttendee reset it so the next getAttendees
	 * reads the provider again.
	 */
	private ArrayList<ESCalendarEventAttendee>	_attendees	= null;

	/**
	 * Event without a calendar; timeZone stays null until getContentValues fills it from the
	 * default zone.
	 */
	public ESCalendarEvent()
	{
		rrule = null;
		status = ESCalendarEvent.STATUS_CONFIRMED;
		_recurrenceRule = null;
		markAsDeleted = false;
		hasAlarm = false;
		_alerts = null;
	}

	/**
	 * The calendar must be non-null, since its time zone and account are copied here as the
	 * event's zone and owner.
	 */
	public ESCalendarEvent(ESCalendar c)
	{
		rrule = null;
		status = ESCalendarEvent.STATUS_CONFIRMED;
		_recurrenceRule = null;
		calendar = c;
		timeZone = calendar.timeZone;
		owner = calendar.account;
		markAsDeleted = false;
		hasAlarm = false;
		_alerts = null;
	}

	/**
	 * Only links the new event to the given one as its exception: the other event's id becomes
	 * originalEventID and its start becomes the original instance time, while every other field
	 * keeps its default. With an id above 0 this makes isException true; the given event's
	 * startTime must be non-null.
	 */
	public ESCalendarEvent(ESCalendarEvent clone)
	{
		rrule = null;
		status = ESCalendarEvent.STATUS_CONFIRMED;
		_recurrenceRule = null;
		markAsDeleted = false;
		hasAlarm = false;
		_alerts = null;

		originalEventID = clone.id;
		originalEventStartTime = (Date) clone.startTime.clone();
	}

	/**
	 * Turns this event in place into an exception of its own series. The id must be copied into
	 * originalEventID before it is zeroed, and the start is kept as the original instance time, so
	 * isException is true afterwards for an id above 0; rule text and parsed rule are cleared so
	 * the event no longer recurs.
	 */
	public void makeException()
	{
		originalEventID = this.id;
		status = STATUS_CONFIRMED;
		originalEventStartTime = (Date) startTime.clone();
		rrule = null;
		this.id = 0;
		instanceID = 0;

		setRecurrenceRule(null);
	}

	/**
	 * Reads the first VEVENT block of the text: folded lines are joined, each line is matched as
	 * NAME[;params]:value, and the recognized names fill the fields while others are dropped.
	 * workCal is changed in place for an all-day start: its zone becomes UTC and its time the
	 * start. Both start and end must end up set, since calculateDuration reads both at the end.
	 */
	@SuppressLint("SimpleDateFormat")
	public static ESCalendarEvent createWithICS(String tmpICS, Calendar workCal)
	{
		// Collapse repeated indentation of folded lines before unfolding them
		for (int i = 10; i > 0; i--)
		{
			String ICS = tmpICS;
			tmpICS = ICS.replace("\n  ", "\n ");
		}
		// Each remaining newline plus one space joins a folded line onto the one before it, so
		// "SUMMARY:Long\n title" becomes "SUMMARY:Longtitle".
		tmpICS = tmpICS.replace("\n ", "");

		// The first BEGIN:VEVENT to END:VEVENT block in the text is read, so text around it, such
		// as a trailing newline or a calendar wrapper, is ignored; text without a block returns
		// null.
		Pattern p = Pattern.compile("BEGIN:VEVENT(.+?)END:VEVENT", Pattern.DOTALL|Pattern.MULTILINE);
		Matcher m = p.matcher(tmpICS);

		if (m.find())
		{
			ESCalendarEvent res = new ESCalendarEvent();
			String orig = m.group();
			// The block is split on "\n" only, and each line is then matched on its own.
			String[] arr = orig.split("\n");
			for (String line : arr)
			{
				// The name part allows letters, ';', '=' and '-' only, and it cannot hold a colon,
				// so the first colon splits name from value: "DESCRIPTION:a:b" gives the value
				// "a:b". A parameter with any other character, such as a slash in a zone name,
				// makes the whole line fail to match, and it is skipped.
				p = Pattern.compile("([a-zA-Z;=-]+):(.+?)", Pattern.DOTALL|Pattern.MULTILINE);
				m = p.matcher(line);
				if (m.matches())
				{
					if (m.groupCount() == 2)
					{
						String key = m.group(1);
						// Parameters are cut off for the name lookup, but the full name in group 1
						// is still compared below to find VALUE=DATE and VALUE=DATE-TIME.
						String keyParts[] = key.split(";");
						key = keyParts[0];
						// Turns the two-character escape "\n" back into a newline, the reverse of
						// what getICS writes.
						String value = m.group(2).replace("\\n", "\n");

						Log.d("calstore", m.group(1)+"="+value);

						if (key.equals("RRULE"))
							res.rrule = value;
						else if (key.equals("DTSTART") || key.equals("DTEND"))
						{
							Date d = null;

							// A value made only of digits counts as numeric and, without a VALUE
							// parameter, is read as epoch milliseconds in the last branch.
							boolean numeric = true;
							try
							{
								Long.parseLong(value);
							}
							catch (NumberFormatException e)
							{
								numeric = false;
							}

							// A DATE value on either key marks the event as all-day, which the
							// DTSTART handling below then uses.
							if (m.group(1).equals("DTSTART;VALUE=DATE") || m.group(1).equals("DTEND;VALUE=DATE"))
							{
								res.allDay = true;
								try
								{
									// Dates are read as UTC midnights, as all-day events are stored.
									SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
									fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
									d = fmt.parse(value);
								}
								catch (ParseException e)
								{
									Log.e("weekcal", "allDay.SimpleDateFormat.exception: "+e.toString());
								}
							}
							else if (m.group(1).equals("DTSTART;VALUE=DATE-TIME") || m.group(1).equals("DTEND;VALUE=DATE-TIME") || !numeric)
							{
								try
								{
									// The digits are read in the device's default time zone, with
									// or without a trailing Z, which parse leaves unread.
									SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
									d = fmt.parse(value);
								}
								catch (ParseException e)
								{
									Log.e("weekcal", "withTime.SimpleDateFormat.exception: "+e.toString());
								}
							}
							else
							{
								d = new Date(Long.parseLong(value));
							}

							// For an all-day start, setDates gives a provisional end one day
							// later, clears the time of day and refreshes both cached Calendars; a
							// DTEND line read later replaces endTime.
							if (key.equals("DTSTART"))
							{
								res.startTime = d;
								if (res.allDay)
								{
									workCal.setTimeZone(TimeZone.getTimeZone("UTC"));
									workCal.setTimeInMillis(d.getTime());
									Calendar endCal = (Calendar) workCal.clone();
									endCal.add(Calendar.DAY_OF_YEAR, 1);

									res.setDates(workCal, endCal);
								}
							}
							else
								res.endTime = d;
						}
						else if (key.equals("LOCATION"))
							res.location = value;
						else if (key.equals("UID"))
							res.syncID = value;
						else if (key.equals("DURATION"))
							res.duration = value;
						else if (key.equals("SUMMARY"))
							res.title = value;
						else if (key.equals("DESCRIPTION"))
							res.description = value;
						else if (key.equals("DELETED"))
							res.markAsDeleted = true;
					}
				}
			}

			// Rewrites duration from start and end, so any DURATION value read above is replaced,
			// e.g. a one-hour event ends with "P3600S".
			res.calculateDuration();

			return res;
		}

		return null;
	}

	/**
	 * Reads one row from a query over getArguments' columns; every column is looked up by name.
	 * The id is read only when its column exists, and begin and end come from the instance columns
	 * with the event columns as fallback, so the same method serves event and instance queries.
	 */
	public static ESCalendarEvent createWithCursor(Cursor cursor, ESCalendar parent)
	{
		ESCalendarEvent event = new ESCalendarEvent(parent);
		if (cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ID) > -1)
			event.id = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ID));
		event.title = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_TITLE));
		event.allDay = (cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ALL_DAY)) != 0);
		String tz = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_TIMEZONE));
		// A null zone column keeps the zone copied from the calendar in the constructor.
		if (tz != null)
			event.timeZone = TimeZone.getTimeZone(tz);
		event.description = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_DESCRIPTION));

		event.status = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_STATUS));

		event.location = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_LOCATION));

		event.organizer	= cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ORGANIZER));
		event.owner	= cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_OWNER_ACCOUNT));
		event.ownerAttendeeStatus	= cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_OWNER_ATTENDEE_STATUS));

		// Each guest permission is true only for a stored 1.
		event.guestsCanModify = (cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_GUESTS_CAN_MODIFY)) == 1);
		event.guestsCanInvite = (cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_GUESTS_CAN_INVITE_OTHERS)) == 1);
		event.guestsCanSeeOthers = (cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_GUESTS_CAN_SEE_GUESTS)) == 1);

		event.rrule = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_RRULE));
		event.instanceID = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_INSTANCE_ID));

		if (cursor.getLong(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_RDATE)) > 0)
			event.recurrenceDate = new Date(cursor.getLong(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_RDATE)));

		event.originalEventID = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ORIGINAL_ID));
		if (cursor.getLong(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME)) > 0)
			event.originalEventStartTime = new Date(cursor.getLong(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME)));

		event.hasAlarm	= (cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_HAS_ALARM)) == 1);

		// Below SDK 14 availability keeps its BUSY default and the allowed list stays empty.
		if (Build.VERSION.SDK_INT >= 14)
		{
			event.availability = cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_AVAILABILITY));
			String availabilities = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_ALLOWED_AVAILABILITIES));
			// Empty pieces are skipped, so "0,,1" gives the same list as "0,1", and a null column
			// gives an empty list.
			String[] arr = (availabilities == null) ? new String[0] : availabilities.split(",");
			for (String s : arr)
			{
				if (s.length() != 0)
				{
					int availability = Integer.parseInt(s);
					event.allowedAvailabilities = ArrayUtils.addElementToIntegerArray(event.allowedAvailabilities, availability);
				}
			}
		}

		// A null color column leaves NO_COLOR; otherwise the top byte is forced opaque, so
		// 0x3366CC becomes 0xFF3366CC, and setColor drops it back to NO_COLOR when it equals the
		// calendar's color.
		if (cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_COLOR)) != null)
			event.setColor(0xFF000000|cursor.getInt(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_COLOR)));

		int begin_col = cursor.getColumnIndex(CALENDARCONTRACT_INSTANCE_BEGIN);
		if (begin_col == -1)
			begin_col = cursor.getColumnIndex(CALENDARCONTRACT_EVENT_DTSTART);

		// Round down to whole minutes
		double time = (Math.floor(cursor.getLong(begin_col)/60000)) * 60000;
		event.startTime = new Date((long)time);

		// Duration must be read before the end below, because a recurring row's end is rebuilt
		// from it.
		event.duration = cursor.getString(cursor.getColumnIndex(CALENDARCONTRACT_EVENT_DURATION));

		int finish_col = cursor.getColumnIndex(CALENDARCONTRACT_INSTANCE_END);
		if (finish_col == -1)
			finish_col = cursor.getColumnIndex(CALENDARCONTRACT_EVENT_DTEND);
		// The end is cut to whole minutes the same way as the start, e.g. 125999 ms becomes 120000
		// ms.
		double f = (Math.floor(cursor.getLong(finish_col)/60000)) * 60000;
		long finish = (long) f;
		// A recurring row stores no end, so a zero end is rebuilt as start plus the duration in
		// seconds: "P3600S" gives start plus 3600000 ms.
		if (finish == 0 && event.isRecurring())
			finish = (long) (time + event.getDuration() * 1000L);

		event.endTime = new Date(finish);

		return event;
	}

	/**
	 * For a recurring event with a calendar, asks the calendar for the event with this id and
	 * gives it this object's duration; when the event does not recur, has no calendar, or the
	 * lookup returns null, this object itself is returned.
	 */
	public ESCalendarEvent getFirstOccurrence()
	{
		if (isRecurring() && calendar != null)
		{
			ESCalendarEvent clone = calendar.getEvent(id);
			if (clone != null)
			{
				clone.duration = duration;
				return clone;
			}
		}

		return this;
	}

	/**
	 * The provider's instances URI from SDK 14 on, otherwise the older path under the same
	 * authority.
	 */
	public static Uri getInstanceURI()
	{
		if (Build.VERSION.SDK_INT >= 14)
			return CalendarContract.Instances.CONTENT_URI;

		return Uri.parse("content://com.android.calendar/instances/when");
	}

	/**
	 * Base URI for hard-deleting an exception; delete appends the parent id and the exception id
	 * as path segments.
	 */
	public static Uri getInstanceExceptionUri()
	{
		if (Build.VERSION.SDK_INT >= 14)
			return CalendarContract.Events.CONTENT_EXCEPTION_URI;

		return Uri.parse("content://com.android.calendar/exception");
	}

	/**
	 * Events table URI, to which update appends the row id.
	 */
	public static Uri getEventURI()
	{
		if (Build.VERSION.SDK_INT >= 14)
			return CalendarContract.Events.CONTENT_URI;

		return Uri.parse("content://com.android.calendar/events");
	}

	@Override
	public String toString()
	{
		// Reading the begin and end calendars here also creates and caches them when they were not
		// built yet.
		return "<ESCalendarEvent> [" + id + ":" + instanceID + "] " + title + " (" + getBeginDateCalendar().get(Calendar.DAY_OF_MONTH) + ", " + getBeginDateCalendar().getTime().toString() + " - " + getEndDateCalendar().getTime().toString() + "), syncID: " + syncID + ", status = " + status + ", organizer = " + organizer + ", owner = " + owner + ", attendeestatus = " + ownerAttendeeStatus;
	}

	/**
	 * The explicit resolver wins; otherwise the calendar's context supplies one, and with neither,
	 * null is returned.
	 */
	public ContentResolver getContentResolver()
	{
		if (contentResolver != null)
			return contentResolver;

		if (calendar == null)
			return null;

		return calendar.getContext().getContentResolver();
	}

	/**
	 * Builds a new event in the same calendar with copied text, times, zone, flags, color,
	 * exception link and recurrence, and marks it as a clone. Its id and instanceID stay 0, so it
	 * refers to no stored row until it is saved.
	 */
	@Override
	public ESCalendarEvent clone()
	{
		ESCalendarEvent clone = new ESCalendarEvent(calendar);

		clone.title = this.title;

		clone.location = this.location;
		clone.description = this.description;

		clone.isClone = true;

		if (startTime != null)
			clone.startTime = (Date) this.startTime.clone();

		if (endTime != null)
			clone.endTime = (Date) this.endTime.clone();

		if (timeZone != null)
			clone.timeZone = (TimeZone) this.timeZone.clone();
		// getAlerts may query the provider first; each alert is cloned into the new event's local
		// list without any write.
		for (ESCalendarEventAlert alert : this.getAlerts())
		    clone.addAlertObject(alert.clone());

		clone.allDay = this.allDay;

		clone.status = this.status;

		clone.visibility = this.visibility;

		clone.owner = this.owner;

		clone.guestsCanInvite = this.guestsCanInvite;
		clone.guestsCanSeeOthers = this.guestsCanSeeOthers;
		// Copied only when this event has its own color, so a clone that follows the calendar
		// keeps following it.
		if (_color != NO_COLOR)
			clone.setColor(getColor());
		clone.guestsCanModify = this.guestsCanModify;

		clone.recurrenceDate = this.recurrenceDate;
		clone.duration = this.duration;

		clone.originalEventID = this.originalEventID;
		if (this.originalEventStartTime != null)
			clone.originalEventStartTime = (Date) this.originalEventStartTime.clone();

		// The rule is printed and parsed again, so the clone gets its own rule object and edits to
		// one do not reach the other.
		clone.setRecurrenceRule(new ESCalendarEventRecurrenceRule(this.getRecurrenceRule().toString()));

		return clone;
	}

	/**
	 * A standalone single event: starting from a clone, the recurrence and the link to a parent
	 * series are removed. The alert list is rebuilt locally only; the clearAlerts step inside sets
	 * hasAlarm to false.
	 */
	public ESCalendarEvent copy()
	{
		ESCalendarEvent clone = this.clone();
		clone.setRecurrenceRule(null);
		clone.rrule = null;
		clone.originalEventID = 0;
		clone.originalEventStartTime = null;
		clone.updateAlertsFromLocalArray(false);

		return clone;
	}

	/**
	 * Projection for event and instance queries and also the default field list for
	 * getContentValues, so a column not named here is never written by update() or an insert.
	 */
	public static String[] getArguments()
	{
		String[] res = new String[] { CALENDARCONTRACT_EVENT_ID, CALENDARCONTRACT_INSTANCE_BEGIN,
		CALENDARCONTRACT_INSTANCE_END, CALENDARCONTRACT_EVENT_COLOR, CALENDARCONTRACT_EVENT_TITLE, CALENDARCONTRACT_EVENT_STATUS,
		CALENDARCONTRACT_EVENT_CALENDAR_ID, CALENDARCONTRACT_EVENT_ALL_DAY, CALENDARCONTRACT_EVENT_DESCRIPTION, CALENDARCONTRACT_EVENT_LOCATION,
		CALENDARCONTRACT_EVENT_ORGANIZER, CALENDARCONTRACT_EVENT_GUESTS_CAN_MODIFY, CALENDARCONTRACT_EVENT_GUESTS_CAN_INVITE_OTHERS,
		CALENDARCONTRACT_EVENT_GUESTS_CAN_SEE_GUESTS, CALENDARCONTRACT_EVENT_TIMEZONE, CALENDARCONTRACT_EVENT_DURATION, CALENDARCONTRACT_EVENT_RRULE,
		CALENDARCONTRACT_INSTANCE_ID, CALENDARCONTRACT_EVENT_RDATE, CALENDARCONTRACT_EVENT_ORIGINAL_ID, CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME,
		CALENDARCONTRACT_EVENT_HAS_ALARM, CALENDARCONTRACT_EVENT_DTEND, CALENDARCONTRACT_EVENT_DTSTART, CALENDARCONTRACT_EVENT_OWNER_ACCOUNT, CALENDARCONTRACT_EVENT_OWNER_ATTENDEE_STATUS };
		if (!IS_LEGACY)
		{
			res = ArrayUtils.addElementToStringArray(res, CALENDARCONTRACT_EVENT_AVAILABILITY);
			if (!IS_LEGACY15)
				res = ArrayUtils.addElementToStringArray(res, CALENDARCONTRACT_EVENT_ALLOWED_AVAILABILITIES);
		}
		return res;
	}

	/**
	 * Needs a non-null, editable calendar; local calendars allow any edit, others only when the
	 * event has no other attendees or this account organizes it.
	 */
	public boolean isEditable()
	{
		boolean res = calendar.isEditable();
		if (res)
			if (calendar.getIsLocal())
				res = true;
			else
				res = !hasAttendees() || areWeOrganizer();

		return res;
	}

	/**
	 * getAttendees is called for its side effect of filling _organizeAttendee.
	 */
	public ESCalendarEventAttendee getOrganizer()
	{
		this.getAttendees();
		return _organizeAttendee;
	}

	/**
	 * Returns the first loaded attendee whose isMe is true, or null when there is none.
	 */
	public ESCalendarEventAttendee getSelfAttendee()
	{
		if (getAttendees() != null)
		{
			for (ESCalendarEventAttendee attendee : getAttendees())
			{
				if (attendee.isMe())
					return attendee;
			}
		}
		return null;
	}

	public boolean areWeOrganizer()
	{
		// Only a non-local calendar with attendees qualifies; a null organizer counts as this
		// account, any other must equal the calendar's owner account.
		boolean res = (calendar != null && !calendar.getIsLocal() && hasAttendees() && (organizer == null || calendar.ownerAccount.equals(organizer)));
		return res;
	}

	public void resetAttendees()
	{
		_attendees = null;
	}

	/**
	 * Loads attendee rows whose event id is this id, once, and caches the list; an empty result is
	 * cached as an empty list. The own attendee's status is overwritten in memory from the event
	 * status and not written back here.
	 */
	public ArrayList<ESCalendarEventAttendee> getAttendees()
	{
		if (_attendees == null)
		{
			_attendees = new ArrayList<ESCalendarEventAttendee>();

			Cursor cursor = getContentResolver().query(ESCalendarEventAttendee.getAttendeesURI(), null,
			ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_EVENT_ID + "=" + id, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				ESCalendarEventAttendee attendee = ESCalendarEventAttendee.createFromCursor(this, cursor);
				if (attendee.isOrganizer())
					_organizeAttendee = attendee;
				if (attendee.isMe())
				{
					if (status == STATUS_CANCELLED)
						attendee.status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_DECLINED;
					else if (status == STATUS_CONFIRMED)
						attendee.status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_ACCEPTED;
					else if (status == STATUS_TENTATIVE)
						attendee.status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_TENTATIVE;
				}

				_attendees.add(attendee);

				cursor.moveToNext();
			}
			cursor.close();
		}

		return _attendees;
	}

	/**
	 * Reconciles stored attendees with the given list by email. The removal loop keeps iterating
	 * the old list held in ats although removeAttendee resets the cache, and additions are
	 * compared against that same old list. Attendees present in both lists are left as stored, so
	 * changes to their other fields are not written.
	 */
	public void changeAttendees(ArrayList<ESCalendarEventAttendee> attendees)
	{
		ArrayList<ESCalendarEventAttendee> ats = this.getAttendees();
		boolean res;
		for (ESCalendarEventAttendee attendee : ats)
		{
			res = false;
			for (ESCalendarEventAttendee att : attendees)
			{
				if (attendee.email.equals(att.email))
				{
					res = true;
					break;
				}
			}
			if (!res)
				removeAttendee(attendee);
		}

		for (ESCalendarEventAttendee attendee : attendees)
		{
			res = false;
			for (ESCalendarEventAttendee att : ats)
			{
				if (attendee.email.equals(att.email))
				{
					res = true;
					break;
				}
			}
			if (!res)
				addAttendee(attendee);
		}
	}

	/**
	 * Writes the event's status column first, then maps the status onto the own attendee and
	 * writes only that attendee's status column, e.g. STATUS_TENTATIVE gives a tentative attendee.
	 * Each getSelfAttendee call returns the same cached object.
	 */
	public void setSelfAttendeeStatus(int newStatus)
	{
		status = newStatus;
		update(new String[] { CALENDARCONTRACT_EVENT_STATUS });

		if (getSelfAttendee() != null)
		{
			if (newStatus == STATUS_CANCELLED)
				getSelfAttendee().status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_DECLINED;
			else if (newStatus == STATUS_CONFIRMED)
				getSelfAttendee().status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_ACCEPTED;
			else if (newStatus == STATUS_TENTATIVE)
				getSelfAttendee().status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_TENTATIVE;

			getSelfAttendee().update(new String[] { ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS });
		}
	}

	/**
	 * The cache is dropped first so the next read includes the new row, and the attendee is linked
	 * to this event before its values are built; its id is taken from the last segment of the
	 * returned URI.
	 */
	public void addAttendee(ESCalendarEventAttendee attendee)
	{
		_attendees = null;
		attendee.event = this;
		Uri uri = getContentResolver().insert(ESCalendarEventAttendee.getAttendeesURI(), attendee.getContentValues());

		attendee.id = Integer.parseInt(uri.getLastPathSegment());
	}

	/**
	 * Deletes the attendee's row by appending its id to the attendees URI.
	 */
	public void removeAttendee(ESCalendarEventAttendee attendee)
	{
		_attendees = null;
		Uri.Builder builder = ESCalendarEventAttendee.getAttendeesURI().buildUpon();
		ContentUris.appendId(builder, attendee.id);

		getContentResolver().delete(builder.build(), null, null);
	}

	/**
	 * False for any local calendar. Otherwise a lone attendee who is this account does not count:
	 * [me] gives false, [me, other] true, [] false.
	 */
	public boolean hasAttendees()
	{
		boolean res = false;
		if (calendar == null || !calendar.getIsLocal())
		{
			ArrayList<ESCalendarEventAttendee> attendees = getAttendees();
			if (attendees.size() == 1)
			{
				ESCalendarEventAttendee attendee = attendees.get(0);
				if (attendee.isMe())
					return res;
			}

			res = (attendees.size() > 0);
		}

        return res;
	}

	/**
	 * Ampersands are replaced first so the entities added next are not escaped again: "a<b&c"
	 * becomes "a&lt;b&amp;c".
	 */
	private static String _xmlEscape(String s)
	{
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Builds an XML property list with one dict of the event's fields. Dates are written in UTC,
	 * all-day events as a date only; timeZone must be non-null since its id is always written.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getPlist()
	{
		String res = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n";

		res += "<key>allDay</key>\n<"+ (allDay ? "true" : "false") +"/>\n";

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		if (allDay)
			fmt = new SimpleDateFormat("yyyy-MM-dd");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (startTime != null)
			res += "<key>startDate</key>\n<date>"+ fmt.format(startTime) +"</date>\n";

		if (endTime != null)
			res += "<key>endDate</key>\n<date>"+ fmt.format(endTime) +"</date>\n";

		if (location != null && location.length() > 0)
			res += "<key>location</key>\n<string>"+ _xmlEscape(location) +"</string>\n";

		if (description != null && description.length() > 0)
			res += "<key>notes</key>\n<string>"+ _xmlEscape(description) +"</string>\n";

		res += "<key>timeZone</key>\n<string>"+ timeZone.getID() +"</string>\n";

		if (organizer != null)
			res += "<key>organizer</key>\n<string>"+ organizer +"</string>\n";

		res += "<key>title</key>\n<string>"+ _xmlEscape(title) +"</string>\n";

		if (this.hasColor())
			res += "<key>color</key>\n<string>"+ String.format("%06X", (0xFFFFFF & this.getColor())) +"</string>\n";

		if (isRecurring())
			res += "<key>recurrenceRule</key>\n<string>"+ getRecurrenceRule().toString() +"</string>\n";

		res += "</dict>\n</plist>";

		return res;
	}

	/**
	 * Builds VEVENT text, wrapped in a VCALENDAR with header and color lines when includeVcalendar
	 * is set. title must be non-null, and start and end must be set for the date lines.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getICS(boolean includeVcalendar)
	{
		String ICS = "";

		SimpleDateFormat fmt;

		if (includeVcalendar)
		{
			ICS += "BEGIN:VCALENDAR\n";
			ICS += "CALSCALE:GREGORIAN\n";
			ICS += "VERSION:2.0\n";
			ICS += "METHOD:PUBLISH\n";
			ICS += "PRODID:-//telnetro//WeekCalendar 1.0//EN\n";
			ICS += "X-WR-TIMEZONE:" + this.timeZone.getID() + "\n";

			if (this.hasColor())
			{
				ICS += "X-APPLE-CALENDAR-COLOR:"+ String.format("#%06X", (this.getColor() & 0xFFFFFF)) +"\n";
				ICS += "X-OUTLOOK-COLOR:"+ String.format("#%06X", (this.getColor() & 0xFFFFFF)) +"\n";
				ICS += "X-FUNAMBOL-COLOR:"+ String.format("#%06X", (this.getColor() & 0xFFFFFF)) +"\n";
			}
		}

		ICS += "BEGIN:VEVENT\n";
		ICS += "TRANSP:OPAQUE\n";
		// Newlines become the two characters "\n", which createWithICS turns back into newlines.
		ICS += "SUMMARY:" + this.title.replace("\n", "\\n") + "\n";
		if (this.syncID != null)
			ICS += "UID:" + this.syncID + "\n";
		if (this.description != null && this.description.length() > 0)
			ICS += "DESCRIPTION:" + this.description.replace("\n", "\\n") + "\n";
		if (this.location != null && this.location.length() > 0)
			ICS += "LOCATION:" + this.location.replace("\n", "\\n") + "\n";

		// fmt is replaced in both branches and the last one is reused by the FREEBUSY lines below,
		// so those periods use the same date or date-time form as DTSTART.
		fmt = new SimpleDateFormat("yyyyMMdd");
		if (allDay)
		{
			ICS += "X-FUNAMBOL-ALLDAY:1\n";
			ICS += "X-MICROSOFT-CDO-ALLDAYEVENT:TRUE\n";

			fmt = new SimpleDateFormat("yyyyMMdd");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			ICS += "DTSTART;VALUE=DATE:"+ fmt.format(startTime) +"\n";
			// A recurring event gets no DTEND; its length is written as DURATION further down.
			if (!isRecurring())
				ICS += "DTEND;VALUE=DATE:"+ fmt.format(endTime) +"\n";
		}
		else
		{
			ICS += "X-FUNAMBOL-ALLDAY:0\n";
			ICS += "X-MICROSOFT-CDO-ALLDAYEVENT:FALSE\n";

			fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			ICS += "DTSTART;VALUE=DATE-TIME:" + fmt.format(startTime) +"\n";
			if (!isRecurring())
				ICS += "DTEND;VALUE=DATE-TIME:" + fmt.format(endTime) +"\n";
		}

		// Maps availability onto a busy-status line and a matching FREEBUSY period from start to
		// end; another value writes neither.
		if (availability == AVAILABILITY_FREE)
		{
			ICS += "X-MICROSOFT-CDO-BUSYSTATUS:FREE\n";
			ICS += "FREEBUSY;FBTYPE=FREE:" + fmt.format(startTime) +"/"+ fmt.format(endTime) +"\n";
		}
		else if (availability == AVAILABILITY_BUSY)
		{
				ICS += "X-MICROSOFT-CDO-BUSYSTATUS:BUSY\n";
				ICS += "FREEBUSY;FBTYPE=BUSY:" + fmt.format(startTime) +"/"+ fmt.format(endTime) +"\n";
		}
		else if (availability == AVAILABILITY_TENTATIVE)
		{
			ICS += "X-MICROSOFT-CDO-BUSYSTATUS:BUSY-TENTATIVE\n";
			ICS += "FREEBUSY;FBTYPE=BUSY-TENTATIVE:" + fmt.format(startTime) +"/"+ fmt.format(endTime) +"\n";
		}

		if (isRecurring())
		{
			ICS += "RRULE:"+ this.getRecurrenceRule().toString() +"\n";
			// The length in seconds as an ICS duration, e.g. PT3600S for one hour.
			ICS += "DURATION:PT"+ this.getDuration() +"S\n";
		}

		// One VALARM block holds a TRIGGER and ACTION pair per alert: 15 minutes gives
		// "TRIGGER:-PT15M", while -5 gives "TRIGGER:PT-5M".
		if (hasAlarm)
		{
			ICS += "BEGIN:VALARM\n";
			for (ESCalendarEventAlert reminder : getAlerts())
			{
				String positiveOrNegative = "-";
				if (reminder.minutes < 0) positiveOrNegative = "";
				ICS += "TRIGGER:" + positiveOrNegative + "PT" + reminder.minutes + "M\n";
				ICS += "ACTION:DISPLAY\n";
			}
			ICS += "END:VALARM\n";
		}

		ICS += "END:VEVENT\n";

		if (includeVcalendar)
			ICS += "END:VCALENDAR";

		return ICS;
	}

	/**
	 * A color equal to the calendar's is stored as NO_COLOR, so the event follows the calendar if
	 * its color changes later: setColor(calendar.color) leaves hasColor false.
	 */
	public void setColor(int color)
	{
		_color = (calendar != null && calendar.color == color) ? NO_COLOR : color;
	}

	public int getColor()
	{
		// Own color first, then the calendar's, and NO_COLOR when there is no calendar.
		return hasColor() ? _color : (calendar == null ? NO_COLOR : calendar.color);
	}

	public boolean hasColor()
	{
		return _color != NO_COLOR;
	}

	/**
	 * Insert values: every projection column, with edit false.
	 */
	public ContentValues getContentValues()
	{
		return getContentValues(false);
	}

	public ContentValues getContentValues(boolean edit)
	{
		return getContentValues(edit, getArguments());
	}

	/**
	 * Builds provider values for the columns named in fields only, through _putValue. edit false
	 * gives insert values and edit true update values, as update uses it. A missing time zone is
	 * filled from the calendar, or the default zone, and stored back on the event, and an all-day
	 * event's zone is replaced by UTC permanently.
	 */
	public ContentValues getContentValues(boolean edit, String[] fields)
	{
		ContentValues values = new ContentValues();

		if (timeZone == null)
		{
			if (calendar != null)
			{
				if (calendar.timeZone == null)
					calendar.timeZone = TimeZone.getDefault();
				timeZone = calendar.timeZone;
			}
			else
				timeZone = TimeZone.getDefault();
		}

		// * Make sure that whatever TZ we have set for all allDay events we correct it here
		if (allDay)
			// * Set the TZ to GMT/UTC
			timeZone = TimeZone.getTimeZone("UTC");

		_putValue(values, CALENDARCONTRACT_EVENT_STATUS, String.valueOf(status), fields);

		// Inserting an exception writes only its status and the original instance time, taking the
		// start when no original time was set.
		if (isException() && !edit)
		{
            if (originalEventStartTime == null)
                originalEventStartTime = (Date) startTime.clone();

			_putValue(values, CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME, String.valueOf(originalEventStartTime.getTime()), fields);
		}
		else
		{
			_putValue(values, CALENDARCONTRACT_EVENT_ALL_DAY, (allDay ? "1" : "0"), fields);
			_putValue(values, CALENDARCONTRACT_EVENT_DESCRIPTION, description, fields);
			_putValue(values, CALENDARCONTRACT_EVENT_TITLE, title, fields);
			_putValue(values, CALENDARCONTRACT_EVENT_DTSTART, String.valueOf(startTime.getTime()), fields);
			_putValue(values, CALENDARCONTRACT_EVENT_LOCATION, location, fields);
			_putValue(values, CALENDARCONTRACT_EVENT_HAS_ALARM, (hasAlarm ? "1" : "0"), fields);
			// DELETED is not in getArguments, so this soft-delete flag reaches the values only
			// when the field list names it, as delete(false) does with an edit-mode update.
			if (edit)
                _putValue(values, CALENDARCONTRACT_EVENT_DELETED, "1", fields);

			if (isException())
			{
				if (!edit)
					_putValue(values, CALENDARCONTRACT_EVENT_ORIGINAL_INSTANCE_TIME, String.valueOf(originalEventStartTime.getTime()), fields);

				// An edited exception stores an explicit end and clears DURATION.
				if (edit)
				{
					_putValue(values, CALENDARCONTRACT_EVENT_DTEND, String.valueOf(endTime.getTime()), fields);
					_putValue(values, CALENDARCONTRACT_EVENT_DURATION, null, fields);
				}
			}
			else
			{
				// Only events that are not exceptions are tied to a calendar id here.
				if (calendar != null)
					_putValue(values, CALENDARCONTRACT_EVENT_CALENDAR_ID, String.valueOf(calendar.id), fields);

				// A series stores DURATION and RRULE with a null end; a single event stores its
				// end and nulls RRULE, DURATION and RDATE.
				if (isRecurring())
				{
					_putValue(values, CALENDARCONTRACT_EVENT_DURATION, duration, fields);
					// An all-day series ends on its last day in UTC, where its days lie: the local
					// end of the chosen day is written as that time in UTC.
					ESCalendarEventRecurrenceRule rule = getRecurrenceRule().clone();
					// For example, at UTC+2 an until time of 23:59 local, 21:59 UTC, gains two
					// hours and is written as 23:59 UTC.
					if (allDay && rule.untilDate != null)
						rule.untilDate = new Date(rule.untilDate.getTime() + TimeZone.getDefault().getOffset(rule.untilDate.getTime()));
					// A rule left as it was read keeps its stored form, with the parts this app
					// does not edit, such as WKST or BYSETPOS.
					String written = rule.toString();
					if (rrule != null && written != null && written.equals(ESCalendarEventRecurrenceRule.createRuleFromRrule(rrule).toString()))
						written = rrule;
					_putValue(values, CALENDARCONTRACT_EVENT_RRULE, written, fields);
					if (recurrenceDate != null)
						_putValue(values, CALENDARCONTRACT_EVENT_RDATE, String.valueOf(recurrenceDate.getTime()), fields);
					_putValue(values, CALENDARCONTRACT_EVENT_DTEND, null, fields);
				}
				else
				{
					_putValue(values, CALENDARCONTRACT_EVENT_RRULE, null, fields);
					_putValue(values, CALENDARCONTRACT_EVENT_DURATION, null, fields);
					_putValue(values, CALENDARCONTRACT_EVENT_RDATE, null, fields);
					_putValue(values, CALENDARCONTRACT_EVENT_DTEND, String.valueOf(endTime.getTime()), fields);
				}
			}

			// The owner's attendee status is written only when inserting an event that is not an
			// exception.
			if (!edit && !isException())
			{
				_putValue(values, CALENDARCONTRACT_EVENT_OWNER_ATTENDEE_STATUS, String.valueOf(ownerAttendeeStatus), fields);
			}

			_putValue(values, CALENDARCONTRACT_EVENT_TIMEZONE, timeZone.getID(), fields);

			_putValue(values, CALENDARCONTRACT_EVENT_ORGANIZER, organizer, fields);

			_putValue(values, CALENDARCONTRACT_EVENT_GUESTS_CAN_INVITE_OTHERS, (guestsCanInvite ? "1" : "0"), fields);
			_putValue(values, CALENDARCONTRACT_EVENT_GUESTS_CAN_MODIFY, (guestsCanModify ? "1" : "0"), fields);
			_putValue(values, CALENDARCONTRACT_EVENT_GUESTS_CAN_SEE_GUESTS, (guestsCanSeeOthers ? "1" : "0"), fields);

			_putValue(values, CALENDARCONTRACT_EVENT_AVAILABILITY, String.valueOf(availability), fields);
			// Color is written only from SDK 14 on; an edit without an own color writes null,
			// which clears a color stored earlier.
			if (!IS_LEGACY)
			{
				if (hasColor())
					_putValue(values, CALENDARCONTRACT_EVENT_COLOR, String.valueOf(getColor()), fields);
				else if (edit)
					_putValue(values, CALENDARCONTRACT_EVENT_COLOR, null, fields);
			}
		}

		return values;
	}

	/**
	 * The value is written only when arguments names the key, and a null value is written as an
	 * explicit null rather than left out: for a list holding DTEND, a null end gives DTEND=null in
	 * the values.
	 */
	private void _putValue(ContentValues values, String key, String value, String[] arguments)
	{
		if (key == null || arguments == null)
			return;

		if (Arrays.asList(arguments).contains(key))
		{
			if (value == null)
				values.putNull(key);
			else
				values.put(key, value);
		}
	}

	/**
	 * The owner becomes the calendar's owner account; the event's time zone is not changed.
	 */
	public void setCalendar(ESCalendar calendar)
	{
		this.calendar = calendar;
		owner = this.calendar.ownerAccount;
	}

	/**
	 * Writes the named columns in edit mode to the events row with this id; id must be the stored
	 * row's id.
	 */
	public void update(String[] fields)
	{
		ContentValues values = getContentValues(true, fields);

		Uri.Builder builder = ESCalendarEvent.getEventURI().buildUpon();
		ContentUris.appendId(builder, id);
		getContentResolver().update(builder.build(), values, null, null);
	}

	/**
	 * Writes every projection column in edit mode.
	 */
	public void update()
	{
		update(getArguments());
	}

	public void delete()
	{
	    this.delete(false);
	}

	/**
	 * A soft delete only sets the DELETED column. A hard delete removes an exception through the
	 * exception URI built from the parent id and its own id, and any other event through the
	 * events table by _ID.
	 */
	public void delete(boolean hard)
	{
	    if (!hard)
		this.update(new String[] { CALENDARCONTRACT_EVENT_DELETED });
	    else
	    {
		Uri uri;
		String where = null;
		String[] args = null;

		if (isException())
		{
		    Uri.Builder builder = ESCalendarEvent.getInstanceExceptionUri().buildUpon();
		    builder.appendPath(String.valueOf(originalEventID));
		    builder.appendPath(String.valueOf(id));
		    uri = builder.build();
		}
		else
		{
		    uri = ESCalendarEvent.getEventURI();
		    args = new String[] { String.valueOf(id) };
		    if (Build.VERSION.SDK_INT >= 14)
			where = CalendarContract.Events._ID + "=?";
		    else
			where = CalendarContract.Events._ID + "=?";
		}
		this.getContentResolver().delete(uri, where, args);
	    }
	}

	/**
	 * True for all-day events and for timed events over 24 hours: 25 hours gives true, exactly 24
	 * hours false.
	 */
	public boolean showAsAllDay()
	{
		return (allDay ? true : isDurationLongerThen24Hours());
	}

	public boolean isDurationLongerThen24Hours()
	{
		// 86400000 ms is 24 hours and the test is strict; a null end gives false, while a set end
		// needs startTime non-null.
		return (endTime != null && endTime.getTime() - startTime.getTime() > 86400000);
	}

	/**
	 * Length in seconds; a missing duration text is first rebuilt from start and end.
	 */
	public int getDuration()
	{
		if (duration == null)
			this.calculateDuration();

		return getDurationFromICSText(duration);
	}

	/**
	 * Adds up each number-and-unit pair and ignores the P and T markers: "PT1H30M" gives 3600 +
	 * 1800 = 5400, "P1W" gives 604800 and "P5400S" gives 5400. Any exception, such as null text,
	 * ends the loop and returns the sum so far, 0 for null.
	 */
	public static int getDurationFromICSText(String duration)
	{
		int val = 0;
		try
		{
			Pattern p = Pattern.compile("([0-9]{1,})(W|D|H|M|S)", Pattern.DOTALL);
			Matcher m = p.matcher(duration);
			String unit;
			int secs;
			while (m.find())
			{
				if (m.groupCount() == 2)
				{
					unit = m.group(2);
					secs = Integer.parseInt(m.group(1));
					if (unit.equals("W"))
						val += (60 * 60 * 24 * 7) * secs;
					else if (unit.equals("D"))
						val += (60 * 60 * 24) * secs;
					else if (unit.equals("H"))
						val += (60 * 60) * secs;
					else if (unit.equals("M"))
						val += (60) * secs;
					else if (unit.equals("S"))
						val += secs;
				}
			}
		}
		catch (Exception e) {}

		return val;
	}

	/**
	 * Moves the whole event: the end is shifted by the same whole number of minutes so the length
	 * is kept, e.g. moving the start from 10:00 to 11:30 moves an 11:00 end to 12:30.
	 */
	public void changeStartDate(Calendar beginCal)
	{
		long dif = (beginCal.getTime().getTime() - getBeginDateCalendar().getTime().getTime()) / 1000 / 60;
		getEndDateCalendar().add(Calendar.MINUTE, (int)dif);
		// A cached all-day end may sit one second before midnight; the second is restored so
		// setDates keeps the end on its day.
		if (allDay)
			getEndDateCalendar().add(Calendar.SECOND, 1);
		setDates(beginCal, getEndDateCalendar());
	}

	/**
	 * Also a move, not a resize: the start is shifted by the same minutes as the end, so an event
	 * from 10:00 to 11:00 whose end goes to 12:00 then runs from 11:00 to 12:00.
	 */
	public void changeEndDate(Calendar endCal)
	{
		long dif = (endCal.getTime().getTime() - getEndDateCalendar().getTime().getTime()) / 1000 / 60;
		getBeginDateCalendar().add(Calendar.MINUTE, (int)dif);
		setDates(getBeginDateCalendar(), endCal);
	}

	/**
	 * Created in the default zone at startTime, or at the current time when startTime is null;
	 * switching an all-day calendar to UTC keeps the instant and changes how its fields read.
	 */
	public Calendar getBeginDateCalendar()
	{
		if (_beginCalendar == null)
		{
			_beginCalendar = Calendar.getInstance();
			if (startTime != null)
				_beginCalendar.setTime(startTime);

			if (allDay)
				_beginCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		return _beginCalendar;
	}

	public Calendar getEndDateCalendar()
	{
		if (_endCalendar == null)
		{
			_endCalendar = Calendar.getInstance();
			if (endTime != null)
				_endCalendar.setTime(endTime);

			// * Make sure that whatever TZ we have set for all allDay events we correct it here
			if (allDay)
			{
				// * Set the TZ to GMT/UTC
				_endCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				// An end at the following midnight then reads as the last second of the event's
				// final day: UTC midnight starting the 3rd reads as 23:59:59 on the 2nd.
				_endCalendar.add(Calendar.SECOND, -1);
			}
		}

		return _endCalendar;
	}

	/**
	 * The passed calendars are changed in place: for all-day events the time of day is cleared and
	 * the zone set to UTC, and for every event seconds and milliseconds are zeroed, so
	 * 10:15:42.500 becomes 10:15:00.000. Copies are cached, so later changes to the arguments do
	 * not reach the cached calendars, and the duration is recomputed.
	 */
	public void setDates(Calendar beginCal, Calendar endCal)
	{
		if (allDay)
		{
			beginCal.set(Calendar.HOUR_OF_DAY, 0);
			beginCal.set(Calendar.MINUTE, 0);
			beginCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			endCal.set(Calendar.HOUR_OF_DAY, 0);
			endCal.set(Calendar.MINUTE, 0);
			endCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		beginCal.set(Calendar.SECOND, 0);
		endCal.set(Calendar.SECOND, 0);
		beginCal.set(Calendar.MILLISECOND, 0);
		endCal.set(Calendar.MILLISECOND, 0);

		this.startTime = beginCal.getTime();
		this.endTime = endCal.getTime();

		_endCalendar = (Calendar) endCal.clone();
		_beginCalendar = (Calendar) beginCal.clone();

		this.calculateDuration();
	}

	public void calculateDuration()
	{
		// Whole seconds between start and end, e.g. 10:00 to 11:30 gives "P5400S"; both times must
		// be non-null.
		long dif = (endTime.getTime()-startTime.getTime()) / 1000;
		duration = "P"+dif+"S";
	}

	/**
	 * Queried once and cached, and only when hasAlarm is set and a calendar exists; otherwise an
	 * empty list is cached. The query uses the calendar's context resolver, not the
	 * contentResolver field.
	 */
	public ArrayList<ESCalendarEventAlert> getAlerts()
	{
		if (_alerts == null)
		{
			_alerts = new ArrayList<ESCalendarEventAlert>();

			if (hasAlarm && calendar != null)
			{
				String where;

				if (Build.VERSION.SDK_INT >= 14)
					where = CalendarContract.Reminders.EVENT_ID + " = ?";
				else
					where = CalendarContract.Reminders.EVENT_ID + " = ?";

				String[] whereArgs = { ""+id };

				Cursor cursor = calendar.getContext().getContentResolver().query(
					ESCalendarEventAlert.getContentURI(), ESCalendarEventAlert.getArguments(), where, whereArgs, null
				);

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
					_alerts.add(ESCalendarEventAlert.createWithCursor(this, cursor));

				cursor.close();
			}
		}

		return _alerts;
	}

	/**
	 * Inserts a reminder row at once and sets hasAlarm in memory; the event's own alarm column
	 * changes only when the event is next written, and the returned alert is not put in the cached
	 * list.
	 */
	public ESCalendarEventAlert addAlert(long minutes)
	{
		ESCalendarEventAlert alert = new ESCalendarEventAlert(this);
		Log.d("hub", "Add alert: "+minutes);

		alert.minutes = minutes;
		hasAlarm = true;

		getContentResolver().insert(ESCalendarEventAlert.getContentURI(), alert.getContentValues());

		return alert;
	}

	/**
	 * Adds to the local list only, with no provider write; creating the list here also keeps a
	 * later getAlerts from querying.
	 */
	public void addAlertObject(ESCalendarEventAlert alertObject)
	{
	    if (_alerts == null)
		_alerts = new ArrayList<ESCalendarEventAlert>();
	    _alerts.add(alertObject);
	}

	public void updateAlertsFromLocalArray()
	{
		this.updateAlertsFromLocalArray(true);
	}

	public void updateAlertsFromLocalArray(boolean addtodb)
	{
		// The list is copied before clearAlerts empties and drops it, otherwise nothing would be
		// left to re-add.
		ArrayList<ESCalendarEventAlert> tmpAlerts = (ArrayList<ESCalendarEventAlert>)getAlerts().clone();
		clearAlerts();
		for (ESCalendarEventAlert alert : tmpAlerts)
		{
		    // With addtodb each alert is inserted again by its minutes and hasAlarm comes back
		    // true; without it the alerts return only to the local list and hasAlarm stays false.
		    if (addtodb)
			this.addAlert(alert.minutes);
		    else
			this.addAlertObject(alert);
		}

		tmpAlerts.clear();
	}

	/**
	 * Deletes every stored reminder for this id and drops the cache; as hasAlarm is now false, the
	 * next getAlerts gives an empty list without a query.
	 */
	public void clearAlerts()
	{
		hasAlarm = false;

		String[] args = new String[] { String.valueOf(id) };
		String where;
		if (Build.VERSION.SDK_INT >= 14)
			where = CalendarContract.Reminders.EVENT_ID + "=?";
		else
			where = CalendarContract.Reminders.EVENT_ID + "=?";
		getContentResolver().delete(ESCalendarEventAlert.getContentURI(), where, args);

		if (_alerts != null)
			_alerts.clear();

		_alerts = null;
	}

	/**
	 * Parses the rrule text once into a rule object. For example, at UTC+2 an until time stored as
	 * 23:59 UTC becomes 21:59 UTC, which is 23:59 local.
	 */
	public ESCalendarEventRecurrenceRule getRecurrenceRule()
	{
		if (_recurrenceRule == null)
		{
			setRecurrenceRule(ESCalendarEventRecurrenceRule.createRuleFromRrule(rrule));
			// The reverse of getContentValues: an all-day series' end is read back as local time.
			if (allDay && _recurrenceRule.untilDate != null)
				_recurrenceRule.untilDate = new Date(_recurrenceRule.untilDate.getTime() - TimeZone.getDefault().getOffset(_recurrenceRule.untilDate.getTime()));
		}

		return _recurrenceRule;
	}

	public void setRecurrenceRule(ESCalendarEventRecurrenceRule rrule)
	{
		_recurrenceRule = rrule;
	}

	/**
	 * Both the parent id and the original instance time must be present.
	 */
	public boolean isException()
	{
		return (originalEventID > 0 && originalEventStartTime != null);
	}

	public boolean isRecurring()
	{
		// True only when a rule exists and reports itself as set; calling this parses rrule on
		// first use.
		return (getRecurrenceRule() != null && getRecurrenceRule().isSet());
	}

	/**
	 * Hard-deletes the exception row through the exception URI; an event that is not an exception
	 * is left as it is.
	 */
	public void restoreException()
	{
		Log.v("hub", "restoreException()");

		if (isException())
			delete(true);
	}

	/**
	 * For an occurrence of a series, a clone is turned into an exception of this event at this
	 * start time, handed to the calendar's addEvent, and then handled by its own deleteInstance,
	 * which, being an exception when this id is above 0, soft-deletes it. An exception is
	 * soft-deleted directly.
	 */
	public void deleteInstance()
	{
		Log.v("hub", "deleteInstance()");

		if (!isException())
		{
			ESCalendarEvent event = this.clone();
			event.originalEventID = id;
			event.originalEventStartTime = (Date) startTime.clone();
			event.calendar.addEvent(event, true);

			event.deleteInstance();
		}
		else
			delete();
	}

	public static int countRecurEvents()
	{
		int count = 1;

		return count;
	}

	/**
	 * Drops cached objects and references, including the calendar, so the event no longer holds
	 * them; startTime and endTime are null afterwards, and calls that read them meet null.
	 */
	public void onDestroy()
	{
		_recurrenceRule = null;
		startTime = null;
		endTime = null;
		_beginCalendar = null;
		_endCalendar = null;
		if (_alerts != null)
			_alerts.clear();
		_alerts = null;
		title = null;
		description = null;
		owner = null;
		organizer = null;
		calendar = null;
	}
}
