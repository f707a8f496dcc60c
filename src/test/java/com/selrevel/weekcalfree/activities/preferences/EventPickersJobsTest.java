/*
 * Tests that drive the event editor's picker screens (repeat, repeat end, reminder, colour, emoji)
 * through the UserSteps helpers, then read the calendar provider to check what was saved.
 * `_editor` holds the editor controller that `_newEvent` or `newEvent` sets, so `_openRepeat`,
 * `_endOn`, `_openColors` and `_save` must run after it. `follow` and `close` drive each
 * sub-screen's lifecycle over the editor, the way the system would. Two tests move the default
 * time zone west of UTC to check day boundaries, and `restoreZone` puts the zone back after every
 * test.
 */
package com.selrevel.weekcalfree.activities.preferences;

import static com.selrevel.weekcalfree.activities.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.CustomColorActivity;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.dialogs.EmojiPickerDialog;
import com.selrevel.weekcalfree.factories.TemplateFactory;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.models.TemplateModel;
import com.selrevel.weekcalfree.widgets.EventColorView;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class EventPickersJobsTest {
	/**
	 * Captured when JUnit builds the test instance, which happens once per test method, so this is
	 * the zone in force before that test changed it.
	 */
	private final TimeZone _zone = TimeZone.getDefault();
	private ActivityController<InputActivity> _editor;

	@After
	public void restoreZone() {
		TimeZone.setDefault(_zone);
	}

	private InputActivity _newEvent(String title) throws Exception {
		// Starts the app with one local calendar, opens the "+" editor and keeps its controller
		// for the helpers below.
		_editor = newEvent(launch("Home", "LOCAL", 0xff2e7d32));
		field(_editor.get(), R.id.eventTitle).setText(title);
		return _editor.get();
	}

	private ActivityController<InputRecurrencePreferences> _openRepeat() {
		tap(_editor.get().findViewById(R.id.eventInput_recurrence));
		return follow(_editor, InputRecurrencePreferences.class);
	}

	/** Picks a date, then (when hour >= 0) a time, in the pickers the screen opened. */
	private static void _pick(Calendar day, int hour, int minute) {
		DatePickerDialog date = dialog();
		// `Calendar.MONTH` is zero-based, as `updateDate` expects, so the fields pass through
		// unchanged.
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
		if (hour >= 0) {
			TimePickerDialog time = dialog();
			time.updateTime(hour, minute);
			time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Device.run(100);
		}
	}

	private void _endOn(Calendar day) {
		tap(_editor.get().findViewById(R.id.eventInput_endrecurrence));
		ActivityController<InputRecurrenceFinishPreference> end = follow(_editor, InputRecurrenceFinishPreference.class);
		// Chooses "finish on", which opens the date picker that `_pick` answers.
		click(end.get(), "recurrenceFinishOn");
		_pick(day, -1, 0);
		close(end, R.id.btnCloseRecurrence, _editor);
	}

	private Calendar _save() {
		_editor.get().findViewById(R.id.inputView_done).performClick();
		Device.run(500);
		// `instances()` queries a window from 30 days before now to 400 days after; the last row
		// returned is taken as the series end, and an empty result throws here.
		List<Long> begins = instances();
		Calendar last = Calendar.getInstance();
		last.setTimeInMillis(begins.get(begins.size() - 1));
		return last;
	}

	/**
	 * A monthly repeat on the second Wednesday, ending on a chosen date, built in the repeat
	 * pickers, ends on that date in the provider, also west of UTC.
	 */
	@Test
	public void aMonthlyRepeatOnTheSecondWednesdayEndsOnTheChosenDay() throws Exception {
		// At 20:00 in New York it is already the next day in UTC, for example 20:00 EDT is 00:00
		// UTC, so the series end has to be counted in local days.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		InputActivity input = _newEvent("Club");
		time(input, R.id.eventTimeFrom, 20, 0);

		ActivityController<InputRecurrencePreferences> repeat = _openRepeat();
		click(repeat.get(), "recurrenceMonthly");
		ActivityController<InputRecurrenceMonthPreference> month = follow(repeat, InputRecurrenceMonthPreference.class);
		// Per the rule asserted below, interval index 1 means "second" and weekday index 2 means
		// Wednesday, giving BYDAY=2WE.
		click(month.get(), "reccurenceMonthlyOnThe");
		((Spinner) month.get().findViewById(R.id.recurrenceMonthInterval)).setSelection(1);
		((Spinner) month.get().findViewById(R.id.recurrenceMonthOnDay)).setSelection(2);
		Device.run(100);
		close(month, R.id.btnCloseRecurrence, repeat);
		close(repeat, R.id.btnCloseRecurrence, _editor);
		assertEquals("Monthly", row(input, R.id.eventInput_recurrence));

		// the second Wednesday two months on
		Calendar last = Calendar.getInstance();
		// The second Wednesday of a month always falls between the 8th and the 14th. For example,
		// if the 8th is a Friday, five steps reach the 13th.
		last.add(Calendar.MONTH, 2);
		last.set(Calendar.DATE, 8);
		while (last.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY)
			last.add(Calendar.DATE, 1);
		_endOn(last);

		Calendar saved = _save();
		assertEquals(last.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
		assertEquals(20, saved.get(Calendar.HOUR_OF_DAY));
		// The regex strips the UTC timestamp in UNTIL, shaped yyyyMMddTHHmmssZ, so only the shape
		// of the rule is compared.
		assertEquals("FREQ=MONTHLY;BYDAY=2WE;UNTIL=", rows(CalendarContract.Events.CONTENT_URI).get(0).getAsString("rrule").replaceAll("\\d{8}T\\d{6}Z", ""));
	}

	/** Each repeat picker builds its rule; Back leaves the rule as it was. */
	@Test
	public void eachRepeatPickerBuildsItsRule() throws Exception {
		_newEvent("Swim");
		ActivityController<InputRecurrencePreferences> repeat = _openRepeat();
		click(repeat.get(), "recurrenceWeekly");
		ActivityController<InputRecurrenceWeekPreference> week = follow(repeat, InputRecurrenceWeekPreference.class);
		// Done stays disabled until at least one weekday is checked.
		assertFalse(week.get().findViewById(R.id.btnCloseRecurrence).isEnabled());
		click(week.get(), "reccurenceWeeklyTuesday");
		click(week.get(), "inputviewPreferenceRecurringWeeklyFrequency");
		// In the frequency dialog, row index n gives INTERVAL=n+1, so row 1 means every second
		// week.
		choose(1);
		close(week, R.id.btnCloseRecurrence, repeat);
		// The sub-screens write into this static rule on `InputRecurrencePreferences`, which the
		// repeat screen and the test both read.
		assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=TU", InputRecurrencePreferences.edittedRecurrenceRule.toString());
		click(repeat.get(), "recurrenceWeekly");
		week = follow(repeat, InputRecurrenceWeekPreference.class);
		click(week.get(), "reccurenceWeeklySaturday");
		// Saturday was checked, but Back closes without writing it, so the rule keeps Tuesday
		// only.
		close(week, R.id.btnBackRecurrence, repeat);
		assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=TU", InputRecurrencePreferences.edittedRecurrenceRule.toString());

		click(repeat.get(), "recurrenceMonthly");
		ActivityController<InputRecurrenceMonthPreference> month = follow(repeat, InputRecurrenceMonthPreference.class);
		GridView days = (GridView) month.get().findViewById(R.id.recurrenceMonthEachGridView);
		List<String> chosen = ((InputRecurrenceMonthPreference._EachDayAdapter) days.getAdapter()).getSelectedItems();
		// Clicks only the days whose checked state differs from the target set {5, 20}, so
		// whatever the screen preselected ends up unchecked. For example, a preselected 12 gets
		// clicked off, while 5 and 20 get clicked on; child index day-1 is that day's cell.
		for (int day = 1; day <= 31; day++)
			if (chosen.contains("" + day) != (day == 5 || day == 20))
				days.getChildAt(day - 1).performClick();
		close(month, R.id.btnCloseRecurrence, repeat);
		assertEquals("FREQ=MONTHLY;BYMONTHDAY=5,20", InputRecurrencePreferences.edittedRecurrenceRule.toString());
		// the last Friday, opened again and closed with Done, stays the last Friday
		click(repeat.get(), "recurrenceMonthly");
		month = follow(repeat, InputRecurrenceMonthPreference.class);
		click(month.get(), "reccurenceMonthlyOnThe");
		((Spinner) month.get().findViewById(R.id.recurrenceMonthInterval)).setSelection(4);
		((Spinner) month.get().findViewById(R.id.recurrenceMonthOnDay)).setSelection(4);
		Device.run(100);
		close(month, R.id.btnCloseRecurrence, repeat);
		click(repeat.get(), "recurrenceMonthly");
		// Reopening and pressing Done without touching anything must not rewrite the rule.
		close(follow(repeat, InputRecurrenceMonthPreference.class), R.id.btnCloseRecurrence, repeat);
		assertEquals("FREQ=MONTHLY;BYDAY=-1FR", InputRecurrencePreferences.edittedRecurrenceRule.toString());

		click(repeat.get(), "recurrenceYearly");
		// Yearly row 2 gives INTERVAL=3, by the same n+1 mapping as the other frequency dialogs.
		choose(2);
		assertEquals("FREQ=YEARLY;INTERVAL=3", InputRecurrencePreferences.edittedRecurrenceRule.toString());
		click(repeat.get(), "recurrenceDaily");
		choose(1);
		assertEquals("FREQ=DAILY;INTERVAL=2", InputRecurrencePreferences.edittedRecurrenceRule.toString());
		click(repeat.get(), "recurrenceNoRecurrence");
		// With no repeat, the rule renders as null instead of an empty string.
		assertNull(InputRecurrencePreferences.edittedRecurrenceRule.toString());
		click(repeat.get(), "recurrenceDaily");
		// Index -1 presses OK without picking a row, which leaves plain FREQ=DAILY with no
		// INTERVAL.
		choose(-1);
		// turned, the screen is built again and keeps the rule
		repeat.recreate();
		close(repeat, R.id.btnCloseRecurrence, _editor);
		assertEquals("Daily", row(_editor.get(), R.id.eventInput_recurrence));
		assertEquals("FREQ=DAILY", _editor.get().getEditRecurrence().toString());
	}

	/** An all-day series ends on the chosen day, west of UTC too, where that day ends on the next one in UTC. */
	@Test
	public void aDailyAllDayRepeatEndsOnTheChosenDay() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		InputActivity input = _newEvent("Camp");
		// All-day instances begin at UTC midnight, so their dates are read in UTC below, while the
		// chosen day is local New York time.
		input.findViewById(R.id.eventAllday).performClick();
		ActivityController<InputRecurrencePreferences> repeat = _openRepeat();
		click(repeat.get(), "recurrenceDaily");
		choose(-1);
		close(repeat, R.id.btnCloseRecurrence, _editor);
		Calendar last = Calendar.getInstance();
		last.add(Calendar.DATE, 3);
		_endOn(last);
		Calendar saved = _save();
		saved.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(last.get(Calendar.DATE), saved.get(Calendar.DATE));
		// read back, the series ends on that day here
		last.setTime(Cache.getCalendars().get(0).getEvent(1).getRecurrenceRule().untilDate);
		assertEquals(saved.get(Calendar.DATE), last.get(Calendar.DATE));
	}

	/**
	 * Reminders count minutes before the start: a timed event's second reminder at an exact time
	 * from its start, an all-day event's from the day's midnight, as its presets do.
	 */
	@Test
	public void reminderMinutesCountFromTheStart() throws Exception {
		InputActivity input = _newEvent("Exam");
		Calendar day = Calendar.getInstance();
		day.setTime(input.getBeginDate().getTime());
		tap(input.findViewById(R.id.eventInput_reminder2));
		ActivityController<InputAlertPreference> reminder = follow(_editor, InputAlertPreference.class);
		click(reminder.get(), "reminderCustomDate");
		Calendar at = (Calendar) day.clone();
		// A custom reminder set to exactly 60 minutes before the start must show as the preset
		// wording "1 hour before".
		at.add(Calendar.MINUTE, -60);
		_pick(at, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		close(reminder, R.id.btnCloseRecurrence, _editor);
		assertEquals("1 hour before", row(input, R.id.eventInput_reminder2));

		input.findViewById(R.id.eventAllday).performClick();
		// Switching to all-day replaces the first reminder with the all-day preset.
		assertEquals("08:00 on the day", row(input, R.id.eventInput_reminder));
		tap(input.findViewById(R.id.eventInput_reminder));
		reminder = follow(_editor, InputAlertPreference.class);
		click(reminder.get(), "reminderCustomDate");
		_pick(day, 7, 30);
		close(reminder, R.id.btnCloseRecurrence, _editor);
		assertTrue(row(input, R.id.eventInput_reminder).contains(" 7:30"));
		tap(input.findViewById(R.id.eventInput_reminder2));
		reminder = follow(_editor, InputAlertPreference.class);
		click(reminder.get(), "reminder4");
		close(reminder, R.id.btnCloseRecurrence, _editor);
		assertEquals("08:00 the day before", row(input, R.id.eventInput_reminder2));
		_save();
		List<ContentValues> reminders = rows(CalendarContract.Reminders.CONTENT_URI);
		// For an all-day event, minutes count back from the day's midnight. 7:30 on the day is 450
		// minutes after it, so it is stored as -450; 08:00 the day before is 24*60 - 8*60 = 960.
		// The two rows are read in provider order.
		assertEquals(-450L + " " + 960L, reminders.get(0).getAsLong("minutes") + " " + reminders.get(1).getAsLong("minutes"));
	}

	private ActivityController<CustomColorActivity> _openColors() {
		tap(_editor.get().findViewById(R.id.eventInput_pickColor));
		return follow(_editor, CustomColorActivity.class);
	}

	/** Opens the emoji picker from the editor and taps one of its buttons; returns its grid. */
	private static GridView _emojiPicker(InputActivity input, int button) {
		input.findViewById(R.id.eventInput_emojiIcon).performClick();
		Device.run(100);
		// The picker is a DialogFragment tagged "emojiPicker"; its views live in the dialog the
		// fragment owns.
		Dialog picker = ((EmojiPickerDialog) input.getSupportFragmentManager().findFragmentByTag("emojiPicker")).getDialog();
		tap(picker.findViewById(button));
		return (GridView) picker.findViewById(R.id.emojipicker_gridView);
	}

	/**
	 * The colour screen hands back a colour from its picker (shown for a colour outside the grid,
	 * here one a template brings) or its grid, keeps it when closed without a new choice, and
	 * "standard" returns to the calendar's colour; the emoji picker's backspace takes the emoji
	 * off the title.
	 */
	@Test
	public void theColourAndEmojiPickersHandBackTheChoice() throws Exception {
		WeekCalActivity main = launch("Home", "LOCAL", 0xff2e7d32);
		TemplateModel template = new TemplateModel();
		template.title = template.eventTitle = "Lunch";
		// This colour comes from a template and matches no grid swatch, so the colour screen
		// offers its picker for it.
		template.color = 0xff123456;
		template.duration = 60;
		new TemplateFactory(main).add(template);
		_editor = newEvent(main);
		InputActivity input = _editor.get();
		tap(input.findViewById(R.id.eventinput_template));
		choose(0);
		ActivityController<CustomColorActivity> colors = _openColors();
		click(colors.get(), "settings:newevents:newevent:customcolorpicker");
		ColorPickerDialog picker = dialog();
		// The last three children of the picker's slider panel are SeekBars. Setting them to 0x11,
		// 0x22 and 0x33 yields 0xff112233, as asserted below.
		ViewGroup sliders = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
		for (int i = 0; i < 3; i++)
			((SeekBar) sliders.getChildAt(sliders.getChildCount() - 3 + i)).setProgress(0x11 * (i + 1));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
		close(colors, R.id.btnCloseCustomColors, _editor);
		assertEquals(0xff112233, ((EventColorView) input.findViewById(R.id.eventInput_customColor)).getColor());

		colors = _openColors();
		GridView grid = (GridView) colors.get().findViewById(R.id.gridColors);
		// The grid item at position 2 is the swatch the editor then names "Dark green".
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		close(colors, R.id.btnCloseCustomColors, _editor);
		// Opening and closing again without a choice must keep the swatch.
		close(_openColors(), R.id.btnCloseCustomColors, _editor);
		assertEquals("Dark green", row(input, R.id.eventInput_pickColor));
		colors = _openColors();
		// "standard" drops the event's own colour, so the row reads "Calendar color" and no
		// eventColor is stored.
		click(colors.get(), "settings:newevents:newevent:defaultcolorstandard");
		close(colors, R.id.btnCloseCustomColors, _editor);
		assertEquals("Calendar color", row(input, R.id.eventInput_pickColor));

		ImageButton emojiButton = (ImageButton) input.findViewById(R.id.eventInput_emojiIcon);
		// The first emoji on the second tab sets a bitmap on the editor's emoji button; backspace
		// then clears it.
		tap(_emojiPicker(input, R.id.emojipicker_tab2).getChildAt(0));
		assertTrue(emojiButton.getDrawable() instanceof BitmapDrawable);
		_emojiPicker(input, R.id.emojipicker_backspace);
		assertNull(emojiButton.getDrawable());
		_save();
		ContentValues event = rows(CalendarContract.Events.CONTENT_URI).get(0);
		assertEquals("Lunch", event.getAsString("title"));
		// The template's colour was replaced by "standard", so the event row carries no colour of
		// its own.
		assertNull(event.get("eventColor"));
		assertEquals("", event.getAsString("description"));
	}
}
