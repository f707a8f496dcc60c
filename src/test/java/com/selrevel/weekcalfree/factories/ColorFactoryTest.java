/*
 * Builds auto-colour rules through TemplateFactory, loads them into ColorFactory, then asks
 * ColorFactory for the colour of events with one field set at a time. Every event belongs to a
 * calendar coloured CALENDAR, which comes back whenever nothing else decides the colour.
 */
package com.selrevel.weekcalfree.factories;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.models.AutoModel;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorFactoryTest {
	/**
	 * The calendar's colour, the result when no rule, own colour or usable notes marker applies.
	 */
	private static final int CALENDAR = 0xFF287DC5;

	/**
	 * An event without its own colour takes the colour of the first rule that matches its field
	 * (title, location, note, organizer: a part of the text in any case; availability: the
	 * value); its own colour wins over the rules, and the colour marker in its notes wins when no
	 * rule matches.
	 */
	@Test
	public void autoColourRulesMatchEachFieldTheirWay() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceHelper.init(app);
		TemplateFactory rules = new TemplateFactory(app);
		// Each row is field, text to look for, colour value; the sixth rule "Gym class" also fits
		// the first title below, but the earlier "gym" rule gives 1, not 6.
		String[][] made = { { "title", "gym", "1" }, { "location", "Office", "2" }, { "note", "agenda", "3" },
				{ "organizer", "boss@", "4" }, { "availability", "1", "5" }, { "title", "Gym class", "6" } };
		for (String[] rule : made) {
			AutoModel model = new AutoModel();
			model.type = "color";
			model.when = rule[0];
			model.contains = rule[1];
			model.value = rule[2];
			rules.add(model);
		}
		// The rules added above are read into ColorFactory here, before any lookup.
		ColorFactory.loadAutoColors(app);

		assertEquals(1, colour("Morning GYM class", null, null, null, 0));
		assertEquals(2, colour("Meeting", "Main office, room 1", null, null, 0));
		// The note also carries a red marker, yet the "agenda" rule matches "The Agenda" despite
		// the case and its colour 3 wins.
		assertEquals(3, colour("Meeting", null, "[!FF0000!]The Agenda", null, 0));
		assertEquals(4, colour("Meeting", null, null, "boss@example.com", 0));
		assertEquals(5, colour("Walk", null, null, null, 1));
		// No rule fits "Room 1" as a title and no other field is set, so the calendar colour comes
		// back.
		assertEquals(CALENDAR, colour("Room 1", null, null, null, 0));
		assertEquals(0xFFFF0000, colour("Walk", null, "[!FF0000!]", null, 0));
		// A marker whose text is not a hex colour is not taken, so the calendar colour remains.
		assertEquals(CALENDAR, colour("Walk", null, "[!Urgent!] call Bob", null, 0));
		ESCalendarEvent own = event("Gym", null, null, null, 0);
		own.setColor(0xFF00FF00);
		assertEquals(0xFF00FF00, ColorFactory.getColorForEvent(own));
		// With true as the second argument, the title rule that gave 1 for a "Gym" title is not
		// applied and the calendar colour comes back.
		assertEquals(CALENDAR, ColorFactory.getColorForEvent(event("Gym", null, null, null, 0), true));
	}

	private static int colour(String title, String location, String note, String organizer, int availability) {
		return ColorFactory.getColorForEvent(event(title, location, note, organizer, availability));
	}

	private static ESCalendarEvent event(String title, String location, String note, String organizer, int availability) {
		ESCalendar calendar = new ESCalendar(RuntimeEnvironment.getApplication());
		calendar.color = CALENDAR;
		ESCalendarEvent event = new ESCalendarEvent(calendar);
		event.title = title;
		event.location = location;
		event.description = note;
		event.organizer = organizer;
		event.availability = availability;
		return event;
	}
}
