/*
 * Turns paired resource arrays of labels and minute offsets into reminder choices for timed and
 * for all-day events. It also maps the user's default reminders, or a given offset, to one of
 * those choices. The constructor fills both lists once, and every later call only scans them.
 */
package com.selrevel.weekcalfree.factories;

import android.content.Context;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.models.ReminderModel;

import java.util.ArrayList;

public class ReminderFactory {
	public static final int NO_REMINDER = -1;
	private ArrayList<ReminderModel> _list;
	private ArrayList<ReminderModel> _listAllday;
	private Context _context;
	
	
	public ReminderFactory(Context context) {
		_list = new ArrayList<ReminderModel>();
		_listAllday = new ArrayList<ReminderModel>();
		_context = context;
		
		// Index 0 of each values array is skipped, so each list holds one entry fewer than its
		// array. The label is taken from the same index of the label array, so the two arrays must
		// stay aligned. A value that is not a number makes the constructor throw
		// NumberFormatException.
		int i = 0;
		String[] vals = context.getResources().getStringArray(R.array.settings_reminder_values);
		for(String v : vals) {
			if(i > 0) {
				int offset = Integer.parseInt(v);
				_list.add(ReminderModel.createModel(context.getResources().getStringArray(R.array.settings_reminder)[i], offset));
			}
			i++;
		}
		
		
		i = 0;
		vals = context.getResources().getStringArray(R.array.settings_reminder_allday_values);
		for(String v : vals) {
			if(i > 0) {
				int offset = Integer.parseInt(v);
				_listAllday.add(ReminderModel.createModel(context.getResources().getStringArray(R.array.settings_reminder_allday)[i], offset));
			}
			i++;
		}
	}
	
	public ArrayList<ReminderModel> getReminders() {
		return _list;
	}
	
	public ArrayList<ReminderModel> getReminders(boolean allday) {
		return allday ? getAlldayReminders() : getReminders();
	}

	public ArrayList<ReminderModel> getAlldayReminders() {
		return _listAllday;
	}
	
	public ReminderModel getDefaultReminder1() {
		return getDefaultReminder1(false);
	}
	
	public ReminderModel getDefaultReminder2() {
		return getDefaultReminder2(false);
	}
	
	/**
	 * Reads the timed or all-day preference and returns the first list entry with that offset. If
	 * none matches, it builds an unlisted model labelled with the number, a space and the
	 * localized minutes word, for example 45 followed by that word.
	 */
	public ReminderModel getDefaultReminder1(boolean allday) {
		ReminderModel result = null;
		
		int mins = PreferenceHelper.getDefaultEventReminder1();
		if(allday) {
			mins = PreferenceHelper.getDefaultEventAlldayReminder1();
		}
		for(ReminderModel reminder : allday ? _listAllday : _list) {
			if(reminder.getMinutesOffset() == mins) {
				result = reminder;
				break;
			}
		}
		
		//make fallback solution
		if(result == null) {
			result = ReminderModel.createModel(mins + " " + _context.getResources().getString(R.string.minutes), mins);
		}
		
		return result;
	}
	
	/**
	 * Follows the same steps as getDefaultReminder1, but reads the second preference for each
	 * case.
	 */
	public ReminderModel getDefaultReminder2(boolean allday) {
		ReminderModel result = null;
		
		int mins = PreferenceHelper.getDefaultEventReminder2();
		if(allday) {
			mins = PreferenceHelper.getDefaultEventAlldayReminder2();
		}
		for(ReminderModel reminder : allday ? _listAllday : _list) {
			if(reminder.getMinutesOffset() == mins) {
				result = reminder;
				break;
			}
		}
		
		//make fallback solution
		if(result == null) {
			result = ReminderModel.createModel(mins + " " + _context.getResources().getString(R.string.minutes), mins);
		}
		
		return result;
	}
	
	
	/**
	 * Returns a reminder model for a specified number of minutes
	 * returns null if no such reminder exists
	 * @param minutes
	 * @return
	 */
	public ReminderModel getReminderForMinutes(long minutes) {
		return getReminderForMinutes(minutes, false);
	}
	
	/**
	 * Returns a reminder model for a specified number of minutes
	 * returns null if no such reminder exists
	 * @param minutes
	 * @return
	 */
	public ReminderModel getReminderForMinutes(long minutes, boolean allday) {
		// Scans the timed or all-day list chosen by getReminders(allday) and returns the first
		// entry whose int offset equals minutes.
		for(ReminderModel m : getReminders(allday)) {
			if(minutes == m.getMinutesOffset()) {
				return m;
			}
		}
		
		return null;
	}
}
