package com.telnetro.providers.calendars;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Create a recurrence rule for a calendar event.
 * 
 */
@SuppressLint("SimpleDateFormat")
public class ESCalendarEventRecurrenceRule {

	public static final String RECURRENCE_TYPE_NONE                  = "NONE";
	public static final String RECURRENCE_TYPE_DAILY                 = "DAILY";
	public static final String RECURRENCE_TYPE_WEEKLY                = "WEEKLY";
	public static final String RECURRENCE_TYPE_MONTHLY               = "MONTHLY";
	public static final String RECURRENCE_TYPE_YEARLY                = "YEARLY";

	public static final String RECURRENCE_DAY_MONDAY                 = "MO";
	public static final String RECURRENCE_DAY_TUESDAY                = "TU";
	public static final String RECURRENCE_DAY_WEDNESDAY              = "WE";
	public static final String RECURRENCE_DAY_THURSDAY               = "TH";
	public static final String RECURRENCE_DAY_FRIDAY                 = "FR";
	public static final String RECURRENCE_DAY_SATURDAY               = "SA";
	public static final String RECURRENCE_DAY_SUNDAY                 = "SU";

	private static final String _KEY_FREQUENCY                       = "FREQ";
	private static final String _KEY_BYDAY                           = "BYDAY";
	private static final String _KEY_INTERVAL                        = "INTERVAL";
	private static final String _KEY_COUNT                           = "COUNT";
	private static final String _KEY_UNTIL                           = "UNTIL";
	private static final String _KEY_BYMONTHDAY                      = "BYMONTHDAY";
	/**
	 * UNTIL is a UTC time ('Z'), so parsing and formatting set the formatter to UTC.
	 */
	private static final String _DATE_FORMAT                         = "yyyyMMdd'T'HHmmss'Z'";

	////////////////////////////////////////////////////////////////////////////////
	// STATIC FUNCTIONS
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Let's create a empty rule.
	 * 
	 * @return ESCalendarEventRecurrenceRule
	 */
	public static ESCalendarEventRecurrenceRule createEmptyRrule() {
		
		// The empty string sets frequency to NONE, so this rule is unset and its toString returns
		// null.
		ESCalendarEventRecurrenceRule rule = new ESCalendarEventRecurrenceRule("");
		
		return rule;
	}
	
