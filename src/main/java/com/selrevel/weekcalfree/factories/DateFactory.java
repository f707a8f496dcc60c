package com.selrevel.weekcalfree.factories;

import android.annotation.SuppressLint;
import android.content.Context;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class DateFactory {
	
	/**
	 * The title for the page "difference" steps away from Globals.viewPagerBeginCalendar, which is
	 * cloned so the shared value is not moved. The type is matched case-insensitively against
	 * localized strings; an unknown type returns "".
	 */
	public static String getSpinnerCalculatedDate(Context context,	String type, int difference) {
		String returnStr = "";
		Calendar cNow = (Calendar) Globals.viewPagerBeginCalendar.clone();

		String[] viewArray = context.getResources().getStringArray(R.array.spinner_types_array);

		if (type.equalsIgnoreCase(context.getResources().getString(R.string.day)) || type.equalsIgnoreCase(viewArray[0])) {
			cNow.add(Calendar.DAY_OF_YEAR, difference);
			DateFormat df = DateFormatter.getInstance(DateFormat.FULL);
			returnStr = df.format(cNow.getTime());
		} else if (type.equalsIgnoreCase(context.getResources().getString(R.string.week)) || type.equalsIgnoreCase(context.getResources().getString(R.string.agenda))) {
			cNow.add(Calendar.WEEK_OF_YEAR, difference);
			// Moves to the configured first weekday within the same calendar week.
			cNow.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getWeekStatsAt());

			if(PreferenceHelper.getShouldHideWeekNumbers()) {
				Calendar tmpCal = (Calendar)Globals.viewPagerBeginCalendar.clone();
				tmpCal.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getWeekStatsAt());

				// If the start weekday lies after the begin date, that date belongs to the
				// previous week, so step back one week.
				if(tmpCal.after(Globals.viewPagerBeginCalendar)) {
					cNow.add(Calendar.WEEK_OF_YEAR, -1);
				}

				DateFormat df = DateFormatter.getInstance(DateFormat.MEDIUM);
				String d1 = df.format(cNow.getTime());
				// The next week's start minus one day gives the last day, e.g. "Mon 3 - Sun 9".
				cNow.add(Calendar.WEEK_OF_YEAR, 1);
				cNow.add(Calendar.DAY_OF_MONTH, -1);
				String d2 = df.format(cNow.getTime());
				returnStr = (d1 + " - " + d2);
			}
			else {
				DateFormatter df = new DateFormatter("MMMM yyyy");
				int weeknr = DateFactory.getWeekNumber(cNow);
				returnStr = context.getString(R.string.week) + " " + weeknr + ", " + df.format(cNow.getTime());
			}

		} else if (type.equalsIgnoreCase(context.getResources().getString(R.string.month)) || type.equalsIgnoreCase(context.getResources().getString(R.string.minimonth))) {
			cNow.add(Calendar.MONTH, difference);
			DateFormatter df = new DateFormatter("MMMM yyyy");
			returnStr = df.format(cNow.getTime());
			// As a side effect, month views also store the computed month in
			// Globals.rememberMeDate.
			Globals.rememberMeDate = cNow;
		} else if (type.equalsIgnoreCase(context.getResources().getString(R.string.list))){
			returnStr = context.getResources().getString(R.string.list);
		}

		return returnStr;
	}
	
	/**
	 * The locale determines the first day of the week and the week numbering. Germany is used
	 * unless preferences are initialized and name another system.
	 */
	public static Calendar getCalendarInstance() {
		Locale loc = Locale.GERMANY;
		if(PreferenceHelper.isInitialized()) {
			if(PreferenceHelper.getSystem().equals("us")) {
				loc = Locale.US;
			}
			else if(PreferenceHelper.getSystem().equals("middleeast")) {
				loc = new Locale("fa", "IR");
			}
		}
		Calendar cal = Calendar.getInstance(loc);
		
		return cal;
	}
	
	public static int getWeekNumber(Calendar cal) {
		int weekNr = 0;
		if(PreferenceHelper.isInitialized() && PreferenceHelper.getSystem().equals("simple")) {
			// simple week counting without common sense of years
			int day = cal.get(Calendar.DAY_OF_YEAR);
			// Integer division: days 1–6 give week 1, day 7 gives week 2, and day 365 gives week
			// 53.
			weekNr = (int)Math.floor(day/7)+1;
		}
		else {
			// locale-based counting
			weekNr = cal.get(Calendar.WEEK_OF_YEAR);
		}		
		
		return weekNr;
	}
	    
    public static ArrayList<String> getThisWeek() {
    	
    	ArrayList<String> daysThisWeek = new ArrayList<String>();
    	Calendar cNow = getCalendarInstance();
    	DateFormatter df = new DateFormatter("EEE dd");
    	cNow.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getWeekStatsAt());
    	
    	// Leaves a blank first entry so the day labels start at index 1.
    	daysThisWeek.add("");
    	for (int i = 0; i<7; i++) {	    		
    		daysThisWeek.add(df.format(cNow.getTime()).toUpperCase());
    		cNow.add(Calendar.DAY_OF_YEAR, 1);
    	}
    	
    	return daysThisWeek;
    }
    
    
    public static ArrayList<String> getWeekWithDifference(int difference, int weekLength) {
    	
    	ArrayList<String> week = new ArrayList<String>();
    	Calendar cNow = getCalendarInstance();
    	DateFormatter df = new DateFormatter("EE dd");
    	// Shifts the week first, then snaps to the configured first weekday.
    	cNow.add(Calendar.WEEK_OF_YEAR, difference);
    	cNow.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getWeekStatsAt());
    	
    	week.add("");
    	for (int i = 0; i<weekLength; i++) {	    		
    		week.add(df.format(cNow.getTime()).toUpperCase());
    		cNow.add(Calendar.DAY_OF_YEAR, 1);
    	}
    	
    	return week;
    }
    
    
    public static ArrayList<String> getWeekIDsWithDifference(int difference, int weekLength) {
    	
    	ArrayList<String> week = new ArrayList<String>();
    	Calendar cNow = getCalendarInstance();
    	// yyyyMMdd gives eight-digit ids that sort in date order.
    	DateFormatter df = new DateFormatter("yyyyMMdd");
    	cNow.add(Calendar.WEEK_OF_YEAR, difference);
    	cNow.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getWeekStatsAt());
    	
    	week.add("");
    	for (int i = 0; i<weekLength; i++) {	    		
    		week.add(df.format(cNow.getTime()));
    		cNow.add(Calendar.DAY_OF_YEAR, 1);
    	}
    	
    	return week;
    }
    
    
    /**
     * Type 0 returns the display label; any other value returns the yyyyMMdd id.
     */
    public static ArrayList<String> getDayInfoWithDifference(int difference, int type) {
    	
    	ArrayList<String> day = new ArrayList<String>();
    	
    	day.add("");
    	
    	DateFormatter dfID = new DateFormatter("yyyyMMdd");
    	DateFormatter df = new DateFormatter("EE dd");
    	Calendar cNow = getCalendarInstance();
    	cNow.add(Calendar.DAY_OF_YEAR, difference);
    	
    	if(type == 0)
    		day.add(df.format(cNow.getTime()));
    	else
    		day.add(dfID.format(cNow.getTime()));
    	
    	return day;
    }
    
    
    public static ArrayList<String> allHoursInADay() {
    	
    	boolean hour24 = true;
    	// Without mainActivity, 24-hour format is assumed.
    	if(Globals.mainActivity != null && !android.text.format.DateFormat.is24HourFormat(Globals.mainActivity)) {
    		hour24 = false;
    	}
    	
    	ArrayList<String> allHours = new ArrayList<String>();
    	DateFormatter df = new DateFormatter(hour24 ? "HH:mm" : "h:mm aa");
    	Calendar cNow = getCalendarInstance();
    	// Starts at midnight and gives 24 hourly labels, "00:00" to "23:00" or "12:00 AM" to
    	// "11:00 PM".
    	cNow.set(Calendar.HOUR_OF_DAY, 0);
    	cNow.set(Calendar.MINUTE, 0);
    	cNow.set(Calendar.SECOND, 0);
    	cNow.set(Calendar.MILLISECOND, 0);
    	
    	for (int i = 0; i<24; i++) {	    		
    		allHours.add(df.format(cNow.getTime()));
    		cNow.add(Calendar.HOUR_OF_DAY, 1);
    	}
    	
    	return allHours;
    }
    
    public static int getMinutesTillNow() {
    	Calendar cNow = getCalendarInstance();
    	
    	int hours = cNow.get(Calendar.HOUR_OF_DAY);
    	int minutes = cNow.get(Calendar.MINUTE);
    	 	
    	return hours*60 + minutes;
    }
    
    
    public static String getDateFormattedString(Date date, String format) {
    	DateFormatter df = new DateFormatter(format);
    	
    	return df.format(date); 
    }
    
    
    public static int getHoursFromDate(Date date) {
    	Calendar cal = getCalendarInstance();
    	cal.setTime(date);
    	return cal.get(Calendar.HOUR_OF_DAY);
    }
    
    public static int getMinutesFromDate(Date date) {
    	Calendar cal = getCalendarInstance();
    	cal.setTime(date);
    	return cal.get(Calendar.MINUTE);
    }
    
    
    public static int fromMillisecondsToMinutes(long milliseconds) {
    	// Truncates: 90,000 ms gives 1.
    	int minutes = (int)(milliseconds / (1000*60)); // calculates the milliseconds into minutes
    	return minutes;
    }
    
    
    public static int fromMillisecondsToDays(long milliseconds) {
    	// A day is 86,400,000 ms, which fits in an int. Partial days are dropped: 129,600,000 ms
    	// (1.5 days) gives 1.
    	int days = (int)(milliseconds / (1000*60*60*24));
    	return days;
    }
    
    
    boolean isOdd( int val ) { 
        return ( (val & 0x01) != 0 ); 
     }
}
