/*
 * Lets the user pick how an event repeats (none, daily, weekly, monthly or yearly) by editing the
 * static rule edittedRecurrenceRule, which must be set before this screen starts because onResume
 * reads its frequency directly. Five checkbox preferences act as a radio group through
 * selectCheckbox. Daily and yearly intervals are chosen in list dialogs here, while weekly and
 * monthly editing open other screens that read the same static rule. onResume re-syncs the
 * checkboxes from the rule, so changes those screens leave behind show up on return. The close
 * button hands a clone of the rule to InputActivity, and the back button leaves without handing
 * anything over.
 */
package com.selrevel.weekcalfree.activities.preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.Localization;
import com.telnetro.providers.calendars.ESCalendarEventRecurrenceRule;
import com.telnetro.utils.ArrayUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class InputRecurrencePreferences extends PreferenceActivity{
	/**
	 * Static so the weekly screen can read it in its onCreate and replace it when its done button
	 * is pressed.
	 */
	public static ESCalendarEventRecurrenceRule edittedRecurrenceRule;
	private CheckBoxPreference _noRecurrenceCheckbox;
	private CheckBoxPreference _dailyRecurrenceCheckbox;
	private CheckBoxPreference _weeklyRecurrenceCheckbox;
	private CheckBoxPreference _monthlyRecurrenceCheckbox;
	private CheckBoxPreference _yearlyRecurrenceCheckbox;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers in ActivityHelper's shared list; onDestroy removes it again.
		ActivityHelper.activities.add(this);
		addPreferencesFromResource(R.xml.inputview_recurring);
		// The layout supplies the back and close buttons looked up below; the weekly screen uses
		// the same layout.
		setContentView(R.layout.recurring_events);
		
		findViewById(R.id.btnBackRecurrence).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {finish();}});
		findViewById(R.id.btnCloseRecurrence).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this button commits the edit, handing InputActivity a clone rather than the
				// static object itself.
				InputActivity.edittingRecurrenceRule = edittedRecurrenceRule.clone();
				finish();
			}});
		
		this._noRecurrenceCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("recurrenceNoRecurrence");
		this._dailyRecurrenceCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("recurrenceDaily");
		this._weeklyRecurrenceCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("recurrenceWeekly");
		this._monthlyRecurrenceCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("recurrenceMonthly");
		this._yearlyRecurrenceCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("recurrenceYearly");
		
		// One listener serves all five checkboxes and dispatches on which one changed. It returns
		// false, so the framework never applies the toggle itself. A box becomes checked only
		// through selectCheckbox: at once for no recurrence, after a dialog's OK for daily and
		// yearly, or in onResume after a sub-screen returns.
		Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (preference.equals(_dailyRecurrenceCheckbox)) {
					_pickDailyRecurrence();
				} else if (preference.equals(_weeklyRecurrenceCheckbox)) {
					// The weekly screen works on a clone and, on done, replaces the static rule
					// with one whose frequency is WEEKLY; onResume then checks the weekly box.
					Intent intent = new Intent(getBaseContext(), InputRecurrenceWeekPreference.class);
					startActivity(intent);
				} else if (preference.equals(_monthlyRecurrenceCheckbox)) {
					// Whatever frequency the monthly screen leaves in the static rule is reflected
					// by onResume when this screen comes back.
					Intent intent = new Intent(getBaseContext(), InputRecurrenceMonthPreference.class);
					startActivity(intent);
				} else if (preference.equals(_noRecurrenceCheckbox)) {
					selectCheckbox(_noRecurrenceCheckbox);
					// No recurrence sets the frequency to NONE and empties the weekday list, but
					// leaves the interval as it was.
					edittedRecurrenceRule.frequency = "NONE";
					edittedRecurrenceRule.days.clear();
				} else if (preference.equals(_yearlyRecurrenceCheckbox)) {
					_pickYearlyRecurrence();
				}
				return false;
			}};

		this._noRecurrenceCheckbox.setOnPreferenceChangeListener(listener);
		this._dailyRecurrenceCheckbox.setOnPreferenceChangeListener(listener);
		this._weeklyRecurrenceCheckbox.setOnPreferenceChangeListener(listener);
		this._monthlyRecurrenceCheckbox.setOnPreferenceChangeListener(listener);
		this._yearlyRecurrenceCheckbox.setOnPreferenceChangeListener(listener);				
	}
	
	@Override
	protected void onDestroy()
	{
		ActivityHelper.remove(this);
		super.onDestroy();
		// This runs after super.onDestroy, so the shared rule is null once this screen is closed;
		// a screen destroyed to be recreated, as on rotation, keeps it for the new one. The weekly
		// screen clones it in its onCreate, so it can only be opened while this screen is alive.
		if (isFinishing()) edittedRecurrenceRule = null;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// A frequency other than these five strings matches no branch and leaves every checkbox as
		// it is.
		if (edittedRecurrenceRule.frequency.equals("NONE")) {
			selectCheckbox(_noRecurrenceCheckbox);
		} else if (edittedRecurrenceRule.frequency.equals("DAILY")) {
			selectCheckbox(_dailyRecurrenceCheckbox);
		} else if (edittedRecurrenceRule.frequency.equals("WEEKLY")) {
			selectCheckbox(_weeklyRecurrenceCheckbox);
		} else if (edittedRecurrenceRule.frequency.equals("MONTHLY")) {
			selectCheckbox(_monthlyRecurrenceCheckbox);
		} else if (edittedRecurrenceRule.frequency.equals("YEARLY")) {
			selectCheckbox(_yearlyRecurrenceCheckbox);
		}
	}
	
	/**
	 * Clears all five boxes and then checks the given one, so at most one box stays checked.
	 */
	public void selectCheckbox(CheckBoxPreference checkbox) {		
		_noRecurrenceCheckbox.setChecked(false);
		_dailyRecurrenceCheckbox.setChecked(false);
		_weeklyRecurrenceCheckbox.setChecked(false);
		_monthlyRecurrenceCheckbox.setChecked(false);
		_yearlyRecurrenceCheckbox.setChecked(false);
		checkbox.setChecked(true);		
	}
	
	/**
	 * On OK the rule becomes YEARLY with interval set to the chosen row plus one: picking the
	 * third row, "3 years", gives interval 3. Cancel only dismisses. Unlike the daily picker, the
	 * weekday list is not cleared.
	 */
	private void _pickYearlyRecurrence() {
		/**
		 * Only support from 1 to 52 years intervals
		 */
		ArrayList<String> arrayItems = new ArrayList<String>();		
		// The singular string is used only for i == 1, and list position p corresponds to interval
		// p + 1.
		for (int i=1;i<53;i++) arrayItems.add(i+" " + getString(i==1?R.string.year:R.string.years).toLowerCase(Localization.getLocale()));		
		String [] items = new String[arrayItems.size()];
		items = arrayItems.toArray(items);

		// OK and Cancel share this listener. setSingleChoiceItems is given a null listener, so the
		// chosen row is read from the dialog's list view when a button is pressed, and only the
		// positive button writes to the rule.
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{		
				AlertDialog adialog = (AlertDialog) dialog;
				int pos = adialog.getListView().getCheckedItemPosition();		
				if (which == DialogInterface.BUTTON_POSITIVE) {
					selectCheckbox(_yearlyRecurrenceCheckbox);
					edittedRecurrenceRule.frequency = "YEARLY";
					edittedRecurrenceRule.interval = pos + 1;
				}
				dialog.dismiss();
			}				
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.repeat_every));
		// Preselects the current interval only when the rule is already yearly: a YEARLY rule with
		// interval 4 preselects row 3. Any other frequency starts at row 0, one year.
		int pre = (edittedRecurrenceRule.interval)-1;		
		if (edittedRecurrenceRule.frequency.equals("YEARLY") == false) pre = 0;
		builder.setSingleChoiceItems(items, pre, null);
		builder.setPositiveButton(R.string.ok, dialogListener);	    
		builder.setNegativeButton(R.string.cancel, dialogListener);	    
		builder.show();	
	}
	
	/**
	 * Same dialog pattern as the yearly picker, with 100 rows for 1 to 100 days. On OK it also
	 * empties the weekday list.
	 */
	private void _pickDailyRecurrence() {		
		ArrayList<String> arrayItems = new ArrayList<String>();		
		for (int i=1;i<=100;i++) arrayItems.add(i+" "+ getString(i==1?R.string.day:R.string.days).toLowerCase(Localization.getLocale()));		
		String [] items = ArrayUtils.arrayListStringToArray(arrayItems);

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{		
				AlertDialog adialog = (AlertDialog) dialog;
				int pos = adialog.getListView().getCheckedItemPosition();		
				if (which == DialogInterface.BUTTON_POSITIVE) {
					selectCheckbox(_dailyRecurrenceCheckbox);
					edittedRecurrenceRule.frequency = "DAILY";
					edittedRecurrenceRule.days.clear();
					edittedRecurrenceRule.interval = (pos+1);
				}
				dialog.dismiss();
			}				
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.repeat_every));
		// A DAILY rule with interval 7 preselects row 6, "7 days"; any other frequency starts at
		// row 0.
		int pre = (edittedRecurrenceRule.interval)-1;		
		if (edittedRecurrenceRule.frequency.equals("DAILY") == false) pre = 0;
		builder.setSingleChoiceItems(items, pre, null);
		builder.setPositiveButton(R.string.ok, dialogListener);	    
		builder.setNegativeButton(R.string.cancel, dialogListener);	    
		builder.show();	
	}
	
}
