/*
 * Drives EventAction on events created through the WeekScreen helpers. It covers moving one
 * occurrence versus the whole series through the recurring dialog, keeping an all-day event's
 * one-day length when it is moved or given a later start, and adding or clearing a colour marker
 * in the notes. After each change _occurrences and _hours read the events back by title, so the
 * assertions see what was actually stored.
 */
package com.selrevel.weekcalfree.helpers.events;

import static com.selrevel.weekcalfree.WeekScreen.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.models.ColorModel;
import com.telnetro.providers.calendars.ESCalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.Device;

/**
 * The rules the Options menu's changes rest on: one occurrence or the whole series, the length an
 * event keeps, and the colour marker in the notes.
 */
@RunWith(RobolectricTestRunner.class)
public class EventActionTest {

	@Test
	public void movingOneOccurrenceReplacesItAndMovingAllMovesEachDayFromTheFirst() throws Exception {
		WeekCalActivity main = start();
		// Two daily series of three occurrences, starting Monday at hour 2 and at hour 5.
		ESCalendarEvent one = addEvent(main, defaultCalendar(), "One", day(Calendar.MONDAY, 2), "FREQ=DAILY;COUNT=3");
		addEvent(main, defaultCalendar(), "All", day(Calendar.MONDAY, 5), "FREQ=DAILY;COUNT=3");

		// Moves the second occurrence 60 minutes later; the neutral answer limits the change to
		// this one occurrence.
		EventAction.moveEvent(_occurrences("One").get(1), 60);
		answer(AlertDialog.BUTTON_NEUTRAL);
		// The same move with the positive answer shifts every occurrence, including the one before
		// the tapped occurrence.
		EventAction.moveEvent(_occurrences("All").get(1), 60);
		answer(AlertDialog.BUTTON_POSITIVE);

		// Only the middle occurrence moves, from 2 to 3, and it becomes an exception whose
		// originalEventID points at the series.
		assertEquals(List.of(2, 3, 2), _hours("One"));
		assertEquals(one.id, _occurrences("One").get(1).originalEventID);
		assertEquals(List.of(6, 6, 6), _hours("All"));
		// The series still starts Monday, so the offset is applied from the first occurrence's
		// date, not from the tapped Tuesday.
		assertEquals(Calendar.MONDAY, _occurrences("All").get(0).getBeginDateCalendar().get(Calendar.DAY_OF_WEEK));

		// an all-day event moved a day on keeps its day
		ESCalendarEvent holiday = new ESCalendarEvent();
		holiday.title = "Holiday";
		holiday.allDay = true;
		// Tuesday midnight to Wednesday midnight, which is 86400000 ms.
		holiday.setDates(day(Calendar.TUESDAY, 0), day(Calendar.WEDNESDAY, 0));
		defaultCalendar().addEvent(holiday);
		// 24 * 60 = 1440 minutes, one whole day.
		EventAction.moveEvent(_occurrences("Holiday").get(0), 24 * 60);
		Device.settle();
		holiday = _occurrences("Holiday").get(0);
		assertEquals(Calendar.WEDNESDAY, holiday.getBeginDateCalendar().get(Calendar.DAY_OF_WEEK));
		assertEquals(86400000, holiday.endTime.getTime() - holiday.startTime.getTime());

		// and one given a start a day later keeps its one day too
		Calendar thursday = (Calendar) holiday.getBeginDateCalendar().clone();
		thursday.add(Calendar.DATE, 1);
		// Only the start is given; the end follows it, so the event stays one day long.
		EventAction.changeStartDateEvent(holiday, thursday);
		Device.settle();
		holiday = _occurrences("Holiday").get(0);
		assertEquals(Calendar.THURSDAY, holiday.getBeginDateCalendar().get(Calendar.DAY_OF_WEEK));
		assertEquals(86400000, holiday.endTime.getTime() - holiday.startTime.getTime());
	}

	@Test
	public void anOwnColourLeadsTheNotesAsAMarkerWhileColoursAreSynchronized() throws Exception {
		WeekCalActivity main = start();
		// A null recurrence rule makes this a single event.
		ESCalendarEvent lunch = addEvent(main, defaultCalendar(), "Lunch", day(Calendar.WEDNESDAY, 2), null);
		lunch.description = "Bring cake";
		// The notes are saved first, so the test can check that the marker goes in front of them.
		lunch.update();

		EventAction.changeColor(_occurrences("Lunch").get(0), ColorModel.createColor(Color.parseColor("#123456")));
		Device.settle();
		lunch = _occurrences("Lunch").get(0);
		// The marker is the colour's six hex digits between "[!" and "!]", placed before the
		// existing notes; the colorized description strips it again.
		assertEquals("[!123456!]Bring cake", lunch.description);
		assertEquals(Color.parseColor("#123456"), lunch.getColor());
		assertEquals("Bring cake", ColorFactory.getColorizedEventDescription(lunch, false));

		// the calendar's colour: no own colour, no marker
		EventAction.changeColor(lunch, ColorModel.defaultCalendarColor(main));
		Device.settle();
		lunch = _occurrences("Lunch").get(0);
		assertFalse(lunch.hasColor());
		assertEquals("Bring cake", lunch.description);

		// a marker from elsewhere colours the event only while colours are synchronized
		lunch.description = "[!ABCDEF!]Bring cake";
		assertEquals(Color.parseColor("#ABCDEF"), ColorFactory.getColorForEvent(lunch, true));
		// commit writes synchronously, so the next call already sees synchronization turned off.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("settings:general:synchronize_colors", false).commit();
		// With synchronization off the marker is ignored and the calendar's colour is used, but it
		// is still removed from the shown text.
		assertEquals(defaultCalendar().color, ColorFactory.getColorForEvent(lunch, true));
		assertEquals("Bring cake", ColorFactory.getColorizedEventDescription(lunch, true));
	}

	/**
	 * Collects the events whose title equals the given one exactly, in the order events() returns
	 * them.
	 */
	private static List<ESCalendarEvent> _occurrences(String title) {
		List<ESCalendarEvent> found = new ArrayList<ESCalendarEvent>();
		for (ESCalendarEvent event : events())
			if (event.title.equals(title))
				found.add(event);
		return found;
	}

	/**
	 * The begin hour of each occurrence, in the same order.
	 */
	private static List<Integer> _hours(String title) {
		List<Integer> hours = new ArrayList<Integer>();
		for (ESCalendarEvent event : _occurrences(title))
			hours.add(event.getBeginDateCalendar().get(Calendar.HOUR_OF_DAY));
		return hours;
	}
}
