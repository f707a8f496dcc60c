/*
 * Sets Globals.viewPagerBeginCalendar to a fixed date and reads the header text for a view name
 * and a page offset. Setup loads the settings helper and the locale from the default preferences,
 * so titles come out in English; teardown clears the preferences and resets the begin date to now,
 * so no test leaves its settings or date to the next.
 */
package com.selrevel.weekcalfree.factories;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The header title of each pager page (DateFactory.getSpinnerCalculatedDate): the page's offset
 * from the begin date, counted in the view's unit.
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderTitleTest {
	private final Application _app = RuntimeEnvironment.getApplication();

	@Before
	public void englishFromTheDefaults() {
		PreferenceHelper.init(_app);
		Localization.reloadLocale(_app);
	}

	@After
	public void today() {
		PreferenceManager.getDefaultSharedPreferences(_app).edit().clear().commit();
		Globals.viewPagerBeginCalendar = DateFactory.getCalendarInstance();
	}

	@Test
	public void eachViewCountsPagesInItsUnit() {
		begin(2026, Calendar.DECEMBER, 16); // a Wednesday
		assertEquals("Thursday, December 17, 2026", title(R.string.day, 1));
		assertEquals("Week 51, December 2026", title(R.string.week, 0));
		// Agenda pages count weeks: 16 December plus three weeks is 6 January 2027, which falls in
		// week 1 of January 2027.
		assertEquals("Week 1, January 2027", title(R.string.agenda, 3));
		assertEquals("November 2026", title(R.string.month, -1));
		assertEquals("January 2027", title(R.string.minimonth, 1));
		// The list view's title is its own name, whatever the page.
		assertEquals(_app.getString(R.string.list), title(R.string.list, 4));
	}

	@Test
	public void weekTitlesFollowTheWeekStartAndTheWeekCounting() {
		// hidden week numbers give the dates of the page's week, here from Sunday
		PreferenceManager.getDefaultSharedPreferences(_app).edit().putBoolean("settings:calendar:hideweeknumbers", true)
				.putString("settings:calendar:weekstartsat", "1").commit();
		begin(2026, Calendar.DECEMBER, 16);
		// 16 December 2026 is a Wednesday, so with weeks from Sunday its week runs from the 13th
		// to the 19th.
		assertEquals("Dec 13, 2026 - Dec 19, 2026", title(R.string.week, 0));

		// simple counting: 1 to 7 January make week 1, after week 53 of the year before
		PreferenceManager.getDefaultSharedPreferences(_app).edit().clear().putString("settings:calendar:system", "simple").commit();
		begin(2030, Calendar.JANUARY, 7); // a Monday
		assertEquals("Week 1, January 2030", title(R.string.week, 0));
		// Page -1 is 31 December 2029, day 365 of the year; seven-day blocks from 1 January put
		// days 358 to 364 in week 52 and day 365 in week 53.
		assertEquals("Week 53, December 2029", title(R.string.week, -1));
	}

	/**
	 * The instance comes from DateFactory, whose first day of the week follows the calendar-system
	 * setting, so it is made after each test stores its settings.
	 */
	private static void begin(int year, int month, int day) {
		Globals.viewPagerBeginCalendar = DateFactory.getCalendarInstance();
		Globals.viewPagerBeginCalendar.setTime(new GregorianCalendar(year, month, day, 9, 30).getTime());
	}

	/**
	 * view is a string resource id; the view's name text, not the id, is what
	 * getSpinnerCalculatedDate receives.
	 */
	private String title(int view, int page) {
		return DateFactory.getSpinnerCalculatedDate(_app, _app.getString(view), page);
	}
}
