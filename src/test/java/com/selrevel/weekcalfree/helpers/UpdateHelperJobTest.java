/*
 * Launches the app, waits for the news alert, checks its message, presses OK and checks the VIEW
 * intent it starts. It then launches a second time and lets time pass, to confirm that no new
 * dialog replaces the first notice.
 */
package com.selrevel.weekcalfree.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Device;

/**
 * When the main screen starts, the update notice for this app version is fetched from the
 * stand-in update server and shown once; OK opens its link.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateHelperJobTest {

	@Test
	public void updateNoticeShowsOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.install();
		Device.launch();
		// The notice arrives asynchronously and other dialogs may show first, so the test polls
		// until the latest dialog is an AlertDialog with this title.
		Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Week Calendar news".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals("The calendar store now has Dutch holidays and Formula 1.", shadowOf(notice).getMessage().toString());
		// Drains the activities started during launch, so that the next one read is the link
		// opened by OK.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.run(100);
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://updates.example/weekcal/", link.getDataString());

		Device.launch();
		// Sixty rounds of 25 ms give about 1.5 seconds of real and device time for a second notice
		// to appear if one were going to.
		for (int i = 0; i < 60; i++) {
			Thread.sleep(25);
			Device.run(25);
		}
		// The latest dialog is still the same object, so the second launch showed no notice.
		assertSame(notice, ShadowDialog.getLatestDialog());
	}
}
