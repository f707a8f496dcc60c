/*
 * Inserts a read-only calendar and then an owner calendar into the calendar provider, rebuilds the
 * calendar cache and initializes PreferenceHelper. It then checks that the default calendar is the
 * second one and that its id is stored in preferences as a string.
 */
package com.selrevel.weekcalfree.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.telnetro.providers.calendars.ESCalendars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

	/**
	 * With no default calendar chosen, new events go to the first calendar that can be written
	 * (a read-only one is passed over), and that choice is stored.
	 */
	@Test
	public void defaultCalendarIsTheFirstWritableOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.install();
		// The platform accepts inserts into Calendars only from a sync adapter, so the URI carries
		// the caller-is-sync-adapter flag plus the account name and type.
		Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google").build();
		// The read-only calendar is inserted first and so gets the lower id, which the default
		// choice must pass over.
		for (int access : new int[] { CalendarContract.Calendars.CAL_ACCESS_READ, CalendarContract.Calendars.CAL_ACCESS_OWNER }) {
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
			values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
			values.put(CalendarContract.Calendars.NAME, "calendar " + access);
			values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, access);
			app.getContentResolver().insert(calendars, values);
		}
		// The cache is replaced before init so that PreferenceHelper sees the two calendars
		// inserted above.
		Cache.calendars = new ESCalendars(app);
		PreferenceHelper.init(app);

		// On a fresh provider the ids follow insert order, 1 then 2, so 2 is the owner calendar.
		assertEquals(2, PreferenceHelper.getDefaultCalendarID());
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("settings:newevents:newevent:defaultcalendar", null));
	}
}
