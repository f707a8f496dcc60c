/*
 * Parses RRULE strings with createRuleFromRrule and checks the fields and the string that toString
 * writes back. Keys come out in a fixed order rather than the input order, some parts are dropped
 * for some frequencies, and in each case here UNTIL is written as a UTC time. Tests that depend on
 * the default zone set it and restore it in finally.
 */
package com.telnetro.providers.calendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ESCalendarEventRecurrenceRuleTest {

	@Test
	public void weeklyRuleRoundTripsInKeyOrder() {
		ESCalendarEventRecurrenceRule rule = ESCalendarEventRecurrenceRule.createRuleFromRrule("FREQ=WEEKLY;BYDAY=MO,WE;COUNT=5;INTERVAL=2");
		// INTERVAL moves ahead of BYDAY and COUNT, whatever its place in the input.
		assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5", rule.toString());
	}

	@Test
	public void monthlyNthWeekdayKeepsItsPrefix() {
		ESCalendarEventRecurrenceRule rule = ESCalendarEventRecurrenceRule.createRuleFromRrule("FREQ=MONTHLY;BYDAY=2TU");
		// The 2 of 2TU is kept as dayinterval and written back in front of the day code.
		assertEquals(2, rule.dayinterval);
		assertEquals("FREQ=MONTHLY;BYDAY=2TU", rule.toString());
	}

	@Test
	public void yearlyRuleKeepsItsEndDate() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			ESCalendarEventRecurrenceRule rule = ESCalendarEventRecurrenceRule.createRuleFromRrule("FREQ=YEARLY;BYDAY=MO;UNTIL=20301231T235959Z");
			// For a yearly rule BYDAY is dropped while UNTIL is kept.
			assertEquals("FREQ=YEARLY;UNTIL=20301231T235959Z", rule.toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void emptyRuleIsUnset() {
		ESCalendarEventRecurrenceRule rule = ESCalendarEventRecurrenceRule.createRuleFromRrule(null);
		assertFalse(rule.isSet());
		assertNull(rule.toString());
	}

	@Test
	public void untilIsReadAndWrittenInUtc() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			ESCalendarEventRecurrenceRule rule = ESCalendarEventRecurrenceRule.createRuleFromRrule("FREQ=DAILY;UNTIL=20261226T045959Z");
			// A time with Z is taken as UTC, so the instant does not shift with the New York
			// default zone.
			assertEquals(1798261199000L, rule.untilDate.getTime());
			assertEquals("FREQ=DAILY;UNTIL=20261226T045959Z", rule.toString());
			// a date-only end lasts through its day; a floating one is the phone's time
			assertEquals("FREQ=DAILY;UNTIL=20261226T235959Z", ESCalendarEventRecurrenceRule.createRuleFromRrule("FREQ=DAILY;UNTIL=20261226").toString());
			// A floating 23:59:59 read in New York, five hours behind UTC in this season, comes
			// out as 04:59:59Z on the next day.
			assertEquals("FREQ=DAILY;UNTIL=20261226T045959Z", ESCalendarEventRecurrenceRule.createRuleFromRrule("FREQ=DAILY;UNTIL=20261225T235959").toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
