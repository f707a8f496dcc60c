/*
 * No-op callback base for each UITimer cycle and for its finish.
 */
package com.telnetro.events;

import com.telnetro.utils.UITimer;

public class UITimerEvent {
	public void onCycle(UITimer timer) {}
	public void onFinished(UITimer timer) {}}
