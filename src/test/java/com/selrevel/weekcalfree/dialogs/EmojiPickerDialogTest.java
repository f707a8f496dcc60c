/*
 * Checks that a picked emoji is remembered as recent: the test opens the picker on an event's
 * emoji, taps the third button of its grid, then reopens the picker with no emoji and expects that
 * emoji first. _open sets the listener that writes the pick into _picked, so the assertions read
 * the pick from that field.
 */
package com.selrevel.weekcalfree.dialogs;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Emojis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EmojiPickerDialogTest {

	private String _picked;

	private GridView _open(FragmentActivity activity, String emoji) {
		EmojiPickerDialog picker = new EmojiPickerDialog(emoji);
		picker.onEmojiPickerListener = new EmojiPickerDialog.OnEmojiPickerListener() {
			public void onEmojiPicked(String pickedEmoji) {
				_picked = pickedEmoji;
			}
		};
		picker.show(activity.getSupportFragmentManager(), "emojiPicker");
		// show only queues a fragment transaction on the main looper; idling it creates the
		// dialog, so getDialog and its grid exist on the next line.
		ShadowLooper.idleMainLooper();
		return (GridView) picker.getDialog().findViewById(R.id.emojipicker_gridView);
	}

	@Test
	public void aPickedEmojiComesFirstInTheRecentTabNextTime() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Emojis.init(activity);

		// Opened on an event's emoji, the picker shows that emoji's group; the third one is picked.
		GridView grid = _open(activity, "\uD83C\uDF82");
		// The button comes straight from the adapter, not from a laid-out grid, and its String tag
		// is read as the emoji the listener should receive.
		View button = grid.getAdapter().getView(2, null, grid);
		String third = (String) button.getTag();
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(third, _picked);

		// Opened on no emoji, the picker shows the recent tab.
		grid = _open(activity, null);
		assertEquals(third, grid.getAdapter().getView(0, null, grid).getTag());
	}
}
