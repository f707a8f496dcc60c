/*
 * Checks that the recurring-event dialog from DialogHelper.createRecurringEventDialog passes each
 * answer to exactly one listener callback. _answerTo builds a fresh activity, shows the dialog,
 * presses one button or cancels it, drains the main looper and returns what the listener recorded.
 * A second callback for the same dialog turns the answer into "twice", so a doubled delivery fails
 * the assertions.
 */
package com.selrevel.weekcalfree.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selrevel.weekcalfree.events.DialogEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

	/**
	 * Written by whichever callback fires and reset to null before each dialog, so a second
	 * callback can be told apart from the first.
	 */
	private String _answer;

	private String _answerTo(int button) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		_answer = null;
		DialogHelper.createRecurringEventDialog(activity, new DialogEventListener() {
			// Each callback records its own word only while nothing is recorded yet.
			public void onCancelled() { _answer = _answer == null ? "cancelled" : "twice"; }
			public void onRecurringEventsChangeAll() { _answer = _answer == null ? "all" : "twice"; }
			public void onRecurringEventsChangeOne() { _answer = _answer == null ? "one" : "twice"; }
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// 0 matches none of the DialogInterface button constants, so it selects a cancel instead
		// of a button click.
		if (button == 0) dialog.cancel();
		else dialog.getButton(button).performClick();
		// Callbacks posted to the main looper only run once it is idled, so the answer is read
		// after this.
		ShadowLooper.idleMainLooper();
		return _answer;
	}

	@Test
	public void eachAnswerOfTheRecurringDialogReachesTheListenerOnce() {
		// Neutral selects only this occurrence and positive the whole series; the negative button
		// and a plain cancel both end in onCancelled.
		assertEquals("one", _answerTo(DialogInterface.BUTTON_NEUTRAL));
		assertEquals("all", _answerTo(DialogInterface.BUTTON_POSITIVE));
		assertEquals("cancelled", _answerTo(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("cancelled", _answerTo(0));
	}
}
