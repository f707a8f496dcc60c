package com.selrevel.weekcalfree.views;

import static com.selrevel.weekcalfree.activities.UserSteps.launch;
import static com.selrevel.weekcalfree.views.ViewJobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.Start;
import com.selrevel.weekcalfree.activities.DatePickerActivity;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.widgets.inputview.InputField;
import com.telnetro.providers.calendars.ESCalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ListViewJobsTest {

	/**
	 * The list shows the events around today; a title typed into the search field finds that
	 * title's events in the search window, and a range picked through the calendar icon's date
	 * picker searches those days instead.
	 */
	@Test
	public void listShowsEventsAndSearchesByTitleInAPickedRange() throws Exception {
		WeekCalActivity main = launch();
		add("Gym", day(-45, 18), 1);
		add("Dentist", day(0, 10), 1);
		add("Gym", day(2, 18), 1);
		add("Gym", day(75, 18), 1);
		show(main, R.string.list);
		Start.screenshot(main, "target/list.png");
		View page = ((ListViewFragment) main.getCurrentView()).getView();
		ListView list = (ListView) page.findViewById(R.id.listView);
		assertEquals("[Dentist, Gym]", titles(list).toString());

		EditText search = (EditText) page.findViewById(R.id.search);
		search.setText("gym");
		Device.settle();
		assertEquals("[Gym]", titles(list).toString());

		search.requestFocus();
		tap(page.findViewById(R.id.calendarIcon));
		ShadowActivity.IntentForResult picking = shadowOf(main).getNextStartedActivityForResult();
		DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, picking.intent).setup().get();
		pick(picker, R.id.eventDateFrom, day(-50, 0));
		pick(picker, R.id.eventDateTo, day(80, 0));
		tap(picker.findViewById(R.id.inputView_done));
		shadowOf(main).receiveResult(picking.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Device.settle();
		Start.screenshot(main, "target/list_search.png");
		assertEquals("[Gym, Gym, Gym]", titles(list).toString());
	}

	/**
	 * The list and a search cover the search window, a month back to two months ahead; a search's
	 * first day has its header, also where the list before ended on that day; an emptied search
	 * field lists from now on.
	 */
	@Test
	public void searchCoversTheWindowAndAnEmptiedFieldListsFromNow() throws Exception {
		WeekCalActivity main = launch();
		add("Swim", day(-35, 8), 1);
		add("Swim", day(-25, 8), 1);
		add("Swim", day(3, 9), 1);
		add("Swim", day(55, 8), 1);
		add("Run", day(55, 9), 1);
		add("Swim", day(65, 8), 1);
		show(main, R.string.list);
		View page = ((ListViewFragment) main.getCurrentView()).getView();
		ListView list = (ListView) page.findViewById(R.id.listView);
		assertEquals("[Swim, Swim, Swim, Run]", titles(list).toString());

		EditText search = (EditText) page.findViewById(R.id.search);
		search.setText("wim");
		Device.settle();
		assertEquals("[Swim, Swim, Swim]", titles(list).toString());
		search.setText("un");
		Device.settle();
		assertEquals("[Run]", titles(list).toString());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.listViewRowHeader).getVisibility());
		search.setText("");
		Device.settle();
		assertEquals("[Swim, Swim, Run]", titles(list).toString());
	}

	/**
	 * Scrolled to its end, the list takes in the next two months after its window, each event once,
	 * when the scroll stops there; it first shows the events from today on.
	 */
	@Test
	public void scrollingToTheEndAddsTheNextTwoMonthsOnce() throws Exception {
		WeekCalActivity main = launch();
		add("Before", day(-20, 8), 1);
		for (int i = 1; i <= 8; i++)
			add("Soon " + i, day(i, 8), 1);
		add("Next month", day(45, 8), 1);
		add("Later", day(90, 8), 1);
		add("Much later", day(150, 8), 1);
		add("Far later", day(200, 8), 1);
		show(main, R.string.list);
		View page = ((ListViewFragment) main.getCurrentView()).getView();
		ListView list = (ListView) page.findViewById(R.id.listView);
		assertEquals(1, list.getFirstVisiblePosition());
		assertEquals(10, list.getCount());

		drag(list, -3000);
		assertEquals("[Before, Soon 1, Soon 2, Soon 3, Soon 4, Soon 5, Soon 6, Soon 7, Soon 8, Next month, Later]", titles(list).toString());
		// scrolled on from its end, it takes in the two months after those, once
		drag(list, -3000);
		assertEquals("[Before, Soon 1, Soon 2, Soon 3, Soon 4, Soon 5, Soon 6, Soon 7, Soon 8, Next month, Later, Much later]", titles(list).toString());
		// reloaded after an edit, it keeps all it has taken in
		main.reloadView();
		Device.settle();
		assertEquals("[Before, Soon 1, Soon 2, Soon 3, Soon 4, Soon 5, Soon 6, Soon 7, Soon 8, Next month, Later, Much later]", titles(list).toString());
		// a search afterwards still covers the search window, up to two months ahead
		((EditText) page.findViewById(R.id.search)).setText("later");
		Device.settle();
		assertEquals("[]", titles(list).toString());
	}

	/** Draws a finger up (negative) or down the middle of a view. */
	private void drag(View view, int distance) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() * (distance < 0 ? 0.9f : 0.1f);
		long down = SystemClock.uptimeMillis();
		for (int step = 0; step <= 20; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + step * 20, action, x, y + distance * step / 20f, 0);
			((Activity) view.getContext()).dispatchTouchEvent(event);
			event.recycle();
			Device.run(20);
		}
		Device.settle();
	}

	/** Taps a date field of the date picker and sets a day in the dialog it opens. */
	private void pick(DatePickerActivity picker, int field, Calendar day) throws Exception {
		tap(((InputField) picker.findViewById(field)).getEditText());
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle();
	}

	/** The titles of the events the list shows, in order. */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((ESCalendarEvent) list.getItemAtPosition(i)).title);
		return titles;
	}
}
