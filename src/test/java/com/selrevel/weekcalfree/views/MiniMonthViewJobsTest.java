/*
 * Opens the mini-month page after adding an event and checks the upgrade overlay over it. The
 * overlay is the container's second child and has the page's size. It swallows a long press, so no
 * popup appears. Its button starts a view intent whose data must begin with a store page address.
 */
package com.selrevel.weekcalfree.views;

import static com.selrevel.weekcalfree.activities.UserSteps.launch;
import static com.selrevel.weekcalfree.views.ViewJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.Start;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.freemium.FreemiumOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MiniMonthViewJobsTest {

	/**
	 * In this free build the mini-month lies behind the upgrade overlay, which covers the page and
	 * takes its touches (holding a day offers no new event); its button opens the full version's store
	 * page.
	 */
	@Test
	public void miniMonthShowsTheUpgradeOverlayWhoseButtonOpensTheStore() throws Exception {
		WeekCalActivity main = launch();
		add("Dentist", day(0, 10), 1);
		show(main, R.string.minimonth);
		Start.screenshot(main, "target/minimonth.png");

		View page = ((MiniMonthView) main.getCurrentView()).getView();
		// Index 1 is drawn above child 0, the mini-month itself.
		View overlay = ((ViewGroup) page.findViewById(R.id.miniMonthViewContainer)).getChildAt(1);
		assertTrue(overlay instanceof FreemiumOverlay);
		// Comparing size strings reports both dimensions in one failure message.
		assertEquals(page.getWidth() + "x" + page.getHeight(), overlay.getWidth() + "x" + overlay.getHeight());
		hold(overlay, 800);
		// An 800 ms hold reaches no day cell, so no popup is shown.
		assertNull(popup());

		tap(overlay.findViewById(R.id.freemium_denied_overlay_button));
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// A prefix check with the data as the message leaves the query after '&' free.
		assertTrue(market.getDataString(), market.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.selrevel.weekcal&"));
	}
}
