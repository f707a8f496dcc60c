/*
 * Inflates the mini-month event bar, gives it an event and checks how the event is shown and that
 * a tap is passed on to the bar's MiniMonthView. The anonymous view records the view and event
 * passed with ACTION_UP, and the test compares them by identity.
 */
package com.selrevel.weekcalfree.widgets.monthview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.views.MiniMonthView;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniMonthEventViewTest {

	/**
	 * Set only by the up event in the overriding onTouchEvent; they stay null if no tap reaches
	 * it.
	 */
	private View _tappedView;
	private ESCalendarEvent _tappedEvent;

	@Test
	public void aTapOnTheBarOpensItsEventThroughTheMiniMonth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Emojis.init(activity);
		MiniMonthEventView bar = (MiniMonthEventView) LayoutInflater.from(activity).inflate(R.layout.minimonth_event, null);
		bar.minimonthview = new MiniMonthView() {
			@Override
			public void onTouchEvent(View v, MotionEvent event, ESCalendarEvent esEvent) {
				if (event.getAction() != MotionEvent.ACTION_UP) return;
				_tappedView = v;
				_tappedEvent = esEvent;
			}
		};
		ESCalendarEvent event = new ESCalendarEvent(new ESCalendar(activity));
		// The title begins with a surrogate pair and a space; the bar is expected to show only the
		// word after them.
		event.title = "\uD83C\uDF82 Birthday";
		event.setColor(Color.rgb(20, 20, 120));
		bar.setCalendarEvent(event);
		assertEquals("Birthday", bar.getText().toString());
		// A dark event colour is expected to give white text.
		assertEquals(Color.WHITE, bar.getCurrentTextColor());

		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Up at the same point 50 ms after the down; only this event passes the ACTION_UP filter
		// in the override.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertSame(bar, _tappedView);
		assertSame(event, _tappedEvent);
	}
}
