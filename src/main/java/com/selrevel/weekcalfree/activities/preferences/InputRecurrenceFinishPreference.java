/*
 * Activity that lets the user choose how a recurrence rule ends: never, after a number of
 * occurrences, or on a date. It edits the rule handed over through a static field, and keeps three
 * checkboxes in step with it so that exactly one is checked. Tapping a checkbox either clears the
 * limits directly or opens a number or date dialog, and only that dialog's confirmation changes
 * the rule and the selection. The close button passes a clone of the edited rule to InputActivity,
 * while the back button just finishes.
 */
package com.selrevel.weekcalfree.activities.preferences;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.Localization;
import com.telnetro.providers.calendars.ESCalendarEventRecurrenceRule;

import java.text.DateFormat;
import java.util.Calendar;

public class InputRecurrenceFinishPreference extends PreferenceActivity {
	/**
	 * Handoff slot that must be set before this activity starts; onCreate reads it and onDestroy
	 * sets it back to null.
	 */
	public static ESCalendarEventRecurrenceRule edittedRecurrenceRule;
	/**
	 * Working recurrencerule
	 */
	private ESCalendarEventRecurrenceRule _editRrule = null;
	/**
	 * The checkboxes
	 */
	private CheckBoxPreference _foreverCheckbox, _atCheckbox, _onCheckbox;
	
	private DatePickerDialog _datepickerDialog;
	private Dialog _numberpickerDialog;
	
