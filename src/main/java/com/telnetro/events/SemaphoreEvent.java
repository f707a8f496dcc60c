/*
 * No-op callback base for a Semaphore becoming locked or unlocked.
 */
package com.telnetro.events;

import com.telnetro.utils.Semaphore;

public class SemaphoreEvent {
	public void onSemaphoreUnlocked(Semaphore semaphore) {}
	public void onSemaphoreLocked(Semaphore semaphore) {}
}
