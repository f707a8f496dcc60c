/*
 * Tests for the tour screen that opens at launch. The first test runs a fresh install: it checks
 * the page order, that Previous is disabled on page one, that the two share buttons start intents
 * with the expected data URIs, and that the Next label switches between NEXT and CLOSE. The second
 * test seeds the preferences an older version leaves behind, then checks that the tour opens on
 * the update page and that closing it stores the current version. The helpers at the end compare
 * pages by the resource id each image was loaded from.
 */
package com.selrevel.weekcalfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

/**
 * The What's New tour the start opens on a first launch and after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewJobsTest {

	@Test
	public void firstLaunchTourPagesAndLinks() throws Exception {
		Device.install();
		// The list `Device.launch()` returns holds the started activities, and the tour is at
		// index 2.
		WhatsNewActivity tour = (WhatsNewActivity) Device.launch().get(2);
		View previous = tour.findViewById(R.id.whatsnew_previous);
		View next = tour.findViewById(R.id.whatsnew_next);
		assertEquals(R.drawable.img_whatsnew_1, image(tour));
		assertFalse(previous.isEnabled());

		// Each click queues one intent, and `nextStarted` takes it off the queue, so each
		// assertion checks only that click's intent.
		tour.findViewById(R.id.whatsnew_buttons_0_twitter).performClick();
		assertEquals("twitter://post?message=Planning my week with Week Calendar on my " + Build.MODEL, nextStarted());
		tour.findViewById(R.id.whatsnew_buttons_0_facebook).performClick();
		assertEquals("fb://page/000000000000000", nextStarted());

		// These are the four pages after the first, in order; the share-button group belongs to
		// page one, so it must be gone on every later page.
		for (int page : new int[] { R.drawable.img_whatsnew_store, R.drawable.img_whatsnew_2, R.drawable.img_whatsnew_3, R.drawable.img_whatsnew_5 }) {
			next.performClick();
			assertEquals(page, image(tour));
			assertEquals(View.GONE, tour.findViewById(R.id.whatsnew_buttons_0).getVisibility());
		}
		assertEquals("CLOSE", label(next));
		previous.performClick();
		assertEquals(R.drawable.img_whatsnew_3, image(tour));
		assertEquals("NEXT", label(next));
		// From page three, this click returns to the last page, so the screen is not finishing;
		// the second click hits CLOSE and finishes it.
		next.performClick();
		assertFalse(tour.isFinishing());
		next.performClick();
		assertTrue(tour.isFinishing());
	}

	@Test
	public void updateTourAfterAnOlderVersion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// what an older version left behind
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Globals.APP_VERSION_KEY, "0.9").putBoolean("1stlaunch:0.9", true).commit();
		Device.install();
		WhatsNewActivity tour = (WhatsNewActivity) Device.launch().get(2);
		// A stored older version switches the tour to its update path: the update page, then the
		// store page, which is already last and so reads CLOSE.
		assertEquals(R.drawable.img_whatsnew_update, image(tour));
		tour.findViewById(R.id.whatsnew_next).performClick();
		assertEquals(R.drawable.img_whatsnew_store, image(tour));
		assertEquals("CLOSE", label(tour.findViewById(R.id.whatsnew_next)));
		tour.findViewById(R.id.whatsnewCloseButton).performClick();
		assertTrue(tour.isFinishing());
		assertEquals(app.getString(R.string.app_version), PreferenceManager.getDefaultSharedPreferences(app).getString(Globals.APP_VERSION_KEY, null));
	}

	private static int image(WhatsNewActivity tour) {
		// `getCreatedFromResId` gives the drawable resource the image was inflated from, so pages
		// are compared by id rather than by pixels.
		return shadowOf(((ImageView) tour.findViewById(R.id.whatsnewImage)).getDrawable()).getCreatedFromResId();
	}

	private static String nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString();
	}

	/**
	 * Searches depth-first and returns the first TextView's text found under the view, or null if
	 * there is none; the loop stops as soon as a text is found.
	 */
	private static String label(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		String text = null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && text == null; i++)
			text = label(((ViewGroup) view).getChildAt(i));
		return text;
	}
}