	/**
	 * On creating the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// This is the same object as the static field, not a copy, so every edit below changes the
		// rule that was handed in.
		this._editRrule = InputRecurrenceFinishPreference.edittedRecurrenceRule;
		// Registered in the shared activity list here and removed again in onDestroy.
		ActivityHelper.activities.add(InputRecurrenceFinishPreference.this);

		//Set layout
		this.addPreferencesFromResource(R.xml.inputview_recurrence_finish);
		// The content layout supplies the back and close buttons looked up below, around the
		// preference list loaded just before.
		this.setContentView(R.layout.recurring_events);

		//Get checkboxes
		this._foreverCheckbox = (CheckBoxPreference) this.getPreferenceManager().findPreference("recurrenceFinishForever");
		this._atCheckbox = (CheckBoxPreference) this.getPreferenceManager().findPreference("recurrenceFinishAfter");
		this._onCheckbox = (CheckBoxPreference) this.getPreferenceManager().findPreference("recurrenceFinishOn");
		
		//Back button
		this.findViewById(R.id.btnBackRecurrence).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputRecurrenceFinishPreference.this.finish();
			}
		});
		
		//Close button
		this.findViewById(R.id.btnCloseRecurrence).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The clone gives InputActivity its own rule, which survives onDestroy nulling
				// this activity's references.
				InputActivity.edittingRecurrenceRule = InputRecurrenceFinishPreference.this._editRrule.clone();
				InputRecurrenceFinishPreference.this.finish();
			}
		});
		
		//Listeners for changing the preferences
		Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Forever is stored as count 0 and a null until date, which is the case onResume
				// falls through to when neither limit is set.
				if(preference.equals(InputRecurrenceFinishPreference.this._foreverCheckbox)) {
					InputRecurrenceFinishPreference.this._editRrule.count = 0;
					InputRecurrenceFinishPreference.this._editRrule.untilDate = null;
					InputRecurrenceFinishPreference.this._onCheckbox.setSummary(null);
					InputRecurrenceFinishPreference.this._atCheckbox.setSummary(null);
					InputRecurrenceFinishPreference.this._selectCheckbox((CheckBoxPreference) preference);
				} else if(preference.equals(InputRecurrenceFinishPreference.this._onCheckbox)) {
					InputRecurrenceFinishPreference.this._pickDate();
				} else if(preference.equals(InputRecurrenceFinishPreference.this._atCheckbox)) {
					InputRecurrenceFinishPreference.this._pickCount();
				}
				
				// Returning false stops the checkbox from toggling itself, so checked state
				// changes only through _selectCheckbox. Cancelling a dialog therefore leaves the
				// previous selection in place.
				return false;
			}
		};	
		
		//Set change listeners for the checkboxes
		this._foreverCheckbox.setOnPreferenceChangeListener(listener);
		this._atCheckbox.setOnPreferenceChangeListener(listener);
		this._onCheckbox.setOnPreferenceChangeListener(listener);
	}
	
	/**
	 * On resuming the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Precedence is until date, then a positive count, then forever, so a rule carrying both
		// limits shows as ending on the date.
		if(this._editRrule.untilDate != null) {
			//Set the until date int the view
			DateFormat fm = DateFormatter.getInstance(1);
			this._onCheckbox.setSummary(fm.format(this._editRrule.untilDate));
			this._selectCheckbox(this._onCheckbox);
		} else if(this._editRrule.count > 0) {
			//Show the number of occurrences
			this._selectCheckbox(this._atCheckbox);
			// A count of 1 gives "1 " plus the lowercased singular string, and 3 gives "3 " plus
			// the plural one.
			this._atCheckbox.setSummary(this._editRrule.count + " " + this.getResources().getString(this._editRrule.count == 1 ? R.string.occurence : R.string.occurences).toLowerCase(Localization.getLocale()));
		} else {
			this._selectCheckbox(this._foreverCheckbox);
		}
	}
	
	/**
	 * Picks the limitation count of the recurrence rule
	 */
	private void _pickCount() {
		 //Show dialog
	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setTitle(R.string.enter_occurences);
	     
	     //Inflate layout
	     View view = LayoutInflater.from(this).inflate(R.layout.number_dialog, null);
	     builder.setView(view);
	     
	     final EditText input = (EditText) view.findViewById(R.id.dialogInput);
	     // The field is prefilled only for a positive count, so for forever or date rules the box
	     // starts empty.
	     if(this._editRrule.count > 0) {
	    	 input.setText(this._editRrule.count + "");	 
	     }
	     
	     //The positive button of the alert
	     builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
	 		@Override
	 		public void onClick(DialogInterface dialog, int id) {
	 			try {
	 				// Empty, non-numeric or non-positive input throws, so the catch skips the
	 				// rule, summary and checkbox updates below. The dialog is still dismissed.
	 				int count = Integer.parseInt(input.getText().toString());
	 				if(count <= 0) {
	 					throw new NumberFormatException();
	 				}
	 				// Count and until date are kept mutually exclusive, so the date limit and its
	 				// summary are cleared when a count is set.
	 				InputRecurrenceFinishPreference.this._editRrule.untilDate = null;
	 				InputRecurrenceFinishPreference.this._editRrule.count = count;
		 			InputRecurrenceFinishPreference.this._onCheckbox.setSummary(null);
		 			InputRecurrenceFinishPreference.this._selectCheckbox(InputRecurrenceFinishPreference.this._atCheckbox);
					InputRecurrenceFinishPreference.this._atCheckbox.setSummary(InputRecurrenceFinishPreference.this._editRrule.count + 
							" " + 
							InputRecurrenceFinishPreference.this.getResources().getString(InputRecurrenceFinishPreference.this._editRrule.count == 1 ? R.string.occurence : R.string.occurences).toLowerCase(Localization.getLocale()));
	 			} catch(Exception e) { }	 				
	 			dialog.dismiss();
	 		}
	 	});
	 
	 	//The negative button of the alert
	 	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	 		@Override
	 		public void onClick(DialogInterface dialog, int id) {
	 			dialog.dismiss();
	 		}
	 	});
	 	// The dialog is built here and stored so that onCreateDialog can return it for id 1.
	 	this._numberpickerDialog = builder.create();
	 	this._numberpickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
		@Override
		public void onShow(DialogInterface dialog) {
			//Automatically open soft keyboard
			InputMethodManager imm = (InputMethodManager) InputRecurrenceFinishPreference.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        	// The keyboard is requested once the dialog is on screen, when the input view is
        	// attached, and selectAll lets typing replace the prefilled count.
        	imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        	//Select text
        	input.selectAll();
        	}
	 	});
	 	
        //Show the dialog
	 	InputRecurrenceFinishPreference.this.showDialog(1);	 	
	}	
	
	/**
	 * Picks the date when the recurrence will end.
	 */
	private void _pickDate() {
		//Open a new dialog and ask for a date
		final Calendar tmpCal = DateFactory.getCalendarInstance();
		// The picker starts on the existing until date if there is one, otherwise on the calendar
		// DateFactory returns.
		if(this._editRrule.untilDate != null) {
			tmpCal.setTime(this._editRrule.untilDate);
		}
    	
    	this._datepickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {			
    		 /**
    		  * On choosing a date.
    		  */
    		 @Override
             public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    			 //Reset the counter
    			 InputRecurrenceFinishPreference.this._editRrule.count = 0;
    			 // Choosing a date drops any count limit, mirroring how a confirmed count clears
    			 // the date.
    			 InputRecurrenceFinishPreference.this._atCheckbox.setSummary(null);
    			 
    			 //Set the date (month is zero-based)
    			 tmpCal.set(Calendar.YEAR, year);
    			 tmpCal.set(Calendar.MONTH, monthOfYear);
    			 tmpCal.set(Calendar.DATE, dayOfMonth);
    			 // The time is set to 23:59:59, so the whole chosen day falls before the until
    			 // time: picking day D stores D 23:59:59 in the calendar's time zone.
    			 tmpCal.set(Calendar.HOUR_OF_DAY, 23);
    			 tmpCal.set(Calendar.MINUTE, 59);
    			 tmpCal.set(Calendar.SECOND, 59);
    			 InputRecurrenceFinishPreference.this._editRrule.untilDate = tmpCal.getTime();
    			 	
    			 //Set the until date int the view
				DateFormat fm = DateFormatter.getInstance(1);
    			 InputRecurrenceFinishPreference.this._onCheckbox.setSummary(fm.format(tmpCal.getTime()));
    			 InputRecurrenceFinishPreference.this._selectCheckbox(InputRecurrenceFinishPreference.this._onCheckbox);
    		 }
    	}, tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DAY_OF_MONTH));
    	
		//Show the dialog
    	this.showDialog(0);
	}	
	
	/**
	 * Creates the datepicker or number picker dialog.
	 * @param id Which dialog to create
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Ids 0 and 1 match the showDialog calls in _pickDate and _pickCount, and any other id
		// yields null.
		switch(id) {
			case 0: dialog = this._datepickerDialog; break;
			case 1: dialog = this._numberpickerDialog; break;
			default: dialog = null;
		}	
		
		return(dialog);
	}	
	
	/**
	 * Selects a checkbox
	 * @param pref the checkbox to select
	 */
	private void _selectCheckbox(CheckBoxPreference pref) {
		// All three are unchecked before the chosen one is checked, so exactly one box is checked
		// afterwards.
		this._foreverCheckbox.setChecked(false);
		this._atCheckbox.setChecked(false);
		this._onCheckbox.setChecked(false);
		
		pref.setChecked(true);		
	}	
	
	/**
	 * Destroy the activity
	 */
	@Override
	protected void onDestroy() {
		ActivityHelper.remove(this);
		super.onDestroy();
		this._numberpickerDialog = null;
		// Clearing the handoff slot means the next launch needs a fresh rule stored before it
		// starts.
		InputRecurrenceFinishPreference.edittedRecurrenceRule = null;
		this._editRrule = null;
	}
}
