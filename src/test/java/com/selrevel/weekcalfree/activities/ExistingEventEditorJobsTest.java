/*
 * Drives the editor opened on an existing occurrence through the week view popup's pencil. A
 * dialog there asks whether the change is for this occurrence (neutral button) or the whole series
 * (positive button). _edit taps the nth tile with a given title, answers that dialog and starts
 * the editor from the recorded intent; _done saves and checks that the editor finished; _titles
 * lists the title of every occurrence. A single change must become an exception tied to the
 * series, while a series change keeps the first start and the rule parts the editor never shows.
 */
package com.selrevel.weekcalfree.activities;

import static com.selrevel.weekcalfree.WeekScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Globals;
import com.telnetro.providers.calendars.ESCalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubs.Device;

/**
 * The editor opened on an event of the week view, for one occurrence or for all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExistingEventEditorJobsTest {

	@Test
	public void oneOccurrenceOrTheSeriesIsChangedAndDeletedInTheEditor() throws Exception {
		WeekCalActivity main = start();
		// Five daily occurrences from Monday run to Friday, so tile index 2 is the Wednesday.
		ESCalendarEvent series = addEvent(main, defaultCalendar(), "Standup", day(Calendar.MONDAY, 2), "FREQ=DAILY;COUNT=5");

		// Wednesday only: its own title and place, at its own time
		InputActivity editor = _edit(main, "Standup", 2, AlertDialog.BUTTON_NEUTRAL);
		// An occurrence edited alone has no repeat row.
		assertFalse(editor.findViewById(R.id.eventInput_recurrence).isShown());
		((TextView) editor.findViewById(R.id.eventTitle)).setText("Late standup");
		((TextView) editor.findViewById(R.id.eventLocation)).setText("Room 2");
		_done(editor);
		List<ESCalendarEvent> days = events();
		assertEquals(5, days.size());
		assertEquals("Late standup", days.get(2).title);
		assertEquals("Room 2", days.get(2).location);
		assertEquals(series.id, days.get(2).originalEventID);
		// The exception points back at the series and starts exactly two days (2 × 86400000 ms)
		// after its first occurrence.
		assertEquals(series.startTime.getTime() + 2 * 86400000L, days.get(2).startTime.getTime());
		assertEquals("Standup", days.get(3).title);

		// all, opened on Thursday: every other day is renamed and none moves
		editor = _edit(main, "Standup", 2, AlertDialog.BUTTON_POSITIVE);
		((TextView) editor.findViewById(R.id.eventTitle)).setText("Daily");
		_done(editor);
		// With Wednesday renamed, the Standup tiles left were Monday, Tuesday, Thursday and
		// Friday, so index 2 opened Thursday. The rename reaches every occurrence but the
		// exception, and the first start does not move.
		assertEquals(List.of("Daily", "Daily", "Late standup", "Daily", "Daily"), _titles());
		assertEquals(series.startTime, events().get(0).startTime);

		// delete Tuesday only, then the series
		editor = _edit(main, "Daily", 1, AlertDialog.BUTTON_NEUTRAL);
		// Among the Daily tiles Monday, Tuesday, Thursday and Friday, index 1 is Tuesday; deleting
		// it alone leaves four titles.
		editor.findViewById(R.id.eventDetail_deleteBtn).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertEquals(List.of("Daily", "Late standup", "Daily", "Daily"), _titles());
		// Deleting the series removes every Daily occurrence; only the absence of that title is
		// asserted.
		editor = _edit(main, "Daily", 0, AlertDialog.BUTTON_POSITIVE);
		editor.findViewById(R.id.eventDetail_deleteBtn).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(_titles().contains("Daily"));
	}

	/** A series another app made keeps the parts of its rule the editor does not show when only its title changes. */
	@Test
	public void aSeriesFromAnotherAppKeepsItsRuleWhenRenamed() throws Exception {
		WeekCalActivity main = start();
		ContentValues row = new ContentValues();
		row.put(CalendarContract.Events.CALENDAR_ID, defaultCalendar().id);
		row.put(CalendarContract.Events.TITLE, "Club");
		row.put(CalendarContract.Events.DTSTART, day(Calendar.MONDAY, 10).getTimeInMillis());
		// The provider accepts a recurring row only with a DURATION rather than an end time, and
		// with an event time zone.
		row.put(CalendarContract.Events.DURATION, "PT1H");
		row.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		// WKST, INTERVAL=2 and two BYDAY days are parts the editor does not show; after a rename
		// the rule must come back unchanged, character for character.
		row.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY;WKST=SU;INTERVAL=2;BYDAY=SU,MO");
		main.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, row);
		main.reloadView();
		Device.settle();

		InputActivity editor = _edit(main, "Club", 0, AlertDialog.BUTTON_POSITIVE);
		((TextView) editor.findViewById(R.id.eventTitle)).setText("Book club");
		_done(editor);
		assertEquals("Book club", events().get(0).title);
		assertEquals("[FREQ=WEEKLY;WKST=SU;INTERVAL=2;BYDAY=SU,MO]", UserSteps.column(UserSteps.rows(CalendarContract.Events.CONTENT_URI), "rrule"));
	}

	/**
	 * Taps the nth occurrence, then the popup's pencil, answers "only this one" or "all" and
	 * opens the editor.
	 */
	private static InputActivity _edit(WeekCalActivity main, String title, int nth, int answer) throws Exception {
		tap(main, title, nth);
		Globals.actionBar.getPopup().getContentView().findViewById(R.id.eventPopup_edit).performClick();
		Device.settle();
		answer(answer);
		// The editor's intent is taken from the application's queue of started activities and
		// launched, so that the editor instance can be returned.
		return (InputActivity) Device.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get(0);
	}

	private static void _done(InputActivity editor) throws Exception {
		editor.onButtonClicked(editor.findViewById(R.id.inputView_done));
		Device.settle();
		assertTrue(editor.isFinishing());
	}

	private static List<String> _titles() {
		List<String> titles = new ArrayList<String>();
		for (ESCalendarEvent event : events())
			titles.add(event.title);
		return titles;
	}
}
