/*
 * Tests for event templates: one made, edited and deleted through the settings screens, and
 * templates stored directly that fill a new event's fields. _templateRows reads the template rows
 * of the New events screen, and _addTemplate stores a TemplateModel through TemplateFactory. _fill
 * opens a new event from the week activity and picks a template from its list.
 */
package com.selrevel.weekcalfree.activities.preferences;

import static com.selrevel.weekcalfree.activities.UserSteps.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.preference.Preference;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListAdapter;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.factories.TemplateFactory;
import com.selrevel.weekcalfree.models.TemplateModel;
import com.telnetro.providers.calendars.ESCalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class TemplatesJobsTest {

	/**
	 * Keeps only the rows whose key starts with newevents_template_, as titles in adapter order.
	 */
	private static List<String> _templateRows(CustomPreferenceScreen screen) {
		List<String> titles = new ArrayList<String>();
		ListAdapter rows = screen.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (((Preference) rows.getItem(i)).getKey() != null && ((Preference) rows.getItem(i)).getKey().startsWith("newevents_template_"))
				titles.add(((Preference) rows.getItem(i)).getTitle().toString());
		return titles;
	}

	/** Picks the template of this row in a new event's template list. */
	private static InputActivity _fill(WeekCalActivity main, int index) {
		// Opens a new event, taps its template row and picks the entry at index.
		InputActivity input = newEvent(main).get();
		tap(input.findViewById(R.id.eventinput_template));
		choose(index);
		return input;
	}

	/**
	 * A template made in Settings, then edited, fills a new event, which saves as the
	 * template says; deleted, it leaves the list and the editor's template row.
	 */
	@Test
	public void aTemplateFromSettingsFillsANewEventUntilDeleted() throws Exception {
		WeekCalActivity main = launch();
		main.findViewById(R.id.settings_row).performClick();
		ActivityController<SettingsPreference> settings = follow(null, SettingsPreference.class);
		click(settings.get(), "settings_general_newevents");
		ActivityController<CustomPreferenceScreen> newEvents = follow(settings, CustomPreferenceScreen.class);
		click(newEvents.get(), "settings_newevents_newtemplate");
		ActivityController<InputActivity> template = follow(newEvents, InputActivity.class);
		field(template.get(), R.id.eventTemplateTitle).setText("Gym");
		field(template.get(), R.id.eventTitle).setText("Workout");
		field(template.get(), R.id.eventLocation).setText("Club");
		close(template, R.id.inputView_done, newEvents);
		// The new template's row shows only its template title.
		assertEquals("[Gym]", _templateRows(newEvents.get()).toString());

		// newevents_template_1 is the row of the template just made.
		click(newEvents.get(), "newevents_template_1");
		template = follow(newEvents, InputActivity.class);
		assertEquals("Workout", field(template.get(), R.id.eventTitle).getText().toString());
		field(template.get(), R.id.eventNotes).setText("towel");
		close(template, R.id.inputView_done, newEvents);

		InputActivity input = _fill(main, 0);
		assertEquals("Club", field(input, R.id.eventLocation).getText().toString());
		input.findViewById(R.id.inputView_done).performClick();
		Device.run(500);
		ContentValues event = rows(CalendarContract.Events.CONTENT_URI).get(0);
		// The saved event carries the template's title, location and notes, and it lasts one hour,
		// given in milliseconds.
		assertEquals("Workout Club towel 3600000", event.get("title") + " " + event.get("eventLocation") + " " + event.get("description") + " "
				+ (event.getAsLong("dtend") - event.getAsLong("dtstart")));

		click(newEvents.get(), "newevents_template_1");
		template = follow(newEvents, InputActivity.class);
		template.get().findViewById(R.id.eventDetail_deleteBtn).performClick();
		choose(-1);
		// Restarting the screen rebuilds its rows after the delete.
		newEvents.restart().resume();
		Device.run(100);
		assertEquals("[]", _templateRows(newEvents.get()).toString());
		// With no template left, a new event hides its template row.
		assertEquals(View.GONE, newEvent(main).get().findViewById(R.id.eventinput_template).getVisibility());
	}

	/**
	 * Stores a template. With a start it also gets start and end times, a colour and a 10-minute
	 * alert, and start is moved on by duration minutes, so the caller's Calendar ends at the end
	 * time. Without a start, the colour stays NO_COLOR.
	 */
	private static void _addTemplate(WeekCalActivity main, String title, boolean allday, int duration, Calendar start, String rrule) {
		TemplateModel model = new TemplateModel();
		model.title = model.eventTitle = title;
		model.allday = allday;
		model.duration = duration;
		model.color = ESCalendarEvent.NO_COLOR;
		model.rrule = rrule;
		if (start != null) {
			model.startTime = start.getTime();
			start.add(Calendar.MINUTE, duration);
			model.endTime = start.getTime();
			model.color = 0xff649900;
			model.addAlert(10);
		}
		new TemplateFactory(main).add(model);
	}

	/**
	 * A template with a start time sets the times on the event's own day; one without sets the
	 * end its duration after the start; an all-day one lasts its days, the end field showing the
	 * last day.
	 */
	@Test
	public void aTemplateFillsTheTimesItHolds() throws Exception {
		WeekCalActivity main = launch("Home", "LOCAL", 0xff2e7d32);
		Calendar start = Calendar.getInstance();
		// The template's start lies a year back at 7:15; only its time of day is expected to carry
		// over.
		start.add(Calendar.YEAR, -1);
		start.set(Calendar.HOUR_OF_DAY, 7);
		start.set(Calendar.MINUTE, 15);
		_addTemplate(main, "Breakfast", false, 45, start, "FREQ=DAILY");
		_addTemplate(main, "Call", false, 90, null, null);
		_addTemplate(main, "Holiday", true, 1440, null, null);

		InputActivity input = _fill(main, 0);
		// A plain new event gives the day on which the template's times are expected.
		Calendar day = newEvent(main).get().getBeginDate();
		Calendar begin = input.getBeginDate();
		// Expected: the same day of year as a plain new event, 7:15, and 45 minutes, so the end is
		// 8:00.
		assertEquals(day.get(Calendar.DAY_OF_YEAR) + " 7:15 45 min", begin.get(Calendar.DAY_OF_YEAR) + " " + begin.get(Calendar.HOUR_OF_DAY) + ":"
				+ begin.get(Calendar.MINUTE) + " " + (input.getEndDate().getTimeInMillis() - begin.getTimeInMillis()) / 60000 + " min");
		// The stored colour, the 10-minute alert and FREQ=DAILY must show as these row texts.
		assertEquals("Dark green, 10 minutes before, Daily", row(input, R.id.eventInput_pickColor) + ", " + row(input, R.id.eventInput_reminder) + ", "
				+ row(input, R.id.eventInput_recurrence));

		input = _fill(main, 1);
		// With no start time, the end is the 90-minute duration after the start: 5,400,000 ms.
		assertEquals(90 * 60000, input.getEndDate().getTimeInMillis() - input.getBeginDate().getTimeInMillis());

		input = _fill(main, 2);
		// An all-day template of 1440 minutes lasts one day, so both date fields show the same
		// day.
		assertEquals(field(input, R.id.eventDateFrom).getText().toString(), field(input, R.id.eventDateTo).getText().toString());
		// A template with NO_COLOR shows the calendar's own colour.
		assertEquals("Calendar color", row(input, R.id.eventInput_pickColor));
	}
}
