package com.telnetro.utils;

import com.telnetro.events.SemaphoreEvent;

/**
 * Counts the tasks that are busy, on the UI thread; it never blocks. The listener hears
 * onSemaphoreLocked when the first task starts and onSemaphoreUnlocked when the last one is done,
 * once per busy period, on the thread that calls acquire or release.
 */
public class Semaphore {
	
	private SemaphoreEvent _event;
	private int _count = 0;
	
	public Semaphore(SemaphoreEvent event) {
		_event = event;
	}
	
	/**
	 * A task starts.
	 */
	public void acquire() {
		_count++;
		
		if (_count == 1) {
			_event.onSemaphoreLocked(this);
		}
	}
	
	/**
	 * A task is done. A release without a task busy does nothing, so error paths may release
	 * more than once.
	 */
	public void release() {
		if (_count == 0) {
			return;
		}
		
		_count--;
		
		if (_count == 0) {
			_event.onSemaphoreUnlocked(this);
		}
	}
}
