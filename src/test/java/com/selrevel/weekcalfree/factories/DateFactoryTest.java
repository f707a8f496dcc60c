package com.selrevel.weekcalfree.factories;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.selrevel.weekcalfree.helpers.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateFactoryTest {

	/**
	 * Each calendar system starts its weeks on its own day and counts them its way: ISO from
	 * Monday with the first week holding four days, US from Sunday, Middle East from Saturday,
	 * simple by day of the year.
	 */
	@Test
	public void eachCalendarSystemCountsWeeksItsWay() {
		PreferenceHelper.init(RuntimeEnvironment.getApplication());
		String[] systems = { "iso", "us", "middleeast", "simple" };
		int[][] expected = { { Calendar.MONDAY, 53, 1 }, { Calendar.SUNDAY, 1, 1 }, { Calendar.SATURDAY, 1, 2 }, { Calendar.MONDAY, 52, 1 } };
		for (int i = 0; i < systems.length; i++) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("settings:calendar:system", systems[i]).commit();
			Calendar day = DateFactory.getCalendarInstance();
			day.set(2026, Calendar.DECEMBER, 28); // a Monday
			int monday = DateFactory.getWeekNumber(day);
			day.set(2026, Calendar.JANUARY, 3); // a Saturday
			int[] found = { day.getFirstDayOfWeek(), monday, DateFactory.getWeekNumber(day) };
			for (int k = 0; k < 3; k++)
				assertEquals(systems[i] + " " + k, expected[i][k], found[k]);
		}
	}
}
