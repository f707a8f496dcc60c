package com.selrevel.weekcalfree.events;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a left swipe from a tap or a scroll. A subclass overrides onSwipeLeft().
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	// The same limits as WeekCalActivity's own swipe detector, in pixels and pixels per second.
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 200;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private GestureDetector _gestureDetector;

	public boolean onTouch(View v, MotionEvent event) {
		// Made on the first touch, because the constructor has no Context.
		if (_gestureDetector == null) {
			_gestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					// Without claiming the down, the rest of the gesture never arrives.
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					if (e1 == null) return false;
					float diff = e1.getX() - e2.getX();
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
					if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						onSwipeLeft();
						return true;
					}
					return false;
				}
			});
		}
		return _gestureDetector.onTouchEvent(event);
	}

	/**
	 * Called when the finger flings to the left.
	 */
	public void onSwipeLeft() {
	}
}
