/*
 * Checks that Semaphore counts nested acquire and release calls and tells its listener only when
 * the count leaves zero and when it returns to zero. An extra release at zero is ignored, so the
 * next acquire starts a new locked period.
 */
package com.telnetro.utils;

import static org.junit.Assert.assertEquals;

import com.telnetro.events.SemaphoreEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SemaphoreTest {

	/**
	 * Counts of listener calls; JUnit makes a fresh instance for each test, so they start at zero.
	 */
	private int _locked = 0, _unlocked = 0;

	private Semaphore _semaphore = new Semaphore(new SemaphoreEvent() {
		@Override
		public void onSemaphoreLocked(Semaphore semaphore) { _locked++; }
		@Override
		public void onSemaphoreUnlocked(Semaphore semaphore) { _unlocked++; }
	});

	@Test
	public void listenerHearsEachBusyPeriodOnce() {
		// The store: service loading, data loading, service done, inventory loaded.
		_semaphore.acquire();
		_semaphore.acquire();
		_semaphore.release();
		assertEquals(1, _locked);
		assertEquals(0, _unlocked);
		_semaphore.release();
		assertEquals(1, _unlocked);
	}

	@Test
	public void releaseWhenIdleDoesNothing() {
		// An error path releases after the count already reached 0.
		_semaphore.acquire();
		_semaphore.release();
		_semaphore.release();
		assertEquals(1, _unlocked);
		_semaphore.acquire();
		assertEquals(2, _locked);
	}
}
