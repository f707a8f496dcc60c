package com.telnetro.utils;

import android.os.Handler;
import android.os.Looper;

import com.telnetro.events.UITimerEvent;

/**
 * Timer that calls its UITimerEvent on the main (UI) thread, so the callbacks may touch views. It
 * starts when it is created; the pending callback keeps it alive, so it need not be stored.
 */
public class UITimer {
	
	private Handler _handler = new Handler(Looper.getMainLooper());
	private UITimerEvent _event;
	private long _interval;
	private int _repeatCount;
	private int _cycles = 0;
	private boolean _repeating;
	private boolean _cancelled = false;
	
	private Runnable _runnable = new Runnable() {
		public void run() {
			_tick();
		}
	};
	
	/**
	 * One-shot timer: calls onFinished once, after delay.
	 * 
	 * @param event
	 * @param delay milliseconds
	 */
	public UITimer(UITimerEvent event, long delay) {
		_event = event;
		_interval = delay;
		_repeating = false;
		_handler.postDelayed(_runnable, delay);
	}
	
	/**
	 * Repeating timer: calls onCycle every interval, the first time one interval from now. With
	 * repeatCount 0 it repeats until cancel; otherwise onFinished follows the last cycle.
	 * 
	 * @param event
	 * @param interval milliseconds
	 * @param repeatCount number of cycles, 0 for no end
	 */
	public UITimer(UITimerEvent event, long interval, int repeatCount) {
		_event = event;
		_interval = interval;
		_repeatCount = repeatCount;
		_repeating = true;
		_handler.postDelayed(_runnable, interval);
	}
	
	/**
	 * Stops the timer: no callback runs after this. Cancelling twice, or after the timer finished,
	 * does nothing.
	 */
	public void cancel() {
		_cancelled = true;
		_handler.removeCallbacks(_runnable);
	}
	
	private void _tick() {
		if (_cancelled) {
			return;
		}
		
		if (!_repeating) {
			_event.onFinished(this);
			return;
		}
		
		_cycles++;
		_event.onCycle(this);
		
		// onCycle may have cancelled the timer.
		if (_cancelled) {
			return;
		}
		
		if (_repeatCount > 0 && _cycles >= _repeatCount) {
			_event.onFinished(this);
		} else {
			_handler.postDelayed(_runnable, _interval);
		}
	}
}
