/*
 * Holds the app-wide Locale, built from the language preference on the first getLocale call or on
 * any setLocale. When a Context is given, or mainActivity is set, setLocale also pushes the locale
 * into that context's resources. reloadLocale reapplies the preference and rebuilds
 * viewPagerBeginCalendar through DateFactory, keeping its old day, month and year.
 */
package com.selrevel.weekcalfree.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.selrevel.weekcalfree.factories.DateFactory;

import java.util.Calendar;
import java.util.Locale;

public class Localization {

	private static Locale _locale = null;

	public static void reloadLocale() {
		reloadLocale(null);
	}

	public static void reloadLocale(Context context) {
		setLocale(PreferenceHelper.getLanguage(), context);

		Calendar originalCal = null;
		// The clone is taken first because the field is replaced next and only the copy keeps the
		// old date.
		if(Globals.viewPagerBeginCalendar != null)
			originalCal = (Calendar) Globals.viewPagerBeginCalendar.clone();
		
		Globals.viewPagerBeginCalendar = DateFactory.getCalendarInstance();
		if(originalCal != null) {
			Globals.viewPagerBeginCalendar.set(Calendar.DAY_OF_MONTH, originalCal.get(Calendar.DAY_OF_MONTH));
			Globals.viewPagerBeginCalendar.set(Calendar.MONTH, originalCal.get(Calendar.MONTH));
			Globals.viewPagerBeginCalendar.set(Calendar.YEAR, originalCal.get(Calendar.YEAR));
			// Resolves the date at once: a weekday set later on a copy then counts from this date's
			// week, not from today's week of the month.
			Globals.viewPagerBeginCalendar.getTimeInMillis();
		}
	}

	public static String getLanguage() {
		String lang = PreferenceHelper.getLanguage();
		// For "_default" only the device's language code is returned, while a stored value such as
		// "pt_BR" comes back unchanged.
		if (lang.equals("_default")) {
			// Get from device settings
			lang = Locale.getDefault().getLanguage();
		}
		return lang;
	}

	public static Locale getLocale() {
		if (_locale == null) {
			// If mainActivity is still null, the locale is built but no resources are updated.
			setLocale(PreferenceHelper.getLanguage());
		}

		return _locale;
	}
	
	public static void setLocale(String lang) {
		setLocale(lang, null);
	}

	public static void setLocale(String lang, Context context) {
		
		if (context == null) {
			context = Globals.mainActivity;
		}

		if (lang.equals("_default")) {
			// Get from device settings
			_locale = Locale.getDefault();
		} else {
			// Example: "pt_BR" gives language pt with country BR, "en" gives a language-only
			// locale, and "a_b_c" splits into three parts, so the whole string is used as the
			// language.
			String[] llang = lang.split("_");
			if (llang.length == 2) {
				_locale = new Locale(llang[0], llang[1]);
			} else {
				_locale = new Locale(lang);
			}
		}

		if (context != null) {
			Log.i("weekcal", "Change localization: " + lang);

			Configuration config = new Configuration();
			config.locale = _locale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
	}
}
