package com.selrevel.weekcalfree.views;

import static com.selrevel.weekcalfree.activities.UserSteps.launch;
import static com.selrevel.weekcalfree.activities.UserSteps.texts;
import static com.selrevel.weekcalfree.views.ViewJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.Start;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.widgets.EventColorView;
import com.selrevel.weekcalfree.widgets.monthview.MonthViewFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MonthViewJobsTest {

	/**
	 * The month shows a dot per event and day and lists the chosen day's events under the grid;
	 * a tap on another day lists that day's, holding a day offers "New", which opens the editor there.
	 */
	@Test
	public void monthShowsDotsListsATappedDayAndCreatesOnAHeldDay() throws Exception {
		WeekCalActivity main = launch();
		int otherDay = day(0, 0).get(Calendar.DAY_OF_MONTH) > 15 ? -5 : 5;
		add("Dentist", day(0, 10), 1);
		add("Lunch with Anna", day(0, 12), 1);
		add("Gym", day(otherDay, 18), 2);
		show(main, R.string.month);
		Start.screenshot(main, "target/month.png");

		View page = ((MonthView) main.getCurrentView()).getView();
		MonthViewFrameLayout grid = (MonthViewFrameLayout) page.findViewById(R.id.monthFrameLayout);
		int dots = 0;
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getChildAt(i) instanceof EventColorView)
				dots++;
		assertEquals(3, dots);
		ListView list = (ListView) page.findViewById(R.id.listView);
		assertTrue(texts(list).toString(), texts(list).contains("Dentist") && texts(list).contains("Lunch with Anna"));
		assertFalse(texts(list).contains("Gym"));

		Calendar other = day(otherDay, 0);
		View cell = grid.findViewWithTag("txt_" + grid.getIndexByDayNumber(other.get(Calendar.DAY_OF_MONTH)));
		tap(cell);
		list = (ListView) page.findViewById(R.id.listView);
		assertTrue(texts(list).toString(), texts(list).contains("Gym"));
		assertFalse(texts(list).contains("Dentist"));

		hold(cell, 600);
		assertTrue(popup().isShowing());
		popup().getContentView().findViewById(R.id.eventPopup_button).performClick();
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(InputActivity.class.getName(), editor.getComponent().getClassName());
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(editor.getLongExtra("starttime", 0));
		assertEquals(other.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
		assertEquals(60 * 60000L, editor.getLongExtra("endtime", 0) - editor.getLongExtra("starttime", 0));
	}

	/**
	 * A month without events lists a tapped day too; an event reloaded in the next month leaves
	 * the months of the pages built later as they were.
	 */
	@Test
	public void aMonthWithoutEventsListsATappedDayAndAReloadedEventKeepsThePagesMonths() throws Exception {
		WeekCalActivity main = launch();
		show(main, R.string.month);
		View page = ((MonthView) main.getCurrentView()).getView();
		MonthViewFrameLayout grid = (MonthViewFrameLayout) page.findViewById(R.id.monthFrameLayout);
		tap(grid.findViewWithTag("txt_" + grid.getIndexByDayNumber(10)));
		assertTrue(page.findViewById(R.id.listView) instanceof ListView);

		Calendar next = day(0, 10);
		next.add(Calendar.MONTH, 1);
		main.reloadView(add("Moved", next, 1));
		Device.settle();
		main.pager.setCurrentItem(main.pager.getCurrentItem() + 2, false);
		Device.settle();
		Calendar shown = ((MonthView) main.getCurrentView()).getBeginCalendar();
		next.add(Calendar.MONTH, 1);
		assertTrue(DateHelper.isSameMonth(next, shown));
	}

	/**
	 * The grid's columns start on the week-start setting, its rows hold every day of the month, also
	 * when the 1st falls late in the week, and its first row has that week's ISO number, here the
	 * 53rd week of the year before.
	 */
	@Test
	public void gridStartsOnTheWeekStartSettingAndHoldsTheWholeMonth() throws Exception {
		WeekCalActivity main = launch();
		show(main, R.string.month);
		assertEquals("[M, T, W, T, F, S, S] [28, 29, 30, 31, 1, 2, 3] [25, 26, 27, 28, 29, 30, 31] [53, 1, 2, 3, 4]", january2027(main, 2));
		assertEquals("[S, M, T, W, T, F, S] [27, 28, 29, 30, 31, 1, 2] [31, 1, 2, 3, 4, 5, 6]", january2027(main, 1).replaceAll(" \\[[^\\]]*\\]$", ""));
		assertEquals("[S, S, M, T, W, T, F] [26, 27, 28, 29, 30, 31, 1] [30, 31, 1, 2, 3, 4, 5]", january2027(main, 7).replaceAll(" \\[[^\\]]*\\]$", ""));
	}

	/**
	 * January's page shows an event from the December before on its January days only, and a touch
	 * on the last pixels of the grid's right edge in its last row picks that row's last day.
	 */
	@Test
	public void januaryShowsDecembersEventOnItsOwnDaysAndTheGridsRightEdgePicksTheLastColumn() throws Exception {
		WeekCalActivity main = launch();
		Calendar december = day(0, 10);
		december.set(2026, Calendar.DECEMBER, 30);
		add("Year end", december, 72);
		show(main, R.string.month);
		january2027(main, 2);
		Start.screenshot(main, "target/month-january.png");

		// the 1st and the 2nd, in the first row
		MonthViewFrameLayout grid = (MonthViewFrameLayout) ((MonthView) main.getCurrentView()).getView().findViewById(R.id.monthFrameLayout);
		View first = grid.findViewWithTag("txt_" + grid.getIndexByDayNumber(1));
		int dots = 0;
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getChildAt(i) instanceof EventColorView) {
				int top = ((FrameLayout.LayoutParams) grid.getChildAt(i).getLayoutParams()).topMargin;
				assertTrue(top >= first.getTop() && top < first.getBottom());
				dots++;
			}
		assertEquals(2, dots);

		View last = grid.findViewWithTag("txt_" + grid.getIndexByDayNumber(31));
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, grid.getWidth() - 1, last.getTop() + last.getHeight() / 2f, 0);
		grid.dispatchTouchEvent(touch);
		touch.setAction(MotionEvent.ACTION_UP);
		grid.dispatchTouchEvent(touch);
		assertEquals(grid.getIndexByDayNumber(31), grid.indexSelected);
	}

	/**
	 * The day the clocks go forward keeps its event's dot, and an evening that runs into the next
	 * month has its dot on its own day only.
	 */
	@Test
	public void dotsFallOnTheirDaysAcrossTheClockChangeAndTheMonthsEnd() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			WeekCalActivity main = launch();
			Calendar at = day(0, 10);
			at.set(2027, Calendar.MARCH, 28, 10, 0);
			add("Brunch", at, 1);
			at.set(2027, Calendar.MARCH, 31, 20, 0);
			add("Party", at, 6);
			show(main, R.string.month);
			at.set(Calendar.DAY_OF_MONTH, 15);
			main.gotoDay(at);
			Device.settle();

			MonthViewFrameLayout grid = (MonthViewFrameLayout) ((MonthView) main.getCurrentView()).getView().findViewById(R.id.monthFrameLayout);
			List<Integer> days = new ArrayList<Integer>();
			for (int i = 0; i < grid.getChildCount(); i++)
				if (grid.getChildAt(i) instanceof EventColorView) {
					// the day whose cell holds the dot, 0 for none
					FrameLayout.LayoutParams dot = (FrameLayout.LayoutParams) grid.getChildAt(i).getLayoutParams();
					int found = 0;
					for (int day = 1; day <= 31; day++) {
						View cell = grid.findViewWithTag("txt_" + grid.getIndexByDayNumber(day));
						if (dot.leftMargin >= cell.getLeft() && dot.leftMargin < cell.getRight() && dot.topMargin >= cell.getTop() && dot.topMargin < cell.getBottom())
							found = day;
					}
					days.add(found);
				}
			Collections.sort(days);
			assertEquals("[28, 31]", days.toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** January 2027's grid for a week start: the day names, the first and the last row, the week numbers. */
	private String january2027(WeekCalActivity main, int weekStart) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("settings:calendar:weekstartsat", "" + weekStart).commit();
		Calendar day = day(0, 12);
		day.set(2027, Calendar.JANUARY, 15);
		main.gotoDay(day);
		Device.settle();
		MonthViewFrameLayout grid = (MonthViewFrameLayout) ((MonthView) main.getCurrentView()).getView().findViewById(R.id.monthFrameLayout);
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> weeks = new ArrayList<String>();
		for (int row = 0; grid.findViewWithTag("txt_" + (8 * row + 1)) != null; row++) {
			rows.add(new ArrayList<String>());
			for (int column = 1; column < 8; column++)
				rows.get(row).add(((TextView) grid.findViewWithTag("txt_" + (8 * row + column))).getText().toString());
			if (row > 0)
				weeks.add(((TextView) grid.findViewWithTag("txt_" + 8 * row)).getText().toString());
		}
		return rows.get(0) + " " + rows.get(1) + " " + rows.get(rows.size() - 1) + " " + weeks;
	}
}
