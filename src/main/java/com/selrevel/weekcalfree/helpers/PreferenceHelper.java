/*
 * Reads the app's settings from the default shared preferences, held in static fields that `init`
 * sets and every getter shares. Some getters initialise lazily from `Globals.mainActivity`; if no
 * activity exists, they return a fixed fallback that matches their stored default. Other getters
 * assume `init` already ran. Numeric settings are stored as strings and parsed with
 * `Integer.parseInt`, so a non-numeric stored value throws `NumberFormatException`.
 * `getDefaultCalendarID` can also pick a calendar from `Cache` and write its id back to the
 * preferences.
 */
package com.selrevel.weekcalfree.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrevel.weekcalfree.R;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.utils.ArrayUtils;

public class PreferenceHelper {
	/**
	 * Null until `init` runs; getters without a null check throw `NullPointerException` if called
	 * before that.
	 */
	private static SharedPreferences _manager;
	/**
	 * Needed for resource strings in `getDefaultSpinnerView` and for building a calendar in
	 * `getDefaultCalendarID`.
	 */
	private static Context _context;

	/**
	 * Calling this again replaces both static fields with values for the new context.
	 */
	public static void init(Context context) {
		_context = context;
		_manager = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static boolean isInitialized() {
		return _manager != null;
	}
	
	/**
	 * When uninitialised and no main activity exists, this returns "_default" without touching
	 * preferences; otherwise it initialises from the activity and reads the stored value.
	 */
	public static String getLanguage() {
		if(_manager == null) {
			if(Globals.mainActivity == null) {
				return "_default";
			}
			
			init(Globals.mainActivity);
		}
		
		return _manager.getString("settings:general:language", "_default");
	}
	
	/**
	 * Collects enabled action-menu keys in two passes. Keys in the first array count as enabled
	 * when unset; keys in the second count only when explicitly set true. A key listed in both
	 * arrays is checked once per pass, so when it is unset only the first pass adds it.
	 */
	public static String[] getSelectedActionMenuItems() {
		// `addElementToStringArray` returns a new array, so the result is reassigned on each add.
		String res[] = new String[] {};
		
		String[] availableItems = new String[] { 
			"settings:general:actionmenu:copy",
			"settings:general:actionmenu:cut",
			"settings:general:actionmenu:duplicate", 
			"settings:general:actionmenu:move",
			"settings:general:actionmenu:change_icon",
			"settings:general:actionmenu:change_color",
			"settings:general:actionmenu:share"
		};
		
		for(String ami : availableItems) {
			if(_manager.getBoolean(ami, true)) {
				res = ArrayUtils.addElementToStringArray(res, ami);
			}
		}

        availableItems = new String[] {
                "settings:general:actionmenu:duplicate_edit",
                "settings:general:actionmenu:duplicate_move",
                "settings:general:actionmenu:change_calendar",
                "settings:general:actionmenu:change_icon",
                "settings:general:actionmenu:change_color",
                "settings:general:actionmenu:change_start_to_now",
                "settings:general:actionmenu:change_end_to_now",
				"settings:general:actionmenu:message",
                "settings:general:actionmenu:uploadevent"
        };

        for(String ami : availableItems) {
            if(_manager.getBoolean(ami, false)) {
                res = ArrayUtils.addElementToStringArray(res, ami);
            }
        }
		
		return res;
	}
	
	public static String getDefaultSpinnerView() {
		// Falls back to the localized week string; this dereferences `_context` and so needs
		// `init`.
		return _manager.getString("settings:general:spinnerview", _context.getResources().getString(R.string.week));
	}
	
	public static int getWeekStatsAt() {
		// The value uses the same numbering as `getWeekendDays`, where 2 is Monday.
		return Integer.parseInt(_manager.getString("settings:calendar:weekstartsat", "2"));
	}
	
	/**
	 * Uses numbers with Sunday as 1 and Saturday as 7. With nothing stored, only Saturday and
	 * Sunday are on, giving {7, 1}. Sunday is appended last, so the array is not sorted.
	 */
	public static int[] getWeekendDays() {
		int weekendDays[] = new int[] {};
		
		if(_manager.getBoolean("settings:calendar:weekkenddays:monday", false)) {
			weekendDays = ArrayUtils.addElementToIntegerArray(weekendDays, 2);
		}
		if(_manager.getBoolean("settings:calendar:weekkenddays:tuesday", false)) {
			weekendDays = ArrayUtils.addElementToIntegerArray(weekendDays, 3);
		}
		if(_manager.getBoolean("settings:calendar:weekkenddays:wednesday", false)) {
			weekendDays = ArrayUtils.addElementToIntegerArray(weekendDays, 4);
		}
		if(_manager.getBoolean("settings:calendar:weekkenddays:thursday", false)) {
			weekendDays = ArrayUtils.addElementToIntegerArray(weekendDays, 5);
		}
		if(_manager.getBoolean("settings:calendar:weekkenddays:friday", false)) {
			weekendDays = ArrayUtils.addElementToIntegerArray(weekendDays, 6);
		}
		if(_manager.getBoolean("settings:calendar:weekkenddays:saturday", true)) {
			weekendDays = ArrayUtils.addElementToIntegerArray(weekendDays, 7);
		}
		if(_manager.getBoolean("settings:calendar:weekkenddays:sunday", true)) {
			weekendDays = ArrayUtils.addElementToIntegerArray(weekendDays, 1);
		}
		
		return weekendDays;
	}
	
	/**
	 * Uses the same lazy initialisation as `getLanguage`, falling back to true when there is no
	 * activity.
	 */
	public static boolean getShouldSynchronizeColors() {
		if(_manager == null) {
			if(Globals.mainActivity == null) {
				return true;
			}
			
			init(Globals.mainActivity);
		}
		
		return _manager.getBoolean("settings:general:synchronize_colors", true);
	}
	
	public static boolean getShouldHideWeekNumbers() {
		return _manager.getBoolean("settings:calendar:hideweeknumbers", false);	
	}
	
	public static String getSystem() {
		return _manager.getString("settings:calendar:system", "iso");
	}
	
	public static int getDayStartsAt() {
		// Default start hour 8; `getDayEndsAt` defaults to 18.
		return Integer.parseInt(_manager.getString("settings:dayweek:daystartsat", "8"));
	}
	
	public static int getDayEndsAt() {
		return Integer.parseInt(_manager.getString("settings:dayweek:dayendssat", "18"));
	}
	
	public static boolean getOnlyShowDaytimeHours() {
		return _manager.getBoolean("settings:dayweek:onlyshowdaytimehours", false);
	}
	
	public static boolean getWeekViewAlwaysUseBlackText() {
		return _manager.getBoolean("settings:views:dayweek:alwaysuseblacktext", false);
	}
	
	public static boolean getWeekViewHighlightCurrentDay() {
		return _manager.getBoolean("settings:views:dayweek:highlightcurrentday", true);
	}
	
	public static boolean getWeekViewDarkenWeekendDays() {
		return _manager.getBoolean("settings:views:dayweek:darkenweekenddays", true);
	}
	
	public static boolean getWeekViewShowLongEventsAsAllDay() {
		return _manager.getBoolean("settings:views:dayweek:longeventsasallday", true);
	}
	
	/**
	 * Does not initialise lazily; when uninitialised it returns 60, the same as the stored
	 * default.
	 */
	public static int getDefaultEventDuration() { 
		if(_manager == null) {
			return 60;
		}
		return Integer.parseInt(_manager.getString("settings:newevents:newevent:defaultduration", "60"));		
	}
	
	public static boolean getDefaultEventDurationIsAllDay() { 
		if(_manager != null) {
			return _manager.getBoolean("settings:newevents:newevent:defaultduration:isAllDay", false);
		} else {
			return false;
		}
	}
	
	/**
	 * Lazy initialisation as in `getLanguage`; each reminder getter's fallback equals its stored
	 * default.
	 */
	public static int getDefaultEventReminder1() { 
		if(_manager == null) {
			if(Globals.mainActivity == null) {
				return 15;
			}
			
			init(Globals.mainActivity);
		}
		return Integer.parseInt(_manager.getString("settings:newevents:newevent:defaultreminder1", "15"));
	}

	public static int getDefaultEventReminder2() {
		if(_manager == null) {
			if(Globals.mainActivity == null) {
				return -1;
			}
			
			init(Globals.mainActivity);
		}
		return Integer.parseInt(_manager.getString("settings:newevents:newevent:defaultreminder2", "-1"));
	}

	public static int getDefaultEventAlldayReminder1() { 
		if(_manager == null) {
			if(Globals.mainActivity == null) {
				// -60 * 8 equals -480, matching the stored default string below, so both paths
				// agree.
				return -60 * 8;
			}
			
			init(Globals.mainActivity);
		}
		return Integer.parseInt(_manager.getString("settings:newevents:newevent:defaultalldayreminder1", "-480"));
	}

	public static int getDefaultEventAlldayReminder2() {
		if(_manager == null) {
			if(Globals.mainActivity == null) {
				return -1;
			}
			
			init(Globals.mainActivity);
		}
		return Integer.parseInt(_manager.getString("settings:newevents:newevent:defaultalldayreminder2", "-1"));
	}

	/**
	 * Resolves -1 (unset) to a real calendar. With no cached calendars, it creates an
	 * `ESCalendar`, names it, and returns its id without storing it. Otherwise it prefers the
	 * first editable calendar over the first one and stores the choice. Example: calendars [id 3
	 * not editable, id 7 editable] give 7, saved as "7".
	 */
	public static int getDefaultCalendarID() {
		if(_manager == null) {
			if(Globals.mainActivity == null) {
				return -1;
			}
			
			init(Globals.mainActivity);
		}
	
		int id = Integer.parseInt(_manager.getString("settings:newevents:newevent:defaultcalendar", Integer.toString(-1)));
		
		if(id == -1) {
			if(Cache.calendars.getCalendars().size() == 0) {
				//no calendars found, create a new one
				ESCalendar cal = new ESCalendar(_context);
				
				cal.name = "Default calendar";
				
				id = cal.id;
			} else {
				// Kept as the result when no calendar is editable.
				id = Cache.calendars.getCalendars().get(0).id;
				
				//look for an editable calendar
				for(int i = 0; i < Cache.calendars.getCalendars().size(); i++) {
					ESCalendar cal = Cache.calendars.getCalendars().get(i);
					
					if(cal.isEditable()) {
						id = cal.id;
						break;
					}
				}
				
				//store the calendar so we don't need to do this search again
				_manager.edit().putString("settings:newevents:newevent:defaultcalendar", id + "").commit();
			}
		}
		
		return id;
	}
	
	public static int getDefaultColor() {
		// The default string parses to the int -20000000.
		return Integer.parseInt(_manager.getString("settings:newevents:newevent:defaultcolor", "-20000000"));
	}
	
	public static boolean getShouldShowTimeInEventViews() {
		return _manager.getBoolean("settings:views:dayweek:showtimeinevents", true);
	}
	
	//Agenda view
	public static String getAgendaViewDirection() {
		return _manager.getString("settings:views:agendaview:direction", "updown");
	}
	
	public static boolean getShouldShowTimeInAgendaEventViews() {
		return _manager.getBoolean("settings:views:agendaview:showtimeinevents", true);
	}
}
