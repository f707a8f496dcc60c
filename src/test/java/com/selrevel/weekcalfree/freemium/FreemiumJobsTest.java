package com.selrevel.weekcalfree.freemium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Spinner;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.UserSteps;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.helpers.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.Device;

/**
 * The free build's prompts: the share popup every tenth launch, the rate-us popup every
 * twenty-fifth, the upgrade overlays' market link, and the nag screen behind its 2013 date.
 */
@RunWith(RobolectricTestRunner.class)
public class FreemiumJobsTest {
	private static final String MARKET = "https://play.google.com/store/apps/details?id=com.selrevel.weekcal&";

	private Application _app;
	private WeekCalActivity _main;

	@Before
	public void launch() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		_main = UserSteps.launch();
		shadowOf(_app).clearNextStartedActivities();
	}

	@Test
	public void sharePopupAtTheNinthLaunchRatePopupAtTheTwentyFourthAndUpgradeOverlaysOpenTheMarket() throws Exception {
		for (int launch = 1; launch < 9; launch++)
			leaveAndReturn(true);
		assertEquals(Collections.emptyList(), popups());
		leaveAndReturn(true);
		assertEquals(Collections.singletonList(R.id.freemium_facebook_share_button), popups());
		click(R.id.freemium_facebook_share_button);
		Intent chooser = shadowOf(_app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(chooser.<Intent> getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("https://play.google.com/store/apps/details?id=com.selrevel.weekcalfree&"));
		click(R.id.freemium_social_media_share_close_button);
		assertEquals(Collections.emptyList(), popups());

		for (int launch = 10; launch < 24; launch++)
			leaveAndReturn(true);
		click(R.id.freemium_social_media_share_close_button); // the 19th launch's share popup
		assertEquals(Collections.emptyList(), popups());
		leaveAndReturn(true);
		assertEquals(Collections.singletonList(R.id.freemium_rateus_button), popups());
		click(R.id.freemium_rateus_button);
		assertTrue(shadowOf(_app).getNextStartedActivity().getDataString().startsWith(MARKET));

		// the upgrade overlays: Options menu and Delete on the bottom bar, and the Mini-month page
		new FreemiumDownloadOverlay(Globals.mainActivity);
		click(R.id.freemium_denied_overlay_button);
		assertTrue(shadowOf(_app).getNextStartedActivity().getDataString().startsWith(MARKET));
		((Spinner) _main.findViewById(R.id.headerSpinner)).setSelection(3);
		Device.run(500);
		_main.findViewById(R.id.miniMonthViewContainer).findViewById(R.id.freemium_denied_overlay_button).performClick();
		assertTrue(shadowOf(_app).getNextStartedActivity().getDataString().startsWith(MARKET));
	}

	/**
	 * Only leaving the app counts as a launch, and only a return after it asks; a launch count both
	 * rules pick shows both popups; the nag screen's day passes unseen after its 2013 date.
	 */
	@Test
	public void launchCountRules() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(_app).edit().putInt(Globals.FreemiumLaunchCountKey, 8).commit();
		leaveAndReturn(false);
		assertEquals(8, PreferenceManager.getDefaultSharedPreferences(_app).getInt(Globals.FreemiumLaunchCountKey, -1));
		assertEquals(Collections.emptyList(), popups());

		PreferenceManager.getDefaultSharedPreferences(_app).edit().putInt(Globals.FreemiumLaunchCountKey, 48).commit();
		leaveAndReturn(true);
		assertEquals(Arrays.asList(R.id.freemium_rateus_button, R.id.freemium_facebook_share_button), popups());
		click(R.id.freemium_social_media_share_close_button);
		click(R.id.freemium_social_media_share_close_button);
		leaveAndReturn(false);
		assertEquals(Collections.emptyList(), popups());

		PreferenceManager.getDefaultSharedPreferences(_app).edit().putString(Globals.showNogScreenOnDateKey, new Date().toString()).commit();
		leaveAndReturn(true);
		assertEquals(50, PreferenceManager.getDefaultSharedPreferences(_app).getInt(Globals.FreemiumLaunchCountKey, -1));
		assertEquals(Collections.emptyList(), popups());
	}

	/**
	 * The user goes to another app (or to another screen of this one) and comes back; the phone
	 * reports the task on top when the main screen pauses.
	 */
	private void leaveAndReturn(boolean toAnotherApp) {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = toAnotherApp ? new ComponentName("com.android.launcher", "com.android.launcher.Launcher")
				: new ComponentName(_app, WeekCalActivity.class);
		shadowOf((ActivityManager) _app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
		instrumentation.callActivityOnPause(_main);
		instrumentation.callActivityOnStop(_main);
		instrumentation.callActivityOnRestart(_main);
		instrumentation.callActivityOnStart(_main);
		instrumentation.callActivityOnResume(_main);
		Device.run(100);
	}

	/** The prompts showing, by their main button, in the order they opened. */
	private static List<Integer> popups() {
		List<Integer> shown = new ArrayList<Integer>();
		for (View window : WindowManagerGlobal.getInstance().getWindowViews())
			for (int button : new int[] { R.id.freemium_rateus_button, R.id.freemium_facebook_share_button, R.id.freemium_nagscreen_download_button })
				if (window.findViewById(button) != null)
					shown.add(button);
		return shown;
	}

	/** Clicks a button of the popup opened last that has it. */
	private static void click(int button) {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--)
			if (windows.get(i).findViewById(button) != null) {
				windows.get(i).findViewById(button).performClick();
				Device.run(100);
				return;
			}
		throw new AssertionError("no popup shows " + button);
	}
}
