/*
 * Feeds OnSwipeTouchListener synthetic drags and counts onSwipeLeft calls, so a tap, a right drag
 * and a left drag, each 200 px or none over 100 ms, show which motion counts as a swipe.
 */
package com.selrevel.weekcalfree.events;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnSwipeTouchListenerTest {

	private int _swipes;

	/** Moves the finger from fromX to toX in five steps of 20 ms. */
	private void _drag(View view, OnSwipeTouchListener listener, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		listener.onTouch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 5; i++) {
			// Step i lands i fifths of the way, so 400 to 200 gives 360, 320, 280, 240 and 200,
			// and only the fifth event lifts the finger.
			float x = fromX + (toX - fromX) * i / 5;
			listener.onTouch(view, MotionEvent.obtain(down, down + i * 20, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, 100, 0));
		}
	}

	@Test
	public void onlyALeftFlingClosesTheMenu() {
		View view = new View(RuntimeEnvironment.getApplication());
		OnSwipeTouchListener listener = new OnSwipeTouchListener() {
			public void onSwipeLeft() {
				_swipes++;
			}
		};

		_drag(view, listener, 200, 200);
		assertEquals("a tap", 0, _swipes);
		_drag(view, listener, 200, 400);
		assertEquals("a right swipe", 0, _swipes);
		_drag(view, listener, 400, 200);
		assertEquals("a left swipe", 1, _swipes);
	}
}
