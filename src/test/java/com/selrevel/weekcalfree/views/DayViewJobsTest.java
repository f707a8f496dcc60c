/*
 * Drives the day page from the main activity. Events are added around today, the spinner's first
 * entry opens the day page, and its header buttons swap the child fragment among three layouts.
 * assertMode checks the fragment and that only the chosen button shows its active icon; totals
 * reads the count and time labels. A real tap in the month strip then moves the page to another
 * day, which keeps the layout chosen last.
 */
package com.selrevel.weekcalfree.views;

import static com.selrevel.weekcalfree.WeekScreen.start;
import static com.selrevel.weekcalfree.views.WeekViewJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.widgets.calendarview.CalendarDayViewCell;
import com.selrevel.weekcalfree.models.CalendarCellModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import stubs.Device;

/**
 * The day view from the start, its three layouts, its month strip and the day's totals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DayViewJobsTest {

	/**
	 * Row 1 of art holds the active icons and row 0 the plain ones, so for mode 1 buttons 0 and 2
	 * must show plain icons and button 1 the active one.
	 */
	static void assertMode(DayView page, int mode, Class<?> child) {
		assertTrue(child.isInstance(page.getChildFragmentManager().findFragmentById(R.id.dayviewLayout)));
		int[] buttons = { R.id.dayviewHeaderButton1, R.id.dayviewHeaderButton2, R.id.dayviewHeaderButton3 };
		int[][] art = { { R.drawable.img_dayview_icon_1, R.drawable.img_dayview_icon_2, R.drawable.img_dayview_icon_3 },
				{ R.drawable.img_dayview_icon_1_active, R.drawable.img_dayview_icon_2_active, R.drawable.img_dayview_icon_3_active } };
		for (int i = 0; i < 3; i++)
			assertEquals(art[i == mode ? 1 : 0][i], shadowOf(((ImageButton) page.getView().findViewById(buttons[i])).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Yields, for example, "3 activities / 2 Hours, 30 Minutes".
	 */
	static String totals(DayView page) {
		return ((TextView) page.getView().findViewById(R.id.dayviewTotalActivitiesTextField)).getText() + " / "
				+ ((TextView) page.getView().findViewById(R.id.dayviewTimeTextField)).getText();
	}

	@Test
	public void theDayViewShowsItsThreeLayoutsItsTotalsAndItsStripJumpsToADay() throws Exception {
		WeekCalActivity main = start();
		WeekView week = (WeekView) main.getCurrentView();
		Calendar today = Calendar.getInstance();
		// Whole days from the week's begin to now; division truncates, so a begin at midnight two
		// days ago and 15:00 now give 2.
		int offset = (int) ((today.getTimeInMillis() - week.getBeginCalendar().getTimeInMillis()) / 86400000L);
		add("Meeting", day(week, offset, 10, 0), 90, false, null);
		// Starting five days back and daily, it also falls on today, tomorrow and three days
		// either side.
		add("Gym", day(week, offset - 5, 14, 0), 60, false, "FREQ=DAILY");
		add("Holiday", day(week, offset, 0, 0), 1440, true, null);

		main.spinner.setSelection(0);
		Device.settle();
		DayView page = (DayView) main.getCurrentView();
		assertMode(page, 1, ListViewFragment.class);
		// Today holds Meeting (90 min), Gym (60 min) and the all-day Holiday; the time sums only
		// the first two: 150 min.
		assertEquals("3 activities / 2 Hours, 30 Minutes", totals(page));

		page.getView().findViewById(R.id.dayviewHeaderButton3).performClick();
		Device.settle();
		assertMode(page, 2, WeekView.class);
		assertTrue(DateHelper.isSameDay(today, page.getWeekView().getBeginCalendar()));
		assertNotNull(find(page.getWeekView().getView(), "Meeting", today));
		assertEquals("3 activities / 2 Hours, 30 Minutes", totals(page));
		// the pages beside it take the layout for their own days
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		WeekView next = ((DayView) main.getNextView()).getWeekView();
		assertTrue(DateHelper.isSameDay(tomorrow, next.getBeginCalendar()));
		assertNotNull(find(next.getView(), "Gym", tomorrow));
		// Tomorrow holds only Gym's daily occurrence.
		assertEquals("1 activity / 1 Hour", totals((DayView) main.getNextView()));

		page.getView().findViewById(R.id.dayviewHeaderButton1).performClick();
		Device.settle();
		assertMode(page, 0, ListViewFragment.class);

		// a day of this month in the strip
		int target = today.get(Calendar.DAY_OF_MONTH) + (today.get(Calendar.DAY_OF_MONTH) > 20 ? -3 : 3);
		ViewGroup strip = (ViewGroup) page.getView().findViewById(R.id.dayviewCalendarView);
		for (int i = 0; i < strip.getChildCount(); i++) {
			CalendarCellModel cell = ((CalendarDayViewCell) strip.getChildAt(i)).getCalendarModel();
			// Only TYPE_DAY cells whose text equals the target are tapped.
			if (cell.type == CalendarCellModel.TYPE_DAY && cell.value.equals("" + target)) {
				float[] point = at(strip.getChildAt(i), 10, 10);
				// Down and up at the same point, with the down time passed on, make one tap.
				long down = touch(main, 0, MotionEvent.ACTION_DOWN, point);
				touch(main, down, MotionEvent.ACTION_UP, point);
			}
		}
		Device.settle();
		// The page is fetched again, as the jump may show another pager page.
		page = (DayView) main.getCurrentView();
		assertEquals(target, page.getBeginCalendar().get(Calendar.DAY_OF_MONTH));
		assertMode(page, 0, ListViewFragment.class);
		// Today's events stay behind; Gym's series covers both three days back and three days
		// ahead.
		assertEquals("1 activity / 1 Hour", totals(page));
	}
}
