/*
 * Edits a weekly recurrence: which weekdays it falls on and every how many weeks it repeats.
 * onCreate clones the static rule of InputRecurrencePreferences into _editRrule, so edits stay
 * local until the done button writes that copy back with frequency WEEKLY; the back button
 * discards them. One listener keeps _editRrule in step with the interval list and seven day
 * checkboxes, storing days as two-letter codes. The done button is enabled only while the rule's
 * day list is non-empty. If the incoming rule was not weekly, its interval, dayinterval and days
 * are reset so the screen starts empty.
 */
package com.selrevel.weekcalfree.activities.preferences;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.Localization;
import com.telnetro.providers.calendars.ESCalendarEventRecurrenceRule;
import com.telnetro.utils.StringUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class InputRecurrenceWeekPreference extends PreferenceActivity {
	/**
	 * Working copy of the shared rule; only the done button publishes it.
	 */
	private ESCalendarEventRecurrenceRule _editRrule;
	/**
	 * Interval list whose 52 entries and values are built in onCreate rather than taken from the
	 * XML.
	 */
	private ListPreference _frequenceyPreference;
	private CheckBoxPreference _mondayCheckbox;
	private CheckBoxPreference _tuesdayCheckbox;
	private CheckBoxPreference _wednesdayCheckbox;
	private CheckBoxPreference _thursdayCheckbox;
	private CheckBoxPreference _fridayCheckbox;
	private CheckBoxPreference _saturdayCheckbox;
	private CheckBoxPreference _sundayCheckbox;
	private ImageButton _doneButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the parent screen's static rule to be set and works on a clone rather than the
		// shared object.
		this._editRrule = InputRecurrencePreferences.edittedRecurrenceRule.clone();
		ActivityHelper.activities.add(this);
		addPreferencesFromResource(R.xml.inputview_recurring_week);
		setContentView(R.layout.recurring_events);
		
		
		((TextView)findViewById(R.id.eventInputRecurrence_headerTitle)).setText(StringUtils.ucFirst(getResources().getString(R.string.recurrence_weekly)));
		
		//set preferences		
		this._frequenceyPreference = (ListPreference)this.getPreferenceManager().findPreference("inputviewPreferenceRecurringWeeklyFrequency");
		this._mondayCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("reccurenceWeeklyMonday");
		this._tuesdayCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("reccurenceWeeklyTuesday");
		this._wednesdayCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("reccurenceWeeklyWednesday");
		this._thursdayCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("reccurenceWeeklyThursday");
		this._fridayCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("reccurenceWeeklyFriday");
		this._saturdayCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("reccurenceWeeklySaturday");
		this._sundayCheckbox = (CheckBoxPreference)this.getPreferenceManager().findPreference("reccurenceWeeklySunday");				
	
		ArrayList<String> tmpItems = new ArrayList<String>();
		ArrayList<String> tmpValues = new ArrayList<String>();
		// Entries are labels such as "3 weeks" and values are the bare number "3"; the listener
		// parses the value into the interval, and row index interval - 1 selects the matching
		// entry.
		for (int i=1;i<53;i++) {
			tmpItems.add(i+" "+ getResources().getString(i==1?R.string.week:R.string.weeks).toLowerCase(Localization.getLocale()));
			tmpValues.add(i+"");						
		}
		String [] items = new String[tmpItems.size()];
		items = tmpItems.toArray(items);
		
		this._frequenceyPreference.setEntries(items);
		String [] entryValues = new String[tmpValues.size()];
		entryValues = tmpValues.toArray(entryValues);
		this._frequenceyPreference.setEntryValues(entryValues);		


		//set events
		findViewById(R.id.btnBackRecurrence).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {finish();}});
		this._doneButton = (ImageButton)findViewById(R.id.btnCloseRecurrence);
		this._doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
      			// The frequency is set to WEEKLY only here, so backing out never publishes the
      			// clone. The parent's onResume then checks its weekly box.
      			_editRrule.frequency = "WEEKLY";
				InputRecurrencePreferences.edittedRecurrenceRule = _editRrule;
				finish();
			}});
		// Returns true, unlike the parent screen's listener, so the framework itself stores the
		// new checked state or list value.
		Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (preference.equals(_frequenceyPreference)) {
					// Maps the chosen value to its row, for example "5" to index 4, and shows that
					// row's label as the summary.
					int index = _frequenceyPreference.findIndexOfValue((String)newValue);   							
					_frequenceyPreference.setSummary(_frequenceyPreference.getEntries()[index]);
					_editRrule.interval = Integer.parseInt((String)newValue);
				} else {
					// Each checkbox maps to a two-letter day code. Checking adds the code to the
					// rule's day list, and unchecking removes it.
					String day = null;
					if (preference.equals(_mondayCheckbox)) {
						day = "MO";
					} else if (preference.equals(_tuesdayCheckbox)) {
						day = "TU";					
					} else if (preference.equals(_wednesdayCheckbox)) {
						day = "WE";					
					} else if (preference.equals(_thursdayCheckbox)) {
						day = "TH";					
					} else if (preference.equals(_fridayCheckbox)) {
						day = "FR";					
					} else if (preference.equals(_saturdayCheckbox)) {
						day = "SA";					
					} else if (preference.equals(_sundayCheckbox)) {
						day = "SU";					
					}

					if ((Boolean)newValue == true){
						_editRrule.days.add(day);
					} else {
						_editRrule.days.remove(day);
					}
					
					// Done follows whether any day remains, so a weekly rule with an empty day
					// list cannot be confirmed.
					_enableDoneButton(_editRrule.days.size()>0);
				}
				return true;
			}};	

		this._frequenceyPreference.setOnPreferenceChangeListener(listener);
		this._mondayCheckbox.setOnPreferenceChangeListener(listener);
		this._tuesdayCheckbox.setOnPreferenceChangeListener(listener);
		this._wednesdayCheckbox.setOnPreferenceChangeListener(listener);
		this._thursdayCheckbox.setOnPreferenceChangeListener(listener);
		this._fridayCheckbox.setOnPreferenceChangeListener(listener);
		this._saturdayCheckbox.setOnPreferenceChangeListener(listener);
		this._sundayCheckbox.setOnPreferenceChangeListener(listener);			
		
		// All day boxes are cleared and then set from the rule, because checkbox preferences keep
		// their stored state from earlier visits.
		int pos = 0;
		this._enableDoneButton(false);
		this._mondayCheckbox.setChecked(false);
		this._tuesdayCheckbox.setChecked(false);
		this._wednesdayCheckbox.setChecked(false);
		this._thursdayCheckbox.setChecked(false);
		this._fridayCheckbox.setChecked(false);
		this._saturdayCheckbox.setChecked(false);
		this._sundayCheckbox.setChecked(false);
		if (this._editRrule.frequency.equals("WEEKLY")) {
			//reccurenceWeeklyFrequency
			pos = Math.max(0,this._editRrule.interval-1);
			for (String d : this._editRrule.days) {
				if (d.equals("MO")) {
					this._mondayCheckbox.setChecked(true);
				} else if (d.equals("TU")) {
					this._tuesdayCheckbox.setChecked(true);
				} else if (d.equals("WE")) {
					this._wednesdayCheckbox.setChecked(true);
				} else if (d.equals("TH")) {
					this._thursdayCheckbox.setChecked(true);
				} else if (d.equals("FR")) {
					this._fridayCheckbox.setChecked(true);
				} else if (d.equals("SA")) {
					this._saturdayCheckbox.setChecked(true);
				} else if (d.equals("SU")) {
					this._sundayCheckbox.setChecked(true);
				}		
				
				// Any day entry enables done, so an existing weekly rule can be confirmed without
				// changes.
				this._enableDoneButton(true);
			}
		} else {
			// A rule arriving with another frequency starts the weekly edit at one week with no
			// days selected.
			this._editRrule.interval = 1;
			this._editRrule.dayinterval = 0;
			this._editRrule.days.clear();
		}
		
		// Puts the list's stored value and summary on row pos. The default value is the first
		// entry, "1".
		this._frequenceyPreference.setValue((String)this._frequenceyPreference.getEntryValues()[pos]);
		this._frequenceyPreference.setDefaultValue(this._frequenceyPreference.getEntryValues()[0]);		
		this._frequenceyPreference.setSummary(this._frequenceyPreference.getEntries()[pos]);
	}
	
	/**
	 * Disabling also dims the button to 25% opacity. API 11 and later use setAlpha; older versions
	 * use a zero-length AlphaAnimation that keeps its end state through setFillAfter.
	 */
	private void _enableDoneButton(boolean enable)
	{
		float alpha = enable?1:0.25f;
    	this._doneButton.setEnabled(enable);
		if(Build.VERSION.SDK_INT >= 11) {
			this._doneButton.setAlpha(alpha); 
        } else {
            AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
            anim.setDuration(0);
            anim.setFillAfter(true);
            this._doneButton.startAnimation(anim);
        }
	}
	
	@Override
	protected void onDestroy()
	{
		ActivityHelper.remove(this);
		super.onDestroy();
		this._editRrule = null;
	}
}
