/*
 * Drives the bottom action bar on a tapped event. In the free build, Options and Delete each show
 * an overlay instead of acting, and the overlay's button opens the store page. With Freemium off,
 * each Options item changes the tapped event. _option taps an event, opens Options and touches a
 * button found by its text through _button. _lunches and _lunch read the results back. The steps
 * of the second test build on each other's results, so one failure breaks every later check.
 */
package com.selrevel.weekcalfree.layouts;

import static com.selrevel.weekcalfree.WeekScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.events.EventAction;
import com.selrevel.weekcalfree.widgets.weekview.EventView;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.Device;

/**
 * The bottom bar's Delete and Options menu on a tapped event, behind the Freemium gate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActionBarJobsTest {

	/**
	 * Set at the start of each test; _option taps and reads strings through it.
	 */
	private WeekCalActivity _main;

	@Test
	public void optionsAndDeleteShowTheDownloadOverlayInTheFreeBuild() throws Exception {
		_main = start();
		// Kept so the end of the test can show that no later dialog, such as a delete
		// confirmation, appeared.
		Dialog atStart = ShadowAlertDialog.getLatestDialog(); // the update notice
		addEvent(_main, defaultCalendar(), "Lunch", day(Calendar.WEDNESDAY, 2), null);
		tap(_main, "Lunch", 0);

		// Bar child 0 opens Options and child 2 deletes; the gate blocks both.
		for (int button : new int[] { 0, 2 }) {
			Globals.actionBar.getChildAt(button).performClick();
			Device.settle();
			PopupWindow overlay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(overlay.isShowing());
			// The gate shows the overlay instead of the options menu.
			assertFalse(Globals.actionBar.getOptionsView().isShowing());
			overlay.getContentView().findViewById(R.id.freemium_denied_overlay_button).performClick();
			// The overlay's download button starts a VIEW of the paid app's store page.
			assertTrue(_next().getDataString().startsWith("https://play.google.com/store/apps/details?id=com.selrevel.weekcal&"));
			overlay.getContentView().findViewById(R.id.freemium_social_media_share_close_button).performClick();
			assertFalse(overlay.isShowing());
		}
		// Still the same dialog, so Delete never asked for confirmation, and the event below is
		// still there.
		assertSame(atStart, ShadowAlertDialog.getLatestDialog());
		assertEquals(1, _lunches().size());
	}

	@Test
	public void behindTheGateEachOptionActsOnTheTappedEvent() throws Exception {
		_main = start("duplicate_edit", "duplicate_move", "change_calendar", "change_start_to_now", "change_end_to_now", "message", "uploadevent");
		// With Freemium off, the options act on the event instead of showing the overlay.
		Globals.Freemium = false;
		ESCalendar work = new ESCalendar(_main);
		work.name = "Work";
		work.account = work.ownerAccount = "Week Calendar";
		work.color = Color.parseColor("#649900");
		Cache.calendars.createCalendar(work, 700, true);
		// The cache is cleared so that later calendar lists include the new calendar.
		Cache.clearCalendarsCache();
		addEvent(_main, defaultCalendar(), "Lunch", day(Calendar.WEDNESDAY, 2), null);

		// move: one hour later
		_option(0, R.string.settings_action_move);
		// Item 1 of the move list moves the event one hour, from hour 2 to hour 3.
		shadowOf(_dialog()).clickOnItem(1);
		Device.settle();
		assertEquals(3, _lunch().getBeginDateCalendar().get(Calendar.HOUR_OF_DAY));

		// icon: the first emoji of the picker's second tab leads the title
		_option(0, R.string.settings_action_change_icon);
		DialogFragment picker = (DialogFragment) _main.getSupportFragmentManager().findFragmentByTag("emojiPicker");
		touch(picker.getDialog().findViewById(R.id.emojipicker_tab2));
		GridView grid = (GridView) picker.getDialog().findViewById(R.id.emojipicker_gridView);
		View emoji = grid.getAdapter().getView(0, null, grid);
		long now = SystemClock.uptimeMillis();
		// The picker takes a touch-up on the emoji view as the choice, so that event is dispatched
		// to the view directly.
		emoji.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		Device.settle();
		// The emoji view's tag holds its emoji, and the new title is that emoji, a space and the
		// old title, the form Emojis reads back.
		String title = emoji.getTag() + " Lunch";
		assertEquals(title, _lunch().title);

		// calendar: the second one
		_option(0, R.string.settings_action_change_calendar);
		ListView calendars = _dialog().getListView();
		// Selects the second calendar in the list, which the positive button then confirms.
		calendars.performItemClick(calendars.getAdapter().getView(1, null, calendars), 1, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(work.id, _lunch().calendar.id);

		// colour: red (not the calendar's), under the custom and calendar colours; its marker leads the notes
		_option(0, R.string.settings_action_change_color);
		shadowOf(_dialog()).clickOnItem(7);
		Device.settle();
		assertEquals(Color.parseColor("#FF2715"), _lunch().getColor());
		// The notes were empty, so the marker alone becomes the description.
		assertEquals("[!FF2715!]", _lunch().description);

		// copy, then paste by a long press an hour below it
		EventView copied = _option(0, R.string.settings_action_copy);
		long down = SystemClock.uptimeMillis();
		View eventFrame = (View) copied.getParent();
		// Presses one view-height below the copied view's bottom and holds longer than
		// LONG_HOLD_TIMEOUT, so the press counts as a long press on an empty spot.
		eventFrame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, copied.getLeft() + 5, copied.getBottom() + copied.getHeight(), 0));
		Device.run(Globals.LONG_HOLD_TIMEOUT + 100);
		eventFrame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, copied.getLeft() + 5, copied.getBottom() + copied.getHeight(), 0));
		Device.settle();
		_button(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), _main.getString(R.string.paste)).performClick();
		Device.settle();
		List<ESCalendarEvent> lunches = _lunches();
		assertEquals(2, lunches.size());
		// The pasted copy keeps the Work calendar, the emoji title and its one-hour length, and it
		// starts no earlier than the original ends.
		assertEquals(work.id, lunches.get(1).calendar.id);
		assertEquals(title, lunches.get(1).title);
		assertEquals(3600000, lunches.get(1).endTime.getTime() - lunches.get(1).startTime.getTime());
		assertTrue(lunches.get(1).startTime.getTime() >= lunches.get(0).endTime.getTime());

		// cut the pasted one: gone, and ready to paste
		_option(1, R.string.settings_action_cut);
		assertEquals(1, _lunches().size());
		assertEquals(title, EventAction.copiedEvent.title);

		// duplicate; duplicate and move a day on; duplicate and edit
		_option(0, R.string.settings_action_duplicate);
		_option(0, R.string.settings_action_duplicate_move);
		// Item 2 moves the duplicate one day on, which is the +86400000 checked below.
		shadowOf(_dialog()).clickOnItem(2);
		Device.settle();
		_option(0, R.string.settings_action_duplicate_edit);
		// Duplicate and edit opens InputActivity with the new event placed in
		// Globals.intentCalendarEvent.
		Intent editor = _next();
		assertEquals(InputActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(work.id, Globals.intentCalendarEvent.calendar.id);
		lunches = _lunches();
		// Four Lunches exist in events() order: index 2 shares the original's start, and index 3
		// starts a day later.
		assertEquals(4, lunches.size());
		assertEquals(lunches.get(0).startTime, lunches.get(2).startTime);
		assertEquals(lunches.get(0).startTime.getTime() + 86400000, lunches.get(3).startTime.getTime());

		// delete three from the bar
		for (int i = 0; i < 3; i++) {
			// Each round deletes the second Lunch and confirms, so after three rounds only the
			// first remains.
			tap(_main, "Lunch", 1);
			Globals.actionBar.getChildAt(2).performClick();
			answer(AlertDialog.BUTTON_POSITIVE);
		}
		assertEquals(1, _lunches().size());

		// start now, end now: the event keeps its length
		_option(0, R.string.settings_action_set_start_time_to_now);
		// Compared in whole minutes with a tolerance of 1, because the clock moves between the
		// action and the check.
		assertEquals(System.currentTimeMillis() / 60000, _lunch().startTime.getTime() / 60000, 1);
		_option(0, R.string.settings_action_set_end_time_to_now);
		assertEquals(System.currentTimeMillis() / 60000, _lunch().endTime.getTime() / 60000, 1);
		// Both actions keep the one-hour length, so setting the end to now moves the start an hour
		// earlier.
		assertEquals(3600000, _lunch().endTime.getTime() - _lunch().startTime.getTime());

		// share: event.ics on the SD card, offered as text/calendar
		_option(0, R.string.settings_action_share);
		// Share starts a chooser, and the real intent is nested under EXTRA_INTENT.
		Intent share = _next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/calendar", share.getType());
		File ics = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("event.ics", ics.getName());
		// The file's UTF-8 content must equal getICS(true) for the event.
		assertEquals(_lunch().getICS(true), new String(Files.readAllBytes(ics.toPath()), StandardCharsets.UTF_8));

		// send as message: the link of the uploaded event in an SMS
		_option(0, R.string.settings_action_message);
		String body = _next().getStringExtra("sms_body");
		// \Q and \E quote the title so its emoji is matched literally. The body is the title, a
		// comma, a date range with a dash, then the link with a numeric id.
		assertTrue(body, body.matches("\\Q" + title + "\\E, .* - .*: https://share\\.example/e/\\d+"));

		// upload: the event's page opens; the server holds the event without its emoji
		_option(0, R.string.settings_action_upload);
		String page = _next().getDataString();
		assertTrue(page, page.startsWith("https://share.example/e/"));
		try (InputStream in = new URL(page).openStream()) {
			String uploaded = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The uploaded copy has the plain title: the emoji and its space are gone.
			assertEquals(_lunch().getICS(true).replace(title, "Lunch"), uploaded);
		}
	}

	/**
	 * Taps the nth Lunch, opens the Options menu and taps the item with this title.
	 */
	private EventView _option(int nth, int title) throws Exception {
		EventView view = tap(_main, "Lunch", nth);
		Globals.actionBar.getChildAt(0).performClick();
		Device.settle();
		touch(_button(Globals.actionBar.getOptionsView().getContentView(), _main.getString(title)));
		return view;
	}

	/**
	 * Depth-first search for the first Button whose trimmed text equals the given text; returns
	 * null if there is none.
	 */
	private static Button _button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().trim().equals(text))
			return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button button = _button(((ViewGroup) view).getChildAt(i), text);
			if (button != null)
				return button;
		}
		return null;
	}

	private static AlertDialog _dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Takes the next started activity's intent off the queue, so each call returns a different
	 * intent.
	 */
	private static Intent _next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Uses contains rather than equals, so titles with an emoji prefix still count.
	 */
	private static List<ESCalendarEvent> _lunches() {
		List<ESCalendarEvent> lunches = new ArrayList<ESCalendarEvent>();
		for (ESCalendarEvent event : events())
			if (event.title.contains("Lunch"))
				lunches.add(event);
		return lunches;
	}

	private static ESCalendarEvent _lunch() {
		List<ESCalendarEvent> lunches = _lunches();
		// Fails unless exactly one Lunch exists.
		assertEquals(1, lunches.size());
		return lunches.get(0);
	}
}
