/*
 * Drives the week view as a user would, under Robolectric, with touches on its real views. The
 * helpers store events in the first cached calendar, find EventViews by walking the view tree, and
 * send synthetic touch sequences to the activity's decor view, moving the clock on with Device.run
 * between steps. Each test starts the app with WeekScreen.start and works on the current WeekView
 * page. It then checks the popup a press shows, the intent its buttons start, the provider rows
 * and cached events saved, and the event views drawn afterwards. WeekViewRulesTest also imports
 * these static helpers.
 */
package com.selrevel.weekcalfree.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.selrevel.weekcalfree.WeekScreen.start;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.EventDetailActivity;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.activities.UserSteps;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.events.EventAction;
import com.selrevel.weekcalfree.layouts.EventPopup;
import com.selrevel.weekcalfree.widgets.weekview.CurrentHourLineView;
import com.selrevel.weekcalfree.widgets.weekview.EventView;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendarEventRecurrenceRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubs.Device;

/**
 * The week view from the start, driven with touches on its real views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeekViewJobsTest {

	// ---- the app from its start, events, gestures ----

	/** Stores an event in the first calendar as the editor does. */
	static ESCalendarEvent add(String title, Calendar begin, int minutes, boolean allDay, String rrule) {
		// Index 0 of the cached calendars receives every event these tests add, so at least one
		// calendar must be cached.
		ESCalendar calendar = Cache.getCalendars().get(0);
		ESCalendarEvent event = new ESCalendarEvent(calendar);
		event.title = title;
		event.allDay = allDay;
		Calendar from = (Calendar) begin.clone();
		// Only the clone is switched to UTC, so the caller's Calendar keeps its zone; the end is
		// cloned from this copy and so shares its zone.
		if (allDay) from.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar to = (Calendar) from.clone();
		// The length is in minutes, so 1440 gives an all-day event one day long and 90 gives an
		// hour and a half.
		to.add(Calendar.MINUTE, minutes);
		event.setDates(from, to);
		// A null rule stores a single event; otherwise the string is handed to the rule's
		// constructor as given.
		if (rrule != null) event.setRecurrenceRule(new ESCalendarEventRecurrenceRule(rrule));
		calendar.addEvent(event);
		return event;
	}

	/**
	 * Offsets count from the page's first day, so 0 is that day, and -1 or 7 reach the days just
	 * outside the page; adding to DAY_OF_MONTH rolls over into the next month or year. Seconds and
	 * milliseconds are zeroed so that getTimeInMillis can be compared exactly with intent extras
	 * and event times.
	 */
	static Calendar day(WeekView page, int day, int hour, int minute) {
		Calendar cal = (Calendar) page.getBeginCalendar().clone();
		cal.add(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/** The events the provider holds on a page's day, as the app reads them. */
	static List<ESCalendarEvent> eventsOn(WeekView page, int day, String title) {
		// Whatever the calendar cache returns for the day from 0:00 to 23:59 is kept only on an
		// exact title match, so a test can count occurrences of one event on one day.
		List<ESCalendarEvent> found = new ArrayList<ESCalendarEvent>();
		for (ESCalendarEvent event : Cache.calendars.getCalendarEventsBetween(day(page, day, 0, 0), day(page, day, 23, 59)))
			if (event.title.equals(title)) found.add(event);
		return found;
	}

	/** The view of an event drawn in a day column of a page. */
	static EventView find(View view, String title, Calendar day) {
		// A depth-first search that returns the first EventView in child order whose event has
		// this title and whose dayCalendar falls on the same day as the given day. Views with no
		// event are passed over, and the result is null when nothing matches.
		if (view instanceof EventView && ((EventView) view).getCalendarEvent() != null
				&& ((EventView) view).getCalendarEvent().title.equals(title) && DateHelper.isSameDay(((EventView) view).dayCalendar, day))
			return (EventView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EventView found = find(((ViewGroup) view).getChildAt(i), title, day);
			if (found != null) return found;
		}
		return null;
	}

	/** A point of a view in the window's coordinates. */
	static float[] at(View view, float x, float y) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return new float[] { location[0] + x, location[1] + y };
	}

	/**
	 * A down time of 0 starts a new gesture at the current uptime, and the value returned is
	 * passed back in so that every event of the gesture shares one down time. Sending to the decor
	 * view makes the touch go through the window's normal dispatch to whichever view is under the
	 * point.
	 */
	static long touch(Activity activity, long down, int action, float[] point) {
		if (down == 0) down = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point[0], point[1], 0));
		return down;
	}

	/** Press, hold for the app's long-hold time, optionally move, release. */
	static void longPress(Activity activity, float[] point, float dx, float dy) {
		// Moving the clock 50 ms past LONG_HOLD_TIMEOUT lets the long-hold timer fire before any
		// move arrives.
		long down = touch(activity, 0, MotionEvent.ACTION_DOWN, point);
		Device.run(Globals.LONG_HOLD_TIMEOUT + 50);
		// Four moves cover the offset in quarters, 20 ms apart; with dy of 5 hours each move goes
		// 1.25 hours further down. When both offsets are 0 every move stays on the point.
		for (int step = 1; step <= 4; step++) {
			touch(activity, down, MotionEvent.ACTION_MOVE, new float[] { point[0] + dx * step / 4, point[1] + dy * step / 4 });
			Device.run(20);
		}
		// The release lands at the full offset, and the 100 ms that follow let the work it posts
		// run.
		touch(activity, down, MotionEvent.ACTION_UP, new float[] { point[0] + dx, point[1] + dy });
		Device.run(100);
	}

	static void tap(Activity activity, float[] point) {
		long down = touch(activity, 0, MotionEvent.ACTION_DOWN, point);
		// The finger is held only 50 ms, so a long hold longer than that is not triggered and the
		// release counts as a tap.
		Device.run(50);
		touch(activity, down, MotionEvent.ACTION_UP, point);
		Device.run(100);
	}

	/** Long-press in the grid at a day and a fraction of an hour; the popup's button opens what it offers. */
	static PopupWindow longPressGrid(WeekCalActivity main, WeekView page, int day, double hours) {
		// The x is the centre of the day's column taken from the top frame. The y is the hours
		// times the pixel height of an hour, measured from the top of the main frame's content;
		// for example, 10.1 lands a tenth of an hour below the 10:00 line.
		Rect column = page.getTopFrame().getFrame(day);
		// The main frame's window location moves with the scroll, so the tests first scroll the
		// hour they press into view.
		longPress(main, at(page.getMainFrame(), column.centerX(), (float) (hours * page.getMainFrame().getColumnHeight())), 0, 0);
		// If the press shows no popup, the last one shown is returned instead, which is why the
		// hour-strip check looks at isShowing.
		return shadowOf(main.getApplication()).getLatestPopupWindow();
	}

	static Intent click(WeekCalActivity main, PopupWindow popup, View button) {
		button.performClick();
		Device.run(100);
		// This pops the next intent from the shadow application's queue and returns null if no
		// activity was started.
		return shadowOf(main.getApplication()).getNextStartedActivity();
	}

	static View newButton(PopupWindow popup) {
		// In the grid's popup this button reads New, while in an event's popup the same id opens
		// the details.
		return popup.getContentView().findViewById(R.id.eventPopup_button);
	}

	// ---- placing a new event ----

	/** A phone west of UTC, where an all-day day's UTC midnight is the evening before. */
	@Test
	public void longPressPlacesNewEventWhoseNewOpensTheEditorAndPastePlacesTheCopy() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// New York is west of UTC, so local midnight on Friday and UTC midnight of that date are
		// different instants; the finally block restores the zone for the other tests in the JVM.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			_longPressPlacesNewEvent();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void _longPressPlacesNewEvent() throws Exception {
		WeekCalActivity main = start();
		WeekView page = (WeekView) main.getCurrentView();
		// Scrolling to 8 keeps the 10:00 and 15:00 rows on screen for the presses below.
		page.scrollViewToHour(8);
		Device.run(100);

		// the time grid: Thursday 10:00, the default hour long
		PopupWindow popup = longPressGrid(main, page, 3, 10.1);
		assertTrue(popup.isShowing());
		assertEquals(main.getString(R.string.new_), ((TextView) newButton(popup)).getText().toString());
		Intent editor = click(main, popup, newButton(popup));
		assertEquals(InputActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(day(page, 3, 10, 0).getTimeInMillis(), editor.getLongExtra("starttime", 0));
		assertEquals(day(page, 3, 11, 0).getTimeInMillis(), editor.getLongExtra("endtime", 0));
		InputActivity input = (InputActivity) Device.start(editor).get(0);
		assertEquals(day(page, 3, 10, 0).getTime(), input.getBeginDate().getTime());
		input.finish();

		// the all-day strip: a new all-day event on Friday
		Rect friday = page.getTopFrame().getFrame(4);
		// Ten pixels above the top frame's bottom edge is inside the all-day strip of Friday's
		// column.
		longPress(main, at(page.getTopFrame(), friday.centerX(), page.getTopFrame().getHeight() - 10), 0, 0);
		popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		editor = click(main, popup, newButton(popup));
		assertTrue(editor.getBooleanExtra("allday", false));
		Calendar fridayMidnight = day(page, 4, 0, 0);
		// The editor receives Friday's local midnight, while the saved row below holds UTC
		// midnight of the same date.
		assertEquals(fridayMidnight.getTimeInMillis(), editor.getLongExtra("starttime", 0));
		input = (InputActivity) Device.start(editor).get(0);
		assertTrue(input.isAllDay());
		assertTrue(DateHelper.isSameDay(fridayMidnight, input.getBeginDate()) && DateHelper.isSameDay(fridayMidnight, input.getEndDate()));
		((TextView) input.findViewById(R.id.eventTitle)).setText("Team day");
		input.findViewById(R.id.inputView_done).performClick();
		Device.settle();
		Calendar fridayUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear zeros every field, so setting only the year, month and date builds UTC midnight of
		// Friday's local calendar date.
		fridayUtc.clear();
		fridayUtc.set(fridayMidnight.get(Calendar.YEAR), fridayMidnight.get(Calendar.MONTH), fridayMidnight.get(Calendar.DATE));
		// Row 0 is taken because Team day is the only event saved so far in this test.
		ContentValues saved = UserSteps.rows(CalendarContract.Events.CONTENT_URI, "title", "allDay", "dtstart", "dtend").get(0);
		// The saved all-day row runs from that UTC midnight to exactly 86400000 ms later, the next
		// UTC midnight.
		assertEquals(Arrays.asList("Team day", 1, fridayUtc.getTimeInMillis(), fridayUtc.getTimeInMillis() + 86400000L),
				Arrays.asList(saved.get("title"), saved.getAsInteger("allDay"), saved.getAsLong("dtstart"), saved.getAsLong("dtend")));
		assertNotNull(find(page.getTopFrame(), "Team day", fridayMidnight));

		// Paste: a copied 90-minute event lands on Tuesday 15:00 with its length
		EventAction.copyEvent(add("Dentist", day(page, 0, 9, 0), 90, false, null));
		popup = longPressGrid(main, page, 1, 15.2);
		// Paste is the third child of the row that holds the New button.
		View paste = ((ViewGroup) newButton(popup).getParent()).getChildAt(2);
		assertEquals(main.getString(R.string.paste), ((TextView) paste).getText().toString());
		paste.performClick();
		Device.settle();
		List<ESCalendarEvent> pasted = eventsOn(page, 1, "Dentist");
		assertEquals(1, pasted.size());
		// A press at 15.2 rounds down to 15:00, and 15:00 plus 90 minutes gives 16:30.
		assertEquals(day(page, 1, 15, 0).getTime(), pasted.get(0).startTime);
		assertEquals(day(page, 1, 16, 30).getTime(), pasted.get(0).endTime);
		assertNotNull(find(page.getView(), "Dentist", day(page, 1, 0, 0)));
	}

	// ---- moving an event ----

	@Test
	public void dragMovesAnEventToAnotherDayAndTime() throws Exception {
		WeekCalActivity main = start();
		WeekView page = (WeekView) main.getCurrentView();
		add("Meeting", day(page, 2, 10, 0), 90, false, null);
		main.reloadView();
		Device.settle();
		page.scrollViewToHour(8);
		Device.run(100);

		EventView meeting = find(page.getView(), "Meeting", day(page, 2, 0, 0));
		int hour = page.getMainFrame().getColumnHeight();
		// The x offset is the gap between the left edges of columns 4 and 2, two days to the
		// right; the y offset is five hour heights. So a meeting from 10:00 to 11:30 should end up
		// from 15:00 to 16:30.
		longPress(main, at(meeting, 10, 10), page.getTopFrame().getFrame(4).left - page.getTopFrame().getFrame(2).left, 5 * hour);
		Device.settle();

		assertEquals(0, eventsOn(page, 2, "Meeting").size());
		List<ESCalendarEvent> moved = eventsOn(page, 4, "Meeting");
		assertEquals(day(page, 4, 15, 0).getTime(), moved.get(0).startTime);
		assertEquals(day(page, 4, 16, 30).getTime(), moved.get(0).endTime);
		EventView dragged = find(page.getView(), "Meeting", day(page, 4, 0, 0));
		assertNotNull(dragged);

		// held at the week's edge, a dragged event goes on to the week that comes next
		ReflectionHelpers.callInstanceMethod(page, "_scroll", ReflectionHelpers.ClassParameter.from(EventView.class, dragged),
				ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(boolean.class, true));
		Device.settle();
		WeekView next = (WeekView) main.getCurrentView();
		assertTrue(DateHelper.isSameDay(day(page, 7, 0, 0), next.getBeginCalendar()));
		assertEquals(next.getMainFrame(), dragged.getParent());
	}

	// ---- tapping an event ----

	@Test
	public void tapShowsPopupAndBottomBarWhosePopupOpensDetailsAndPencilTheEditor() throws Exception {
		WeekCalActivity main = start();
		WeekView page = (WeekView) main.getCurrentView();
		add("Lunch", day(page, 1, 12, 0), 60, false, null);
		main.reloadView();
		Device.settle();
		page.scrollViewToHour(11);
		Device.run(100);

		// The tap lands 10 pixels inside the Lunch view's top-left corner.
		tap(main, at(find(page.getView(), "Lunch", day(page, 1, 0, 0)), 10, 10));
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(popup instanceof EventPopup && popup.isShowing());
		assertEquals("Lunch", ((TextView) popup.getContentView().findViewById(R.id.eventPopup_title)).getText().toString());
		// Besides the popup, the tap shows the shared bottom bar holding the same event.
		assertTrue(Globals.actionBar.isVisible());
		assertEquals("Lunch", Globals.actionBar.getCalendarEvent().title);

		Intent details = click(main, popup, popup.getContentView().findViewById(R.id.eventPopup_button));
		assertEquals(EventDetailActivity.class.getName(), details.getComponent().getClassName());
		// The details screen gets its event through the static Globals.intentCalendarEvent, not
		// through the intent. The field is cleared so later code does not see a stale event.
		assertEquals("Lunch", Globals.intentCalendarEvent.title);
		Globals.intentCalendarEvent = null;
		Intent editor = click(main, popup, popup.getContentView().findViewById(R.id.eventPopup_edit));
		InputActivity input = (InputActivity) Device.start(editor).get(0);
		assertEquals("Lunch", ((TextView) input.findViewById(R.id.eventTitle)).getText().toString());
		input.finish();
	}

	// ---- the hour height and the now-line ----

	static MotionEvent pinch(long down, int action, int pointers, float x, float y, float gap) {
		// Builds a touch with n pointers, ids 0 to n-1, on one x and spread down by gap, so
		// pointer 1 sits gap pixels below pointer 0.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x;
			coords[i].y = y + i * gap;
			coords[i].pressure = 1;
		}
		// After the coordinates come metaState, buttonState, x and y precision of 1, and then zero
		// for deviceId, edgeFlags, source and flags.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers in an empty column, the second one spread from 100 to 300 pixels away. */
	static void spread(WeekCalActivity main, WeekView page) {
		// Column 6 holds no events in this test, so the two fingers land on empty grid, 20 pixels
		// into the scroll view.
		float[] point = at(page.getScrollView(), page.getTopFrame().getFrame(6).centerX(), 20);
		View root = main.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		// The pointer index 1 is shifted into the action's index bits, so the POINTER_DOWN and
		// POINTER_UP below refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		root.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 1, point[0], point[1], 0));
		root.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, point[0], point[1], 100));
		// The gap grows from 100 at the second touch-down through 150, 200, 250 and 300; the
		// second finger then lifts at 300 before the last one lifts.
		for (int gap = 150; gap <= 300; gap += 50)
			root.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 2, point[0], point[1], gap));
		root.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_UP | second, 2, point[0], point[1], 300));
		root.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_UP, 1, point[0], point[1], 0));
	}

	static CurrentHourLineView nowLine(WeekView page) {
		// Returns the first now-line child of the main frame, or null when the page draws none.
		for (int i = 0; i < page.getMainFrame().getChildCount(); i++)
			if (page.getMainFrame().getChildAt(i) instanceof CurrentHourLineView) return (CurrentHourLineView) page.getMainFrame().getChildAt(i);
		return null;
	}

	static void assertNowLineAt(WeekView page, int firstHour) {
		int hour = page.getMainFrame().getColumnHeight();
		FrameLayout.LayoutParams line = (FrameLayout.LayoutParams) nowLine(page).getLayoutParams();
		// The line's centre should sit at minutes since midnight as hours, times the hour height,
		// less the rows above the first hour. For example, 14:30 with 150-pixel hours from 0:00
		// gives 2175. The tolerance, hour/30 + 1 pixels, is two minutes of height plus one pixel.
		float expected = DateFactory.getMinutesTillNow() / 60f * hour - firstHour * hour;
		assertEquals(expected, line.topMargin + CurrentHourLineView.HEIGHT / 2, hour / 30f + 1);
	}

	/** A page opens scrolled to the hour before now, held at the first hour and at the grid's end. */
	static void assertOpensAtHourBeforeNow(WeekView page, int firstHour) {
		int hour = page.getMainFrame().getColumnHeight();
		// The number of rows to scroll is the hour before now, no earlier than the first hour,
		// counted from the first hour. With a first hour of 7, at 14:xx that is 13 - 7 = 6 rows,
		// and at 7:xx it is max(7, 6) - 7 = 0.
		int top = Math.max(firstHour, DateFactory.getCalendarInstance().get(Calendar.HOUR_OF_DAY) - 1) - firstHour;
		int end = page.getMainFrame().getHeight() - page.getScrollView().getHeight();
		// The scroll cannot go past the grid's end, which is the main frame's height less the
		// visible height.
		assertEquals(Math.min(top * hour, end), page.getScrollView().getScrollY());
	}

	@Test
	public void pinchChangesTheHourHeightWhichIsRememberedAndTheNowLineFollows() throws Exception {
		WeekCalActivity main = start();
		WeekView page = (WeekView) main.getCurrentView();
		int before = page.getMainFrame().getColumnHeight();
		assertNowLineAt(page, 0);
		assertOpensAtHourBeforeNow(page, 0);

		spread(main, page);
		Device.settle();

		// (300 - 100) / 200 + 1: the hours are twice as high, here, on the saved setting and on the next page
		assertEquals(before * 2, page.getMainFrame().getColumnHeight());
		// The height is saved under weekViewColumnHeightInt, the same key WeekViewRulesTest sets
		// before start.
		assertEquals(before * 2, PreferenceManager.getDefaultSharedPreferences(main).getInt("weekViewColumnHeightInt", 0));
		assertEquals(before * 2, ((WeekView) main.getNextView()).getMainFrame().getColumnHeight());
		assertNowLineAt(page, 0);
		// The next page is built with the new height but shows no now-line.
		assertNull(nowLine((WeekView) main.getNextView()));
	}
}
