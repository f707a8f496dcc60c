package com.selrevel.weekcalfree.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.telnetro.providers.calendars.ESCalendarEvent;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import stubs.Device;

/**
 * What the view jobs' tests do as a user once UserSteps.launch has started the app: save events the
 * way the editor saves them, pick a view in the header spinner, touch and hold views, tap popup buttons.
 */
class ViewJobs {

	/** A day from today at a time of day, as the phone's calendar counts it. */
	static Calendar day(int days, int hour) {
		Calendar cal = DateFactory.getCalendarInstance();
		cal.add(Calendar.DAY_OF_YEAR, days);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/** Saves a new event into the default calendar as the editor's Done does. */
	static ESCalendarEvent add(String title, Calendar begin, int hours) {
		ESCalendarEvent event = new ESCalendarEvent();
		event.title = title;
		Calendar end = (Calendar) begin.clone();
		end.add(Calendar.HOUR_OF_DAY, hours);
		event.setDates(begin, end);
		Cache.calendars.getCalendarWithId(PreferenceHelper.getDefaultCalendarID()).addEvent(event, false);
		return event;
	}

	/** Picks a view's entry in the header spinner's list, as its dropdown does. */
	static void show(WeekCalActivity main, int name) throws Exception {
		main.spinner.setSelection(Arrays.asList(main.getResources().getStringArray(R.array.spinner_types_array)).indexOf(main.getString(name)));
		Device.settle();
	}

	/** Puts a finger on the middle of a view, through the window, and holds it there. */
	static void press(View view, int action) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
		((Activity) view.getContext()).dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View view) throws Exception {
		press(view, MotionEvent.ACTION_DOWN);
		press(view, MotionEvent.ACTION_UP);
		Device.settle();
	}

	static void hold(View view, long millis) throws Exception {
		press(view, MotionEvent.ACTION_DOWN);
		Device.run(millis);
		press(view, MotionEvent.ACTION_UP);
		Device.settle();
	}

	/** The popup window on screen last. */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
