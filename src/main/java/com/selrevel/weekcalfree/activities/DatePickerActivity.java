/*
 * Lets the user edit the begin and end of a search range held in Globals.searchBeginCal and
 * Globals.searchEndCal. Both fields are filled from those values at creation. Tapping a field
 * opens a DatePickerFragment, in date or time mode depending on the field's input type. The
 * picker's callback writes the picked value into the field that opened it and then re-checks the
 * end date. Done parses both fields back into Calendars, stores them in Globals and returns
 * RESULT_OK; Cancel finishes without storing anything.
 */
package com.selrevel.weekcalfree.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.dialogs.DatePickerFragment;
import com.selrevel.weekcalfree.events.DatePickerListener;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.widgets.ActionbarButton;
import com.selrevel.weekcalfree.widgets.inputview.InputField;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

public class DatePickerActivity extends FragmentActivity {

	private EditText _dateInputFrom;
	private EditText _dateInputEnd;
	/**
	 * Field that opened the current picker; the shared callback writes its result here, so each
	 * picker method sets it before showing the fragment.
	 */
	private EditText _activeTextInput;
	/**
	 * One listener shared by every picker this activity opens.
	 */
	private DatePickerListener _datePickerEvent;

	private ActionbarButton _cancelButton;
	private ActionbarButton _doneButton;
	/**
	 * Long-style date format used both to display and to parse the date fields, so text written by
	 * _changeDate parses back with the same format.
	 */
	private DateFormat _dateDateFormatter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.activities.add(this);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datepickerview);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				_showPicker((EditText) v);
			}
		};
		_dateInputFrom = ((InputField) findViewById(R.id.eventDateFrom)).getEditText();
		_dateInputEnd = ((InputField) findViewById(R.id.eventDateTo)).getEditText();

		_dateInputFrom.setOnClickListener(listener);
		_dateInputEnd.setOnClickListener(listener);
		_dateDateFormatter = DateFormatter.getInstance(DateFormat.LONG);

		// The fields start from the last stored search range; this happens before any picker can
		// open.
		Calendar cal = Globals.searchBeginCal;
		_changeDate(cal, _dateInputFrom);
		cal = Globals.searchEndCal;
		_changeDate(cal, _dateInputEnd);

		_datePickerEvent = new DatePickerListener() {
			public void datePicked(Calendar cal) {
				_changeDate(cal, _activeTextInput);
				// Called for its side effect: if the end now lies before the begin, the end field
				// is rewritten to the begin plus one hour.
				getEndDate();
			}

			public void timePicked(Calendar cal) {
				_changeDate(cal, _activeTextInput);
				getEndDate();
			}
		};

		_cancelButton = (ActionbarButton) findViewById(R.id.inputView_cancel);
		_doneButton = (ActionbarButton) findViewById(R.id.inputView_done);

		_doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (((ActionbarButton) v).isEnabled()) {
					_save();
				} else if (((ActionbarButton) v).isEnabled()) {
					finish();
				}
			}

		});

		_cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void _showPicker(EditText textInput) {
		int type = textInput.getInputType();
		// A field counts as a time field when its type holds the datetime class plus the time
		// variation and nothing else. The mask keeps the class bits and re-adds the time
		// variation, and the result equals the original only when no other bits were set. A plain
		// date field gains the time bit here and so fails the test.
		if( ( ( type & InputType.TYPE_CLASS_DATETIME ) | InputType.TYPE_DATETIME_VARIATION_TIME ) == type ) {
			_showTimePicker(textInput);
		} else {
			_showDatePicker(textInput);
		}
	}
	
	private void _showDatePicker(EditText textInput) {
		_activeTextInput = textInput;
		Calendar tmpCal = DateFactory.getCalendarInstance();
		try {
			// If the text does not parse, the exception is ignored and the picker opens at
			// whatever DateFactory.getCalendarInstance returned.
			tmpCal.setTime(_dateDateFormatter.parse(textInput.getText().toString()));
		} catch (ParseException e) {

		}
		DatePickerFragment datePicker = new DatePickerFragment(tmpCal);
		datePicker.event = _datePickerEvent;
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	private void _showTimePicker(EditText textInput) {
		_activeTextInput = textInput;
		Calendar tmpCal = DateFactory.getCalendarInstance();
		// The calendar from DateFactory is replaced by the one built from the field's time text.
		tmpCal = DateFormatter.getDateFromTime(textInput.getText().toString(), false);
		DatePickerFragment timePicker = new DatePickerFragment(tmpCal, true);
		timePicker.event = _datePickerEvent; 
		timePicker.show(getSupportFragmentManager(), "timePicker");
	}
	
	private void _changeDate(Calendar cal, EditText textInput) {
		int type = textInput.getInputType();
		// Same input-type test as _showPicker, so a time field shows only the time and a date
		// field shows the long date.
		if( ( ( type & InputType.TYPE_CLASS_DATETIME ) | InputType.TYPE_DATETIME_VARIATION_TIME ) == type ) {
			textInput.setText(DateFormatter.getTimeFromDate(cal, false));
		} else {
			textInput.setText(_dateDateFormatter.format(cal.getTime()));
		}
	}

	public Calendar getBeginDate() {
		return _getDateFromInputFields(_dateInputFrom);
	}

	public Calendar getEndDate() {
		Calendar cal = _getDateFromInputFields(_dateInputEnd);
		// Example: begin field 10 March, end field 8 March. The end is replaced by 10 March plus
		// one hour and written back to the end field, so the returned value and the screen agree.
		if (cal.compareTo(getBeginDate()) == -1) {
			cal = (Calendar)getBeginDate().clone();
			cal.add(Calendar.HOUR, 1);
			_changeDate( cal, _dateInputEnd );
		}
		return cal;
	}

	/**
	 * Parses the date text with the long format. When a time field is given, its hour and minute
	 * are copied in; without one the time is fixed at 01:00 with seconds cleared.
	 */
	private Calendar _getDateFromInputFields(EditText dateInput, EditText timeInput) {
		Calendar returnCal = DateFactory.getCalendarInstance();
		try {
			returnCal.setTime(_dateDateFormatter.parse(dateInput.getText().toString()));
			returnCal.set(Calendar.SECOND, 0);
		} catch (ParseException e) {
		}
		if (timeInput != null) {
			Calendar tmpCal = DateFormatter.getDateFromTime(timeInput.getText().toString(), false);
			returnCal.set(Calendar.HOUR, tmpCal.get(Calendar.HOUR_OF_DAY));
			returnCal.set(Calendar.MINUTE, tmpCal.get(Calendar.MINUTE));
		} else {
			returnCal.set(Calendar.HOUR_OF_DAY, 1);
			returnCal.set(Calendar.MINUTE, 0);
		}
		return returnCal;
	}

	private Calendar _getDateFromInputFields(EditText dateInput) {
		return _getDateFromInputFields(dateInput, null);
	}

	private void _save() {
		// Neither call passes a time field, so both stored bounds carry 01:00 on their day.
		Globals.searchBeginCal = _getDateFromInputFields(_dateInputFrom);
		Globals.searchEndCal = _getDateFromInputFields(_dateInputEnd);

		Intent intent = new Intent();
		// The result intent only carries a boolean extra; the range itself travels through
		// Globals.
		intent.putExtra("test", true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	protected void onDestroy() {
		ActivityHelper.remove(this);
		super.onDestroy();
	}

}
