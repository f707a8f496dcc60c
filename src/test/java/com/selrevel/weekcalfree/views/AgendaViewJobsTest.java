package com.selrevel.weekcalfree.views;

import static com.selrevel.weekcalfree.activities.UserSteps.launch;
import static com.selrevel.weekcalfree.activities.UserSteps.texts;
import static com.selrevel.weekcalfree.views.ViewJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.Start;
import com.selrevel.weekcalfree.activities.EventDetailActivity;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.widgets.agendaview.AgendaViewDayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AgendaViewJobsTest {
	private static final int[] TILES = { R.id.agendaViewDay1, R.id.agendaViewDay2, R.id.agendaViewDay3, R.id.agendaViewDay4,
			R.id.agendaViewDay5, R.id.agendaViewDay6, R.id.agendaViewDay7 };

	/**
	 * The agenda shows the week in seven day tiles with their events; a tap on an event opens
	 * its popup, whose button opens the details; holding a tile's header offers "New", which opens
	 * the editor on that day at the next whole hour.
	 */
	@Test
	public void agendaShowsTheWeeksTilesOpensAnEventsPopupAndCreatesOnAHeldTile() throws Exception {
		WeekCalActivity main = launch();
		add("Dentist", day(0, 10), 1);
		show(main, R.string.agenda);
		Start.screenshot(main, "target/agenda.png");

		AgendaViewDayView today = tile(main, day(0, 0));
		assertEquals("[" + header(day(0, 0)) + ", 10:00 AM Dentist]", texts(today).toString());
		View event = ((ListView) today.getChildAt(1)).getChildAt(0);
		tap(event);
		assertTrue(popup().isShowing());
		assertEquals("Dentist", ((TextView) popup().getContentView().findViewById(R.id.eventPopup_title)).getText().toString());
		popup().getContentView().findViewById(R.id.eventPopup_button).performClick();
		EventDetailActivity details = (EventDetailActivity) Device.start(shadowOf(main).getNextStartedActivity()).get(0);
		assertEquals("Dentist", ((TextView) details.findViewById(R.id.eventDetail_title)).getText().toString());
		details.finish();

		Calendar nextHour = day(0, DateFactory.getCalendarInstance().get(Calendar.HOUR_OF_DAY));
		nextHour.add(Calendar.HOUR_OF_DAY, 1);
		assertEquals(nextHour.getTimeInMillis() / 1000, newEventOn(main, today) / 1000);
	}

	/**
	 * The tiles run down the left column and then the right one ("updown", the default) or row by
	 * row from left to right, from the week-start setting's day on; a held tile of a week across two
	 * months opens the editor on its own day.
	 */
	@Test
	public void tilesFollowTheDirectionAndWeekStartSettings() throws Exception {
		WeekCalActivity main = launch();
		show(main, R.string.agenda);
		assertEquals("[Mon 28 Dec, Tue 29 Dec, Wed 30 Dec, Thu 31 Dec, Fri 1 Jan, Sat 2 Jan, Sun 3 Jan]", newYear2027(main, "updown", 2).toString());
		// the new event starts at the next whole hour on the held tile's day, from 23:00 on the next day
		Calendar hourBefore = Calendar.getInstance();
		hourBefore.setTimeInMillis(newEventOn(main, (AgendaViewDayView) ((AgendaView) main.getCurrentView()).getView().findViewById(R.id.agendaViewDay6)) - 3600000);
		assertEquals("2027-01-02", String.format(Locale.US, "%tF", hourBefore));
		assertEquals("[Mon 28 Dec, Wed 30 Dec, Fri 1 Jan, Tue 29 Dec, Thu 31 Dec, Sat 2 Jan, Sun 3 Jan]", newYear2027(main, "leftright", 2).toString());
		assertEquals("[Sun 27 Dec, Mon 28 Dec, Tue 29 Dec, Wed 30 Dec, Thu 31 Dec, Fri 1 Jan, Sat 2 Jan]", newYear2027(main, "updown", 1).toString());
	}

	/**
	 * The tiles' days of the week of 1 January 2027, for a direction and a week start, reached by
	 * a swipe from the week before.
	 */
	private List<String> newYear2027(WeekCalActivity main, String direction, int weekStart) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("settings:views:agendaview:direction", direction)
				.putString("settings:calendar:weekstartsat", "" + weekStart).commit();
		Calendar day = day(0, 12);
		day.set(2026, Calendar.DECEMBER, 23);
		main.gotoDay(day);
		Device.settle();
		main.pager.setCurrentItem(main.pager.getCurrentItem() + 1, false);
		Device.settle();
		return days(main);
	}

	/** The tiles' days in tile order (R.id.agendaViewDay1 to 7). */
	private List<String> days(WeekCalActivity main) {
		List<String> days = new ArrayList<String>();
		for (int id : TILES)
			days.add(((AgendaViewDayView) ((AgendaView) main.getCurrentView()).getView().findViewById(id)).getTextView().getText().toString().trim());
		return days;
	}

	/** The tile that shows a day. */
	private AgendaViewDayView tile(WeekCalActivity main, Calendar day) {
		List<String> days = days(main);
		assertTrue(days + " " + header(day), days.contains(header(day)));
		return (AgendaViewDayView) ((AgendaView) main.getCurrentView()).getView().findViewById(TILES[days.indexOf(header(day))]);
	}

	/** A day as the tiles' headers name it on a phone in English. */
	private static String header(Calendar day) {
		return new SimpleDateFormat("EEE d MMM", Locale.US).format(day.getTime());
	}

	/** Holds a tile's header, taps "New" and returns the start the editor is opened with. */
	private long newEventOn(WeekCalActivity main, AgendaViewDayView tile) throws Exception {
		hold(tile.getTextView(), 700);
		assertTrue(popup().isShowing());
		popup().getContentView().findViewById(R.id.eventPopup_button).performClick();
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(InputActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(60 * 60000L, editor.getLongExtra("endtime", 0) - editor.getLongExtra("starttime", 0));
		return editor.getLongExtra("starttime", 0);
	}
}