	/**
	 * Let's create a rule based on a rrule string.
	 * 
	 * @return ESCalendarEventRecurrenceRule
	 */
	public static ESCalendarEventRecurrenceRule createRuleFromRrule(String rrule) {

		// Routing null through "" gives frequency NONE rather than null.
		ESCalendarEventRecurrenceRule rule = rrule == null || rrule.length() == 0 ? new ESCalendarEventRecurrenceRule("") : new ESCalendarEventRecurrenceRule(rrule);
		
		return rule;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// OBJECT
	////////////////////////////////////////////////////////////////////////////////
	
	public ArrayList<String> days = new ArrayList<String>();
	public ArrayList<String> monthdays = new ArrayList<String>();
	public String frequency = null;
	public int count = 0;
	public Date untilDate = null;
	public int interval = 1;
	public int dayinterval = 0;
	
	/**
	 * Create a rule from a specific rrule string.
	 * 
	 * @param rrule
	 */
	public ESCalendarEventRecurrenceRule(String rrule) {
		super();

		this.setRecurrenceRule(rrule);
	}
	
	/**
	 * 
	 * @return ESCalendarEventRecurrenceRule
	 */
	@Override
	public ESCalendarEventRecurrenceRule clone() {

		// This copies by round-tripping through toString. That call also clears fields on this
		// rule, and an unset rule clones to an empty one.
		ESCalendarEventRecurrenceRule rule = ESCalendarEventRecurrenceRule.createRuleFromRrule(this.toString());
		
		return rule;
	}
	
	/**
	 * Set recurrence rule (only rrule part!).
	 * 
	 * @param rrule
	 */
	public void setRecurrenceRule(String rrule) {
		
		if (rrule != null) {
			
			// Frequency is reset so that a string without FREQ leaves the rule unset. Other fields
			// are not reset and keep their earlier values when their key is absent.
			this.frequency = ESCalendarEventRecurrenceRule.RECURRENCE_TYPE_NONE;
			String[] r = rrule.split(";");
			
			for (String s : r) {
				String[] r2 = s.split("=");
				
				if (r2[0].equals(_KEY_FREQUENCY)) {
					this.frequency = r2[1];
				} else if (r2[0].equals(_KEY_BYDAY)) {
					String days = r2[1];
					
					// This check depends on FREQ appearing before BYDAY in the string. A monthly
					// "2TU" gives dayinterval 2 and days [TU]. For a single prefixed day only the
					// last two characters are kept as the day, and a prefix that does not parse
					// gives dayinterval 1. Lists and unprefixed days are kept as written.
					if (this.frequency.equals(RECURRENCE_TYPE_MONTHLY)) {
						String tmpDays = r2[1].substring(r2[1].length() - 2);
						String tmp = r2[1].replace(tmpDays, "");
						
						if (tmp.length() > 0 && !tmp.contains(",")) {
							try {
								this.dayinterval = Integer.parseInt(tmp);
							} catch(Exception e) {
								this.dayinterval = 1;
							}
							days = tmpDays;
						}
					}
					this.days = new ArrayList<String>(Arrays.asList(days.split(",")));
				} else if (r2[0].equals(_KEY_INTERVAL)) {
					// A non-numeric INTERVAL or COUNT throws NumberFormatException out of the
					// constructor.
					this.interval = Integer.parseInt(r2[1]);
				} else if (r2[0].equals(_KEY_COUNT)) {
					this.count = Integer.parseInt(r2[1]);
				} else if (r2[0].equals(_KEY_UNTIL)) {
					try {
						// A date-only UNTIL ends with its day, read in UTC as all-day dates are; a
						// date-time without Z is floating, in the phone's time zone.
						if (r2[1].length() == 8) r2[1] += "T235959Z";
						SimpleDateFormat sf = new SimpleDateFormat(r2[1].endsWith("Z") ? _DATE_FORMAT : "yyyyMMdd'T'HHmmss");
						if (r2[1].endsWith("Z")) sf.setTimeZone(TimeZone.getTimeZone("UTC"));
						// An unparseable UNTIL is ignored and the previous untilDate is kept.
						this.untilDate = sf.parse(r2[1]);
					} catch(ParseException e) {
					}
				} else if (r2[0].equals(_KEY_BYMONTHDAY)) {
					String[] ar = r2[1].split(",");
					this.monthdays = new ArrayList<String>(Arrays.asList(ar));
				}
			}
		}
	}
	
	/**
	 * Is this rule set?
	 * 
	 * @return true if set
	 */
	public boolean isSet() {

		return this.frequency != null && !this.frequency.equals(RECURRENCE_TYPE_NONE);
	}
	
	/**
	 * Output rrule string.
	 * 
	 * @return The string
	 */
	@Override
	public String toString() {

		String s = null;
		
		if (this.isSet()) {
			ArrayList<String> rruleArray = new ArrayList<String>();
			rruleArray.add(_KEY_FREQUENCY+"="+this.frequency);
			
			// Producing the string changes this object: monthdays are dropped unless the rule is
			// MONTHLY, and YEARLY also drops days.
			if (!this.frequency.equals(RECURRENCE_TYPE_MONTHLY)) {
				this.monthdays.clear();
			}
			
			if (this.frequency.equals(RECURRENCE_TYPE_YEARLY)) {
				this.days.clear();
			}
			
			// An interval of 1 is the default and is left out of the output.
			if (this.interval > 1) {
				rruleArray.add(_KEY_INTERVAL+"="+this.interval);
			}
			
			if (this.days.size() > 0) {
				String bydayintervaltxt = "";
				if (this.dayinterval != 0) {
					// The dayinterval prefixes the whole joined list, e.g. 2 with [TU] gives
					// "BYDAY=2TU". With several days, only the first one carries the prefix.
					bydayintervaltxt = new StringBuilder().append(this.dayinterval).toString();
				}
				rruleArray.add(_KEY_BYDAY+"="+bydayintervaltxt+TextUtils.join(",", this.days));
			}
			
			if (this.count > 0) {
				rruleArray.add(_KEY_COUNT+"="+this.count);
			}
			
			if (this.untilDate != null) {
				SimpleDateFormat sf = new SimpleDateFormat(_DATE_FORMAT);
				sf.setTimeZone(TimeZone.getTimeZone("UTC"));
				rruleArray.add(_KEY_UNTIL+"="+sf.format(this.untilDate));
			}
			
			if (this.monthdays.size() > 0) {
				rruleArray.add(_KEY_BYMONTHDAY+"="+TextUtils.join(",", this.monthdays));
			}
			
			// Keys come out as FREQ, INTERVAL, BYDAY, COUNT, UNTIL, BYMONTHDAY. FREQ must stay
			// first because parsing BYDAY reads frequency.
			s = TextUtils.join(";", rruleArray);
		}
		
		return s;
	}
}
