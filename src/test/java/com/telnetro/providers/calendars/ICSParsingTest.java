/*
 * Feeds hand-written ICS text to the two parsers and checks the fields they set. The header test
 * covers naming, colour, TTL in seconds, URL, zone and the owner passed in, and the defaults when
 * those lines are absent; the event tests cover all-day and timed starts, folded and escaped text,
 * the deleted flag and the rejection of a non-event block. Zone-dependent checks set the default
 * zone and restore it in finally.
 */
package com.telnetro.providers.calendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The ICS dialect the store import and the sync read: the calendar's header
 * (ESCalendar.createCalendarFromIcs) and each event (ESCalendarEvent.createWithICS).
 */
@RunWith(RobolectricTestRunner.class)
public class ICSParsingTest {

	@Test
	public void calendarHeader() {
		// Later lines must not override earlier ones: the language-tagged name, the name inside
		// the VEVENT and the second colour line are all expected to be ignored.
		ESCalendar cal = ESCalendar.createCalendarFromIcs(RuntimeEnvironment.getApplication(), "BEGIN:VCALENDAR\r\n"
				+ "X-WR-CALNAME:Dutch holidays\r\n"
				+ "X-WR-CALNAME;LANGUAGE=nl:Feestdagen\r\n"
				+ "X-APPLE-CALENDAR-COLOR:#F57C00\r\n"
				+ "X-OUTLOOK-COLOR:#000000\r\n"
				+ "X-PUBLISHED-TTL:PT12H\r\n"
				+ "X-SYNC-URL:https://test.storefront.example/subscribe?calendar_id=12&rev=2\r\n"
				+ "X-WR-TIMEZONE:Europe/Amsterdam\r\n"
				+ "BEGIN:VEVENT\r\n"
				+ "X-WR-CALNAME:Inside an event\r\n"
				+ "END:VEVENT\r\n", "owner#sku");
		assertEquals("Dutch holidays", cal.name);
		assertEquals(Color.parseColor("#F57C00"), cal.color);
		// PT12H becomes 12 × 3600 = 43200 seconds.
		assertEquals(12 * 3600, cal.syncInterval);
		assertEquals("https://test.storefront.example/subscribe?calendar_id=12&rev=2", cal.url);
		assertEquals("Europe/Amsterdam", cal.timeZone.getID());
		assertEquals("owner#sku", cal.ownerAccount);

		// without a name the import fails; without colour, TTL or URL the defaults stay
		cal = ESCalendar.createCalendarFromIcs(RuntimeEnvironment.getApplication(), "BEGIN:VCALENDAR\nVERSION:2.0\nEND:VCALENDAR\n", "owner#sku");
		assertNull(cal.name);
		assertEquals(ESCalendarEvent.NO_COLOR, cal.color);
		// The default interval is one hour, 3600 seconds.
		assertEquals(3600, cal.syncInterval);
		assertNull(cal.url);
	}

	@Test
	public void allDayTimedAndDeletedEvents() {
		Calendar work = Calendar.getInstance();
		ESCalendarEvent allDay = ESCalendarEvent.createWithICS("BEGIN:VEVENT\nUID:nl-2027-kingsday\nSUMMARY:King's Day\n"
				+ "DTSTART;VALUE=DATE:20270427\nEND:VEVENT", work);
		assertTrue(allDay.allDay);
		assertEquals("nl-2027-kingsday", allDay.syncID);
		assertEquals("King's Day", allDay.title);
		GregorianCalendar midnight = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		midnight.clear();
		midnight.set(2027, Calendar.APRIL, 27);
		// An all-day DATE start is held as midnight UTC of that day, not local midnight.
		assertEquals(midnight.getTimeInMillis(), allDay.startTime.getTime());
		// With no DTEND the all-day event ends one day, 86,400,000 ms, after its start.
		assertEquals(midnight.getTimeInMillis() + 24 * 3600 * 1000L, allDay.endTime.getTime());
		assertFalse(allDay.markAsDeleted);

		// times are read as the device's wall-clock time; folded lines are joined, \n unescaped
		ESCalendarEvent timed = ESCalendarEvent.createWithICS("BEGIN:VEVENT\nUID:f1-2027-australia\nSUMMARY:Australian Grand Prix\n"
				+ "LOCATION:Mel\n bourne\nDESCRIPTION:Round 1\\nAlbert Park\nDTSTART:20270314T040000Z\nDTEND;VALUE=DATE-TIME:20270314T060000Z\n"
				+ "DELETED:TRUE\nEND:VEVENT", work);
		assertFalse(timed.allDay);
		assertEquals(new GregorianCalendar(2027, Calendar.MARCH, 14, 4, 0).getTimeInMillis(), timed.startTime.getTime());
		// The two hours between DTSTART and DTEND are kept as a duration in the app's own seconds
		// form without the T: 2 × 3600 = 7200.
		assertEquals("P7200S", timed.duration);
		// The continuation line that begins with a space is appended with that space removed.
		assertEquals("Melbourne", timed.location);
		assertEquals("Round 1\nAlbert Park", timed.description);
		assertTrue(timed.markAsDeleted);

		// A block that is not a VEVENT yields null rather than an event.
		assertNull(ESCalendarEvent.createWithICS("BEGIN:VTODO\nSUMMARY:Not an event\nEND:VTODO", work));
	}

	/** East of UTC each all-day event keeps its own day, from its start to its end, also after the first. */
	@Test
	public void allDayEventsKeepTheirDaysEastOfUtc() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
		try {
			Calendar work = Calendar.getInstance();
			// Two consecutive all-day events, so a day after the first one is checked too.
			for (int day = 25; day <= 26; day++) {
				ESCalendarEvent holiday = ESCalendarEvent.createWithICS("BEGIN:VEVENT\nSUMMARY:Christmas\nDTSTART;VALUE=DATE:202612" + day
						+ "\nDTEND;VALUE=DATE:202612" + (day + 1) + "\nEND:VEVENT", work);
				GregorianCalendar midnight = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				midnight.clear();
				midnight.set(2026, Calendar.DECEMBER, day);
				assertEquals(midnight.getTimeInMillis(), holiday.startTime.getTime());
				// Here the explicit DTEND of the next day is expected to give the same 24-hour
				// span.
				assertEquals(midnight.getTimeInMillis() + 24 * 3600 * 1000L, holiday.endTime.getTime());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
