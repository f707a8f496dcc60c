/*
 * Drives UITimer on Robolectric's paused main looper and counts onCycle and onFinished calls,
 * asserting that each runs on the main thread. The two-argument timer fires once after its delay;
 * with a count of 0 it cycles until cancelled, and with 2 it cycles twice and then finishes.
 */
package com.telnetro.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnetro.events.UITimerEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UITimerTest {

	private int _cycles = 0, _finished = 0;

	private UITimerEvent _event = new UITimerEvent() {
		@Override
		public void onCycle(UITimer timer) {
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			_cycles++;
		}
		@Override
		public void onFinished(UITimer timer) {
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			_finished++;
		}
	};

	private void _idle(long ms) {
		// Advances the main looper's clock and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void oneShotFinishesOnceAfterItsDelay() {
		new UITimer(_event, 250);
		_idle(249);
		assertEquals(0, _finished);
		_idle(1000);
		assertEquals(1, _finished);
		assertEquals(0, _cycles);
	}

	@Test
	public void cancelledTimerNeverFires() {
		// A long press is cancelled when the finger lifts before the timeout.
		UITimer timer = new UITimer(_event, 250);
		_idle(100);
		timer.cancel();
		_idle(1000);
		assertEquals(0, _finished);
	}

	@Test
	public void repeatingTimerCyclesUntilCancelled() {
		UITimer timer = new UITimer(_event, 10000, 0);
		_idle(35000);
		// 35 s at a 10 s period gives cycles at 10, 20 and 30 s.
		assertEquals(3, _cycles);
		timer.cancel();
		_idle(60000);
		assertEquals(3, _cycles);
		assertEquals(0, _finished);
	}

	@Test
	public void countedTimerFinishesAfterItsLastCycle() {
		new UITimer(_event, 100, 2);
		_idle(1000);
		assertEquals(2, _cycles);
		assertEquals(1, _finished);
	}
}
