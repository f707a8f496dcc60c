package com.selrevel.weekcalfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.widgets.weekview.EventView;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendarEventRecurrenceRule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.Device;

/**
 * What a user does on the week view in the tests: start the app, put events in a calendar as the
 * editor does, tap them and answer dialogs.
 */
public class WeekScreen {

	/**
	 * Starts the app on the stand-in phone with these Options-menu items switched on, closes the
	 * first-launch tour and returns the main screen.
	 */
	public static WeekCalActivity start(String... menuItems) throws Exception {
		Device.install();
		for (String item : menuItems)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("settings:general:actionmenu:" + item, true).commit();
		WeekCalActivity main = null;
		for (Activity activity : Device.launch()) {
			if (activity instanceof WeekCalActivity)
				main = (WeekCalActivity) activity;
			else
				activity.finish();
		}
		Device.settle();
		return main;
	}

	/**
	 * That day of the week on show (weeks start on Monday), at the hour.
	 */
	public static Calendar day(int dayOfWeek, int hour) {
		Calendar day = DateFactory.getCalendarInstance();
		day.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, 0);
		return day;
	}

	/**
	 * Stores an event of one hour, with an RRULE or none, in the way InputActivity._save does, and
	 * redraws the main screen.
	 */
	public static ESCalendarEvent addEvent(WeekCalActivity main, ESCalendar calendar, String title, Calendar begin, String rrule) throws Exception {
		ESCalendarEvent event = new ESCalendarEvent();
		event.title = title;
		event.setRecurrenceRule(ESCalendarEventRecurrenceRule.createRuleFromRrule(rrule));
		Calendar end = (Calendar) begin.clone();
		end.add(Calendar.HOUR_OF_DAY, 1);
		event.setDates((Calendar) begin.clone(), end);
		calendar.addEvent(event);
		main.reloadView();
		Device.settle();
		return event;
	}

	/**
	 * Taps the nth (by start) shown occurrence of the titled event in the week view: its popup
	 * and the bottom bar open.
	 */
	public static EventView tap(WeekCalActivity main, String title, int nth) throws Exception {
		EventView view = find(main, title, nth);
		view.performClick();
		Device.settle();
		return view;
	}

	/** The view of the nth (by start) shown occurrence of the titled event in the week view. */
	public static EventView find(WeekCalActivity main, String title, int nth) {
		List<EventView> found = new ArrayList<EventView>();
		_find(main.getWindow().getDecorView(), title, found);
		found.sort((a, b) -> a.getCalendarEvent().startTime.compareTo(b.getCalendarEvent().startTime));
		return found.get(nth);
	}

	private static void _find(View view, String title, List<EventView> found) {
		if (view instanceof EventView && view.isShown() && ((EventView) view).getCalendarEvent() != null
				&& ((EventView) view).getCalendarEvent().title.contains(title))
			found.add((EventView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				_find(((ViewGroup) view).getChildAt(i), title, found);
	}

	/**
	 * A finger put down on the view and lifted.
	 */
	public static void touch(View view) throws Exception {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		Device.settle();
	}

	/**
	 * Presses a button of the dialog on top.
	 */
	public static void answer(int button) throws Exception {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		Device.settle();
	}

	/**
	 * The events between a week ago and a week ahead, as the views read them.
	 */
	public static List<ESCalendarEvent> events() {
		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.DATE, -8);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DATE, 8);
		return Cache.calendars.getCalendarEventsBetween(begin, end);
	}

	public static ESCalendar defaultCalendar() {
		return Cache.getCalendars().get(0);
	}
}
