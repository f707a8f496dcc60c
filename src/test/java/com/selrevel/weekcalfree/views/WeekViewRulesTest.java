/*
 * Checks the rules under the week view's gestures with WeekViewJobsTest's helpers. Settings
 * written to the default shared preferences before start shape the page: day hours, the week start
 * and the hour height. Presses and drags then go through the decor view, and the results are read
 * from the editor's intent extras, the events the cache returns for a day, and the views found on
 * the page. For recurring events, the asserts show the dialog's neutral button moving one
 * occurrence, the negative button leaving everything in place, and the positive button moving the
 * whole series.
 */
package com.selrevel.weekcalfree.views;

import static com.selrevel.weekcalfree.WeekScreen.start;
import static com.selrevel.weekcalfree.views.WeekViewJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.widgets.weekview.EventView;
import com.telnetro.providers.calendars.ESCalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;

import stubs.Device;

/**
 * The rules the week view's jobs rest on: day hours, snapping, the days a page asks for, and
 * moving one occurrence of a recurring event or all of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeekViewRulesTest {

	static long startOfNew(WeekCalActivity main, PopupWindow popup) {
		// The new event's start time comes back in milliseconds, or 0 if the intent carries no
		// starttime extra.
		Intent editor = click(main, popup, newButton(popup));
		return editor.getLongExtra("starttime", 0);
	}

	@Test
	public void dayHoursBoundTheRowsThePressesTheEventsShownTheScrollAndTheNowLine() throws Exception {
		// Shows only the day hours from 7 to 18, with 300-pixel hours; the key dayendssat is used
		// as it stands.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settings:dayweek:onlyshowdaytimehours", true).putString("settings:dayweek:daystartsat", "7")
				.putString("settings:dayweek:dayendssat", "18").putInt("weekViewColumnHeightInt", 300).commit();
		WeekCalActivity main = start();
		WeekView page = (WeekView) main.getCurrentView();
		add("Early", day(page, 2, 5, 0), 60, false, null);
		add("Morning", day(page, 2, 9, 0), 60, false, null);
		add("Evening", day(page, 2, 17, 0), 60, false, null);
		add("Late", day(page, 2, 18, 0), 60, false, null);
		main.reloadView();
		Device.settle();

		// eleven rows from 7:00, 300 pixels each
		assertEquals(11 * 300, page.getMainFrame().getHeight());
		assertTrue(((TextView) page.getMainFrame().getChildAt(0)).getText().toString().contains("7:00"));
		assertOpensAtHourBeforeNow(page, 7);
		assertNowLineAt(page, 7);

		// Early at 5:00 and Late at 18:00 fall outside the shown hours and get no view, while
		// Evening at 17:00 is drawn in the last row.
		assertNull(find(page.getView(), "Early", day(page, 2, 0, 0)));
		assertNull(find(page.getView(), "Late", day(page, 2, 0, 0)));
		assertNotNull(find(page.getView(), "Evening", day(page, 2, 0, 0)));
		// Morning at 9:00 is two rows below 7:00, so its top margin is 600.
		assertEquals(2 * 300, ((FrameLayout.LayoutParams) find(page.getView(), "Morning", day(page, 2, 0, 0)).getLayoutParams()).topMargin);

		page.scrollViewToHour(7);
		Device.run(100);
		assertEquals(0, page.getScrollView().getScrollY());
		// longPressGrid counts hours from the grid's top, so 0.6 is 7:36 on the clock, which
		// rounds down to the 7:30 half-hour.
		assertEquals(day(page, 0, 7, 30).getTimeInMillis(), startOfNew(main, longPressGrid(main, page, 0, 0.6)));
	}

	@Test
	public void aLongPressStartsTheNewEventOnTheHalfHourItIsInAndItCanBeMovedBeforeNew() throws Exception {
		WeekCalActivity main = start();
		WeekView page = (WeekView) main.getCurrentView();
		page.scrollViewToHour(11);
		Device.run(100);

		// Within an hour, a press at 12.4 starts at 12:00 and one at 12.7 starts at 12:30.
		assertEquals(day(page, 5, 12, 0).getTimeInMillis(), startOfNew(main, longPressGrid(main, page, 5, 12.4)));
		assertEquals(day(page, 5, 12, 30).getTimeInMillis(), startOfNew(main, longPressGrid(main, page, 5, 12.7)));

		// held and then moved a day left and an hour down: the first move picks the new event up and
		// the other three take it three quarters of an hour down, to 12:30, with its length
		int hour = page.getMainFrame().getColumnHeight();
		float[] point = at(page.getMainFrame(), page.getTopFrame().getFrame(5).centerX(), 12.2f * hour);
		// The x offset is one column to the left, and the y offset is one hour height.
		longPress(main, point, page.getTopFrame().getFrame(4).left - page.getTopFrame().getFrame(5).left, hour);
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		Intent editor = click(main, popup, newButton(popup));
		assertEquals(day(page, 4, 12, 30).getTimeInMillis(), editor.getLongExtra("starttime", 0));
		// The end is one hour after the moved start, the default length.
		assertEquals(day(page, 4, 13, 30).getTimeInMillis(), editor.getLongExtra("endtime", 0));

		// the hour labels' strip offers nothing
		longPress(main, at(page.getMainFrame(), 20, 12.2f * hour), 0, 0);
		assertFalse(shadowOf(main.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void aWeekPageShowsTheSevenDaysFromTheWeekStart() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("settings:calendar:weekstartsat", "1").commit();
		WeekCalActivity main = start();
		WeekView page = (WeekView) main.getCurrentView();
		assertEquals(Calendar.SUNDAY, page.getBeginCalendar().get(Calendar.DAY_OF_WEEK));
		assertFalse(page.getBeginCalendar().after(Calendar.getInstance()));
		add("Before", day(page, -1, 23, 0), 60, false, null);
		add("First", day(page, 0, 0, 0), 60, false, null);
		// Last runs from 23:00 to 23:59 on day 6, and After starts at 0:00 on day 7, the first day
		// of the next page.
		add("Last", day(page, 6, 23, 0), 59, false, null);
		add("After", day(page, 7, 0, 0), 60, false, null);
		main.reloadView();
		Device.settle();

		// an event that ends as the page begins takes no sliver of its first day
		assertNull(find(page.getView(), "Before", day(page, 0, 0, 0)));
		assertNotNull(find(page.getView(), "First", day(page, 0, 0, 0)));
		assertNotNull(find(page.getView(), "Last", day(page, 6, 0, 0)));
		assertNull(find(page.getView(), "After", day(page, 7, 0, 0)));
		WeekView next = (WeekView) main.getNextView();
		// Only the day of the year is compared, which is enough to tell the next page's first day.
		assertEquals(day(page, 7, 0, 0).get(Calendar.DAY_OF_YEAR), next.getBeginCalendar().get(Calendar.DAY_OF_YEAR));
		assertNotNull(find(next.getView(), "After", day(page, 7, 0, 0)));
	}

	static void dragAndAnswer(WeekCalActivity main, WeekView page, String title, int day, int hours, int button) throws Exception {
		int hour = page.getMainFrame().getColumnHeight();
		// The drag is straight down by whole hours from 10 pixels inside the event's view on the
		// given day; the move of a recurring event raises the dialog.
		longPress(main, at(find(page.getView(), title, day(page, day, 0, 0)), 10, 10), 0, hours * hour);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		Device.settle();
	}

	static void assertStarts(WeekView page, String title, int day, int hour) {
		List<ESCalendarEvent> events = eventsOn(page, day, title);
		// Each assert message names the title and day, and exactly one event must have that title
		// on that day.
		assertEquals(title + " on day " + day, 1, events.size());
		assertEquals(title + " on day " + day, day(page, day, hour, 0).getTime(), events.get(0).startTime);
	}

	@Test
	public void draggingARecurringEventMovesOnlyThisOneOrAllAndAnAllDayEventMovesByDays() throws Exception {
		WeekCalActivity main = start();
		WeekView page = (WeekView) main.getCurrentView();
		// Gym and Swim repeat daily from day 1, at 14:00 and at 8:00, and Holiday is a one-day
		// all-day event on day 3.
		add("Gym", day(page, 1, 14, 0), 60, false, "FREQ=DAILY");
		add("Swim", day(page, 1, 8, 0), 60, false, "FREQ=DAILY");
		add("Holiday", day(page, 3, 0, 0), 1440, true, null);
		main.reloadView();
		Device.settle();
		page.scrollViewToHour(8);
		Device.run(100);

		// The neutral answer moves only day 3's occurrence two hours, to 16:00, while days 2 and 4
		// stay at 14:00.
		dragAndAnswer(main, page, "Gym", 3, 2, DialogInterface.BUTTON_NEUTRAL);
		assertStarts(page, "Gym", 2, 14);
		assertStarts(page, "Gym", 3, 16);
		assertStarts(page, "Gym", 4, 14);

		// The negative answer saves nothing, and the dragged view goes back to the 14:00 row.
		dragAndAnswer(main, page, "Gym", 5, 1, DialogInterface.BUTTON_NEGATIVE);
		assertStarts(page, "Gym", 5, 14);
		EventView back = find(page.getView(), "Gym", day(page, 5, 0, 0));
		assertEquals(page.getMainFrame().getHourPosition(14), ((FrameLayout.LayoutParams) back.getLayoutParams()).topMargin);

		// all of them: the series keeps its first day and takes the new time
		dragAndAnswer(main, page, "Swim", 4, 1, DialogInterface.BUTTON_POSITIVE);
		// Day 4's occurrence was dragged one hour, so every day from 1 to 6 now starts at 9:00,
		// and day 0, before the series, has none.
		for (int day = 1; day < 7; day++)
			assertStarts(page, "Swim", day, 9);
		assertEquals(0, eventsOn(page, 0, "Swim").size());

		EventView holiday = find(page.getView(), "Holiday", day(page, 3, 0, 0));
		// The drag is two columns right with no vertical move, so the all-day event moves by days
		// only and stays all-day.
		longPress(main, at(holiday, 10, 10), page.getTopFrame().getFrame(5).left - page.getTopFrame().getFrame(3).left, 0);
		Device.settle();
		assertEquals(0, eventsOn(page, 3, "Holiday").size());
		assertTrue(eventsOn(page, 5, "Holiday").get(0).allDay);
		assertNotNull(find(page.getView(), "Holiday", day(page, 5, 0, 0)));
	}
}
