/*
 * Walks the event editor through every input once and checks the provider rows the save produces.
 * The editor is opened from the header plus on a launch with a local calendar and an account
 * calendar. Each sub-screen (colour, reminders, recurrence, end of recurrence, guests) is opened
 * with follow and closed back to its parent with close, nested in that order, and its choice shows
 * in the editor's rows. After saving, the event, reminder and attendee tables are read back and
 * the week view must show the title; a second editor, cancelled, must leave the event count at
 * one.
 */
package com.selrevel.weekcalfree.activities;

import static com.selrevel.weekcalfree.activities.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.preferences.InputAlertPreference;
import com.selrevel.weekcalfree.activities.preferences.InputRecurrenceFinishPreference;
import com.selrevel.weekcalfree.activities.preferences.InputRecurrencePreferences;
import com.selrevel.weekcalfree.activities.preferences.InputRecurrenceWeekPreference;
import com.selrevel.weekcalfree.dialogs.EmojiPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class EventEditorJobsTest {

	/**
	 * A new event from the header "+" with every field set lands in the calendar provider and
	 * shows in the week view; Cancel drops the next one.
	 */
	@Test
	public void aNewEventWithEveryFieldIsSavedAndShownAndCancelDropsOne() throws Exception {
		WeekCalActivity main = launch("Home", "LOCAL", 0xff2e7d32, "Work", "com.google", 0xff3366cc);
		ActivityController<InputActivity> editor = newEvent(main);
		InputActivity input = editor.get();
		assertEquals("Home", row(input, R.id.eventInput_agenda));
		// The first calendar starts selected, and on it the guest row is hidden; the test reaches
		// that row only after switching to the second calendar below.
		assertEquals(View.GONE, input.findViewById(R.id.eventInput_invitees).getVisibility());

		field(input, R.id.eventTitle).setText("Dentist");
		input.findViewById(R.id.eventInput_emojiIcon).performClick();
		Device.run(100);
		EmojiPickerDialog emojis = (EmojiPickerDialog) input.getSupportFragmentManager().findFragmentByTag("emojiPicker");
		tap(emojis.getDialog().findViewById(R.id.emojipicker_tab3));
		// Child 1 of the third tab's grid is the emoji used; its tag is the text that prefixes the
		// saved title.
		View emoji = ((GridView) emojis.getDialog().findViewById(R.id.emojipicker_gridView)).getChildAt(1);
		tap(emoji);
		field(input, R.id.eventLocation).setText("Main street 1");
		field(input, R.id.eventNotes).setText("bring the card");

		// today, 09:00 to 10:30
		Calendar today = Calendar.getInstance();
		field(input, R.id.eventDateFrom).performClick();
		Device.run(100);
		DatePickerDialog date = dialog();
		// Today's date is set explicitly so that the expected start below can be built from the
		// same calendar.
		date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
		time(input, R.id.eventTimeFrom, 9, 0);
		time(input, R.id.eventTimeTo, 10, 30);
		input.findViewById(R.id.eventAvailabilityFree).performClick();

		tap(input.findViewById(R.id.eventInput_agenda));
		choose(1);
		assertEquals("Work", row(input, R.id.eventInput_agenda));

		tap(input.findViewById(R.id.eventInput_pickColor));
		ActivityController<CustomColorActivity> colors = follow(editor, CustomColorActivity.class);
		GridView grid = (GridView) colors.get().findViewById(R.id.gridColors);
		// Picking grid item 2 sets the event colour; the saved description carries the same six
		// hex digits as a bracketed prefix before the notes.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		close(colors, R.id.btnCloseCustomColors, editor);

		tap(input.findViewById(R.id.eventInput_reminder));
		ActivityController<InputAlertPreference> reminder = follow(editor, InputAlertPreference.class);
		click(reminder.get(), "reminder5");
		close(reminder, R.id.btnCloseRecurrence, editor);
		tap(input.findViewById(R.id.eventInput_reminder2));
		reminder = follow(editor, InputAlertPreference.class);
		click(reminder.get(), "reminder6");
		close(reminder, R.id.btnCloseRecurrence, editor);
		// The first reminder row names its own choice, 30 minutes; the provider later holds both
		// reminders, 30 and 60.
		assertEquals("30 minutes before", row(input, R.id.eventInput_reminder));

		tap(input.findViewById(R.id.eventInput_recurrence));
		ActivityController<InputRecurrencePreferences> repeat = follow(editor, InputRecurrencePreferences.class);
		click(repeat.get(), "recurrenceWeekly");
		ActivityController<InputRecurrenceWeekPreference> week = follow(repeat, InputRecurrenceWeekPreference.class);
		click(week.get(), "reccurenceWeeklyMonday");
		click(week.get(), "reccurenceWeeklyThursday");
		// Week days are chosen on a screen nested in the repeat screen, so it is closed back to
		// that screen first and then to the editor.
		close(week, R.id.btnCloseRecurrence, repeat);
		close(repeat, R.id.btnCloseRecurrence, editor);
		tap(input.findViewById(R.id.eventInput_endrecurrence));
		ActivityController<InputRecurrenceFinishPreference> end = follow(editor, InputRecurrenceFinishPreference.class);
		// Finishing after 4 occurrences becomes COUNT=4 in the saved rule.
		click(end.get(), "recurrenceFinishAfter");
		((EditText) UserSteps.<Dialog>dialog().findViewById(R.id.dialogInput)).setText("4");
		choose(-1);
		close(end, R.id.btnCloseRecurrence, editor);

		tap(input.findViewById(R.id.eventInput_invitees));
		ActivityController<EventAttendeesActivity> attendees = follow(editor, EventAttendeesActivity.class);
		// The address is typed but never added with its button; closing the guest screen still
		// takes it, as the count of 1 shows.
		field(attendees.get(), R.id.attendeesInput).setText("jane@mail.example");
		close(attendees, R.id.btnCloseCustomColors, editor);
		assertEquals("1", row(input, R.id.eventInput_invitees));

		input.findViewById(R.id.inputView_done).performClick();
		Device.run(500);
		assertTrue(input.isFinishing());
		List<ContentValues> events = rows(CalendarContract.Events.CONTENT_URI);
		assertEquals(1, events.size());
		ContentValues event = events.get(0);
		String title = emoji.getTag() + " Dentist";
		Calendar begin = (Calendar) today.clone();
		// The expected start is today at 09:00:00 with milliseconds cleared, since the assertion
		// compares exact milliseconds.
		begin.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 9, 0, 0);
		begin.set(Calendar.MILLISECOND, 0);
		// The duration is 09:00 to 10:30, 90 minutes or 5400 seconds; calendar_id 2 is the second
		// calendar chosen above, and availability 1 is the provider's value for free.
		assertEquals(Arrays.asList(title, "Main street 1", "[!649900!]bring the card", 2L, begin.getTimeInMillis(), "P5400S", "FREQ=WEEKLY;BYDAY=MO,TH;COUNT=4", 1L, (long) 0xff649900),
				Arrays.asList(event.get("title"), event.get("eventLocation"), event.get("description"), event.getAsLong("calendar_id"), event.getAsLong("dtstart"),
						event.get("duration"), event.get("rrule"), event.getAsLong("availability"), event.getAsLong("eventColor")));
		assertEquals("[30, 60]", column(rows(CalendarContract.Reminders.CONTENT_URI), "minutes"));
		assertEquals("[jane@mail.example]", column(rows(CalendarContract.Attendees.CONTENT_URI), "attendeeEmail"));
		assertTrue(shownTitles(main).contains(title));

		input = newEvent(main).get();
		field(input, R.id.eventTitle).setText("Nope");
		input.findViewById(R.id.inputView_cancel).performClick();
		assertTrue(input.isFinishing());
		// Cancel finishes the editor without writing, so the table still holds only the first
		// event.
		assertEquals(1, rows(CalendarContract.Events.CONTENT_URI).size());
	}
}
