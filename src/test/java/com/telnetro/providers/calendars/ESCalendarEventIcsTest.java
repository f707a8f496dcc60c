/*
 * Builds two events by hand and compares their getICS output line for line with expected text. A
 * timed event with a description, location, colour and two alerts is rendered with the calendar
 * wrapper, and a yearly all-day series without it. The default zone is forced to UTC and restored
 * in finally, because the Calendar fields set here are read in the default zone.
 */
package com.telnetro.providers.calendars;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The ICS text that sharing and uploading an event send.
 */
@RunWith(RobolectricTestRunner.class)
public class ESCalendarEventIcsTest {

	@Test
	public void theIcsHoldsTheTimesAvailabilityRuleAndReminders() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			_check();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void _check() {
		ESCalendarEvent lunch = new ESCalendarEvent();
		// The newline in the title must come out escaped, as a backslash followed by n, in
		// SUMMARY.
		lunch.title = "Lunch\nwith Ann";
		lunch.description = "[!FF2715!]Bring cake";
		lunch.location = "Main Street 1";
		// The event's own zone only shows up as the X-WR-TIMEZONE header; DTSTART and DTEND are
		// written as UTC instants.
		lunch.timeZone = TimeZone.getTimeZone("Europe/Amsterdam");
		// Availability FREE gives the FREE busy status and FREEBUSY type, while TRANSP stays
		// OPAQUE in the expected text.
		lunch.availability = ESCalendarEvent.AVAILABILITY_FREE;
		lunch.setColor(0xFFFF2715);
		lunch.hasAlarm = true;
		lunch.addAlertObject(_alert(15));
		lunch.addAlertObject(_alert(60));
		Calendar begin = Calendar.getInstance();
		begin.set(2026, Calendar.DECEMBER, 16, 12, 30);
		Calendar end = (Calendar) begin.clone();
		end.add(Calendar.HOUR_OF_DAY, 1);
		lunch.setDates(begin, end);

		// Both alerts share one VALARM block, each as a negative minute TRIGGER followed by
		// ACTION:DISPLAY.
		assertEquals("BEGIN:VCALENDAR\nCALSCALE:GREGORIAN\nVERSION:2.0\nMETHOD:PUBLISH\nPRODID:-//telnetro//WeekCalendar 1.0//EN\n"
				+ "X-WR-TIMEZONE:Europe/Amsterdam\nX-APPLE-CALENDAR-COLOR:#FF2715\nX-OUTLOOK-COLOR:#FF2715\nX-FUNAMBOL-COLOR:#FF2715\n"
				+ "BEGIN:VEVENT\nTRANSP:OPAQUE\nSUMMARY:Lunch\\nwith Ann\nDESCRIPTION:[!FF2715!]Bring cake\nLOCATION:Main Street 1\n"
				+ "X-FUNAMBOL-ALLDAY:0\nX-MICROSOFT-CDO-ALLDAYEVENT:FALSE\n"
				+ "DTSTART;VALUE=DATE-TIME:20261216T123000Z\nDTEND;VALUE=DATE-TIME:20261216T133000Z\n"
				+ "X-MICROSOFT-CDO-BUSYSTATUS:FREE\nFREEBUSY;FBTYPE=FREE:20261216T123000Z/20261216T133000Z\n"
				+ "BEGIN:VALARM\nTRIGGER:-PT15M\nACTION:DISPLAY\nTRIGGER:-PT60M\nACTION:DISPLAY\nEND:VALARM\n"
				+ "END:VEVENT\nEND:VCALENDAR", lunch.getICS(true));

		// a series has no end but a rule and a length; an all-day one has dates only
		ESCalendarEvent holiday = new ESCalendarEvent();
		holiday.title = "Holiday";
		holiday.allDay = true;
		holiday.availability = ESCalendarEvent.AVAILABILITY_TENTATIVE;
		holiday.setRecurrenceRule(new ESCalendarEventRecurrenceRule("FREQ=YEARLY"));
		// begin is reused: set overwrites its date and hour fields, and end is cloned from it
		// afresh.
		begin.set(2026, Calendar.DECEMBER, 25, 0, 0);
		end = (Calendar) begin.clone();
		end.add(Calendar.DATE, 1);
		holiday.setDates(begin, end);

		// With a rule, DURATION of one day in seconds (86400) replaces DTEND, while FREEBUSY still
		// runs from the start date to the day after.
		assertEquals("BEGIN:VEVENT\nTRANSP:OPAQUE\nSUMMARY:Holiday\nX-FUNAMBOL-ALLDAY:1\nX-MICROSOFT-CDO-ALLDAYEVENT:TRUE\n"
				+ "DTSTART;VALUE=DATE:20261225\nX-MICROSOFT-CDO-BUSYSTATUS:BUSY-TENTATIVE\nFREEBUSY;FBTYPE=BUSY-TENTATIVE:20261225/20261226\n"
				+ "RRULE:FREQ=YEARLY\nDURATION:PT86400S\nEND:VEVENT\n", holiday.getICS(false));
	}

	/**
	 * Builds an alert with only its minutes set, which getICS writes as TRIGGER:-PT followed by
	 * the minutes and M.
	 */
	private static ESCalendarEventAlert _alert(int minutes) {
		ESCalendarEventAlert alert = new ESCalendarEventAlert(null);
		alert.minutes = minutes;
		return alert;
	}
}
