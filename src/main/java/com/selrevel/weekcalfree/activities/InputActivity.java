/*
 * Drives the add/edit screen for calendar events and for event templates, filling its input fields
 * from one of three sources: defaults for a new event or template, a stored template looked up by
 * ID, or an event handed over in Globals.intentCalendarEvent. The begin and end fields are kept
 * linked through _changeDate, which remembers the event length in _duration and moves the opposite
 * field whenever one side changes. Reminders, recurrence, colour, calendar and attendees are held
 * in fields or in static state shared with the picker screens, and onResume reloads the recurrence
 * and attendee rows after those screens close. _save reads everything back from the fields and
 * stores a template, updates an event, or adds a new event or a copied instance, then finishes and
 * reloads the main view.
 */
package com.selrevel.weekcalfree.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.preferences.InputAlertPreference;
import com.selrevel.weekcalfree.activities.preferences.InputRecurrenceFinishPreference;
import com.selrevel.weekcalfree.activities.preferences.InputRecurrencePreferences;
import com.selrevel.weekcalfree.dialogs.DatePickerFragment;
import com.selrevel.weekcalfree.dialogs.EmojiPickerDialog;
import com.selrevel.weekcalfree.events.DatePickerListener;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.factories.ReminderFactory;
import com.selrevel.weekcalfree.factories.TemplateFactory;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.interfaces.ViewInterface;
import com.selrevel.weekcalfree.models.ColorModel;
import com.selrevel.weekcalfree.models.ReminderModel;
import com.selrevel.weekcalfree.models.TemplateModel;
import com.selrevel.weekcalfree.views.AgendaView;
import com.selrevel.weekcalfree.views.DayView;
import com.selrevel.weekcalfree.views.MiniMonthView;
import com.selrevel.weekcalfree.views.MonthView;
import com.selrevel.weekcalfree.views.WeekView;
import com.selrevel.weekcalfree.widgets.ActionbarButton;
import com.selrevel.weekcalfree.widgets.EventColorView;
import com.selrevel.weekcalfree.widgets.inputview.InputField;
import com.selrevel.weekcalfree.widgets.inputview.InputGroupView;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendarEventAttendee;
import com.telnetro.providers.calendars.ESCalendarEventRecurrenceRule;
import com.telnetro.providers.calendars.ESCalendars;
import com.telnetro.providers.contacts.ESContact;
import com.telnetro.utils.ArrayUtils;
import com.telnetro.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The date fields are parsed with _dateDateFormatter, so every value written to them must go
 * through _changeDate to stay parseable by _getDateFromInputFields.
 */
public class InputActivity extends FragmentActivity {
	/**
	 * Field that the shared DatePickerListener writes into; each picker call sets it just before
	 * showing the dialog.
	 */
	private EditText _activeTextInput;
	private EditText _dateInputFrom;
	private EditText _timeInputFrom;
	private EditText _dateInputEnd;
	private EditText _timeInputEnd;
	private InputGroupView _attendeesGroupView;
	private TextView _titleInputField;
	private TextView _templateTitleInputField;
	private CheckBox _alldayCheckbox;
	private InputField _timeInputFieldFrom;
	private InputField _timeInputFieldEnd;
	private ESCalendarEvent _editEvent = null;
	private ImageButton _emojiButton = null;
	private ArrayList<ESContact> _contacts;
	private ArrayList<ESContact> _invitees;
	private ArrayList<ESCalendar> _calendars;
	/**
	 * Reminder offsets in minutes before the begin; -1 means no reminder, and the second is only
	 * shown while the first is set.
	 */
	private long _selectedReminder1 = -1;
	private long _selectedReminder2 = -1;
	private String _selectedEmoji = null;
	/**
	 * Starts true and is overwritten from the "editInstance" extra when an existing event is
	 * loaded; together with isRecurring it decides between deleting or saving one instance and the
	 * whole series.
	 */
	private boolean _editInstanceOnly = true;
	private ActionbarButton _doneButton;
	private ESCalendar _selectedCalendar;
	private DateFormat _dateDateFormatter;
	private ReminderFactory _reminderFactory = null;
	/**
	 * Chosen event colour as an int; ESCalendarEvent.NO_COLOR or a value equal to the selected
	 * calendar's colour both mean "follow the calendar".
	 */
	private int _eventColor = 0;
	private DatePickerListener _datePickerEvent;
	/**
	 * Event length in whole minutes between the begin and end fields; -1 means not yet known, so
	 * changing the begin does not move the end until a length has been recorded.
	 */
	private int _duration = -1;
	/**
	 * Length in days used for all-day templates; saved as days times 1440 minutes.
	 */
	private int _templateAllDayDuration;
	private boolean _isTemplate = false;
	/**
	 * 0 means a new template; any other value is the ID of the template being edited.
	 */
	private int _templateID = 0;
	/**
	 * True only while onCreate fills the fields for the first time, so a non-positive length
	 * during that fill never shifts the begin fields.
	 */
	private boolean _first = true;

	/**
	 * Static rule shared with the recurrence screens; reset to null for new events and templates
	 * and filled from the event or template rrule when editing.
	 */
	public static ESCalendarEventRecurrenceRule edittingRecurrenceRule = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The activity is registered in ActivityHelper.activities here and removed again in
		// onDestroy; _save asks ActivityHelper for the previous activity.
		super.onCreate(savedInstanceState);
		ActivityHelper.activities.add(this);	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.inputview);
		_calendars = Cache.getCalendars();
		// Clearing these statics keeps contacts and attendees from an earlier use of the attendee
		// screen out of this form; the attendee list is refilled below only when an event with
		// attendees is loaded.
		EventAttendeesActivity.cachedContacts = null;
		
		_doneButton = (ActionbarButton) this.findViewById(R.id.inputView_done);
		_emojiButton = (ImageButton)this.findViewById(R.id.eventInput_emojiIcon);
		_titleInputField = (TextView) this.findViewById(R.id.eventTitle);
		_templateTitleInputField = (TextView) this.findViewById(R.id.eventTemplateTitle);
		this._ensureClickListeners();
		_dateDateFormatter = DateFormatter.getInstance(DateFormat.LONG);

		// One listener serves all four date and time fields; _showPicker decides from the field's
		// input type whether a time or a date picker opens.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				_showPicker((EditText)v);
			}
		};

		_dateInputFrom = ((InputField) this.findViewById(R.id.eventDateFrom)).getEditText();
		_dateInputFrom.setOnClickListener(listener);

		_timeInputFieldFrom = (InputField) this.findViewById(R.id.eventTimeFrom);
		_timeInputFrom = _timeInputFieldFrom.getEditText();
		_timeInputFrom .setOnClickListener(listener);

		_dateInputEnd = ((InputField) this.findViewById(R.id.eventDateTo)).getEditText();
		_dateInputEnd.setOnClickListener(listener);

		_timeInputFieldEnd = (InputField) this.findViewById(R.id.eventTimeTo);
		_timeInputEnd = _timeInputFieldEnd.getEditText();
		_timeInputEnd.setOnClickListener(listener);
		
		_attendeesGroupView = (InputGroupView) this.findViewById(R.id.eventInput_invitees);
		
		EventAttendeesActivity.attendees = new ArrayList<ESCalendarEventAttendee>();

		_alldayCheckbox = (CheckBox)this.findViewById(R.id.eventAllday);
		_alldayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_setAllday(isChecked);
			}
		});

		// The start time is filled first and the end afterwards, so each end write can record a
		// positive length in _duration; for example a start of 15:00 with a default of 60 minutes
		// yields an end of 16:00 and _duration 60.
		Calendar cal = getViewCalendarInstance();
		_changeDate(cal, _timeInputFrom);
		_changeDate(cal, _dateInputFrom);

		cal.add(Calendar.MINUTE, PreferenceHelper.getDefaultEventDuration());
		// All-day end fields show the last day inclusive: with a 1440-minute all-day default,
		// 15:00 plus 1440 minus 1440 leaves the end on the start day, a one-day event.
		if(PreferenceHelper.getDefaultEventDurationIsAllDay()) {
			cal.add(Calendar.MINUTE, -1440);
		}
		_changeDate(cal, _timeInputEnd);
		_changeDate(cal, _dateInputEnd);
		_first = false;
		// Created before _ensureEdittingValues, which sets reminders through this factory.
		_reminderFactory = new ReminderFactory(this);
		this._ensureEdittingValues();

	}

	/**
	 * Returns the default start for a new event: the page the user is viewing, at the current
	 * hour, rounded up to the next full hour, so at 14:37 the result is 15:00 on that day.
	 */
	public static Calendar getViewCalendarInstance() {
		Calendar calendar = (Calendar) DateFactory.getCalendarInstance().clone();
		// Any exception, such as a missing main activity, is swallowed; if it happens before the
		// rounding lines, the calendar is returned as it stood, unrounded.
		try {
			ViewInterface view = Globals.mainActivity.getCurrentView();
			if(view != null) {
				// The pages count from the begin date, which Go to day moves away from today.
				calendar = (Calendar) Globals.viewPagerBeginCalendar.clone();
				calendar.set(Calendar.HOUR_OF_DAY, DateFactory.getCalendarInstance().get(Calendar.HOUR_OF_DAY));
				// Pager position counts pages away from Globals.viewPagerBeginCalendar in units of
				// the current view: weeks, months or days.
				int _position = Globals.mainActivity.pagerAdapter.currentPosition;

				Log.i("weekcal","position = " + _position);

				if(_position != 0) {
					if(view instanceof WeekView || view instanceof AgendaView) {
						Calendar begin = (Calendar) calendar.clone();
						calendar.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getWeekStatsAt()); 
						// As on the pages, a week start after the begin date belongs to the week before.
						calendar.add(Calendar.WEEK_OF_YEAR, calendar.after(begin) ? _position - 1 : _position);
					} else if(view instanceof MonthView || view instanceof MiniMonthView) {
						// Moving to the first day before adding months lands on the first of the
						// target month; for example a begin date in March with position 2 gives
						// the first of May.
						calendar.set(Calendar.DATE, 1);
						calendar.add(Calendar.MONTH, _position);
					} else if(view instanceof DayView) {
						calendar.add(Calendar.DAY_OF_YEAR, _position);
					}
				}
				// A day picked in the month view overrides the date, but keeps the month reached
				// above; an indexSelected of 0 or less leaves it unchanged.
				if(view instanceof MonthView && ((MonthView)view).indexSelected > 0) {
					calendar.set(Calendar.DATE, ((MonthView)view).indexSelected);
				}
			}

			// Minutes and seconds are cleared before adding one hour, so the result is always on a
			// full hour.
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.add(Calendar.HOUR, 1);	

		} catch(Exception e) { }
		return calendar;
	}

	/**
	 * Done only saves while the button is enabled, which the title watcher allows once the title
	 * field holds at least one character.
	 */
	public void onButtonClicked(View btn) {
		if(btn.equals(this.findViewById(R.id.inputView_cancel))) {
			this.finish();
		} else if(btn.equals(_doneButton) && _doneButton.isEnabled()) {
			_save();
		} else if(btn.equals(_emojiButton)) {
			EmojiPickerDialog dialog = new EmojiPickerDialog(_selectedEmoji);
			dialog.show(getSupportFragmentManager(), "emojiPicker");
			// The listener is attached after show(); picking an emoji stores it in _selectedEmoji,
			// and _save puts it in front of the title.
			dialog.onEmojiPickerListener = new EmojiPickerDialog.OnEmojiPickerListener() {
				public void onEmojiPicked(String pickedEmoji) {
					_changeEmoji(pickedEmoji);
				}
			};
		}
	}

	/**
	 * Templates keep the start time field as set by the template rules and swap the end time for
	 * the day-count field; events hide or show both time fields. Each toggle resets both reminders
	 * to the defaults for the new mode, replacing any reminders already chosen.
	 */
	private void _setAllday(boolean allday) {
		_alldayCheckbox.setChecked(allday);

		if(_isTemplate) {
			(this.findViewById(R.id.eventTemplateAllDayDuration)).setVisibility(allday ? View.VISIBLE : View.GONE);
			if (!allday) {
				_timeInputFieldEnd.setVisibility(View.VISIBLE);
			} else {
				_timeInputFieldEnd.setVisibility(View.GONE);
			}
		} else {
			if (!allday) {
				_timeInputFieldEnd.setVisibility(View.VISIBLE);
				_timeInputFieldFrom.setVisibility(View.VISIBLE);
			} else {
				_timeInputFieldEnd.setVisibility(View.GONE);
				_timeInputFieldFrom.setVisibility(View.GONE);
			}
		}
		this._setDefaultReminders();
	}

	private void _ensureClickListeners() {
		((InputGroupView)this.findViewById(R.id.eventInput_agenda)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_showCalendarPicker();
			}
		});

		((InputGroupView)this.findViewById(R.id.eventInput_invitees)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_showPeoplePicker();
			}
		});

		((InputGroupView)this.findViewById(R.id.eventInput_recurrence)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getEditRecurrence() is not null here once onResume has run, because
				// changeRecurrence creates an empty rule when none exists.
				InputRecurrencePreferences.edittedRecurrenceRule = getEditRecurrence().clone();
				Intent intent = new Intent(v.getContext(), InputRecurrencePreferences.class);
				startActivity(intent);
			}
		});

		((InputGroupView)this.findViewById(R.id.eventInput_endrecurrence)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputRecurrenceFinishPreference.edittedRecurrenceRule = getEditRecurrence().clone();
				Intent intent = new Intent(v.getContext(), InputRecurrenceFinishPreference.class);
				startActivity(intent);
			}
		});

		((InputGroupView)this.findViewById(R.id.eventInput_reminder)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), InputAlertPreference.class);
				// The reminder screen receives the current offset, the begin time in milliseconds
				// and the slot index 0; the second reminder row below sends index 1.
				long ms = getBeginDate().getTimeInMillis();
				intent.putExtra("minutes", _selectedReminder1);
				intent.putExtra("event_date", ms);
				intent.putExtra("index", 0);
				if(isAllDay()) {
					intent.putExtra("allday", true);
				}
				startActivity(intent);
			}
		});

		((InputField)this.findViewById(R.id.eventTemplateAllDayDuration)).getEditText().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_choseNumberOfDays();
			}
		});

		((InputGroupView)this.findViewById(R.id.eventInput_reminder2)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), InputAlertPreference.class);
				intent.putExtra("minutes", _selectedReminder2);
				intent.putExtra("event_date", getBeginDate().getTimeInMillis());
				intent.putExtra("index", 1);
				if(isAllDay()) {
					intent.putExtra("allday", true);
				}
				startActivity(intent);
			}
		});

		((InputGroupView)this.findViewById(R.id.eventInput_pickColor)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), CustomColorActivity.class);
				// A colour equal to the calendar's colour is not passed, so the colour screen only
				// starts with a preselection for a custom colour.
				if(_eventColor != _selectedCalendar.color) {
					intent.putExtra(CustomColorActivity.SELECTED_COLOR, _eventColor);
				}
				startActivity(intent);
			}
		});
	}

	/**
	 * The second reminder row is visible only when the first default reminder is set; its value is
	 * still stored even when the row is hidden.
	 */
	private void _setDefaultReminders() {

		ReminderModel model = _reminderFactory.getDefaultReminder1(this.isAllDay());
		_selectedReminder1 = model.getMinutesOffset();
		((InputGroupView)this.findViewById(R.id.eventInput_reminder)).setText(model.getTitle());

		model = _reminderFactory.getDefaultReminder2(this.isAllDay());
		_selectedReminder2 = model.getMinutesOffset();
		if(_selectedReminder1 != -1) {
			((InputGroupView)this.findViewById(R.id.eventInput_reminder2)).setVisibility(View.VISIBLE);
		} else {
			((InputGroupView)this.findViewById(R.id.eventInput_reminder2)).setVisibility(View.GONE);
		}
		((InputGroupView)this.findViewById(R.id.eventInput_reminder2)).setText(model.getTitle());
	}

	/**
	 * Three setups share this method: a template (new, or loaded by ID and then returning early),
	 * a new event, and an existing event passed in Globals.intentCalendarEvent. The delete button
	 * listener is attached for all of them but the button is only made visible when editing.
	 */
	private void _ensureEdittingValues() {

		TextView headerTitle = (TextView) this.findViewById(R.id.eventInput_headerTitle);

		Bundle extras = this.getIntent().getExtras();
		// Done is enabled only while the watched title holds text; templates watch the template
		// title, events the event title.
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				_doneButton.setEnabled(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		this.findViewById(R.id.eventDetail_deleteBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(R.string.delete);
				if(_isTemplate){
					builder.setMessage(R.string.sure_delete_template);					
				} else {
					builder.setMessage(R.string.sure_delete);					
				}
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int whichButton) {
						if(_isTemplate){
							TemplateFactory _fac = new TemplateFactory(InputActivity.this);
							TemplateModel _model = _fac.getTemplate(_templateID);
							_fac.removeTemplate(_model);
						} else {
							// When editing one occurrence of a recurring event only that instance
							// is deleted; otherwise the whole event is removed.
							if(_editInstanceOnly && _editEvent.isRecurring()){
								_editEvent.deleteInstance();
							} else {
								_editEvent.delete();
							}
							if(Globals.mainActivity!=null){
								Globals.mainActivity.reloadView();
							}
						}
						dialog.dismiss();
						InputActivity.this.finish();
					}
				});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});

		// Globals.intentCalendarEvent is null for new events and templates; when set it is
		// consumed below and reset to null so a later opening of this screen starts fresh.
		if(Globals.intentCalendarEvent==null){
			if(extras != null) {
				// Ticked before the dates are filled, so an end on the start day is a one-day event.
				if (extras.containsKey("allday") && extras.getBoolean("allday")){
					this._setAllday(true);
				}
				// Both start and end must be present; the start is written before the end so the
				// end write records the length from this range.
				if (extras.containsKey("starttime") && extras.containsKey("endtime")){
					Calendar scal = DateFactory.getCalendarInstance();
					scal.setTime(new Date(extras.getLong("starttime")));
					Calendar ecal = DateFactory.getCalendarInstance();
					ecal.setTime(new Date(extras.getLong("endtime")));
					_changeDate(scal, _dateInputFrom);
					_changeDate(scal, _timeInputFrom);
					_changeDate(ecal, _dateInputEnd);
					_changeDate(ecal, _timeInputEnd);
				}
				if (extras.containsKey("isTemplate") && extras.getBoolean("isTemplate")){
					_isTemplate = true;
					if (extras.containsKey("templateID")){
						_templateID = extras.getInt("templateID");
					}
				}
			}
		
			// Only the template setup tags the end time field with its own ID.
			if(_isTemplate) {
				_timeInputFieldEnd.setTag(R.id.eventTimeTo);
			}
			
			InputActivity.edittingRecurrenceRule = null;

			if(_isTemplate) {
				this.findViewById(R.id.eventinput_template).setVisibility(View.GONE);
				this.findViewById(R.id.eventDateFrom).setVisibility(View.GONE);
				this.findViewById(R.id.eventTimeFrom).setVisibility(View.INVISIBLE);
				this.findViewById(R.id.eventTemplateStartTimeNoSpecific).setVisibility(View.VISIBLE);
				this.findViewById(R.id.eventDateTo).setVisibility(View.GONE);
				this.findViewById(R.id.input_availability_header).setVisibility(View.GONE);
				this.findViewById(R.id.input_availability_container).setVisibility(View.GONE);
				this.findViewById(R.id.eventAvailability_line).setVisibility(View.GONE);
				this.findViewById(R.id.eventTemplateTitle).setVisibility(View.VISIBLE);
				
				_templateTitleInputField.addTextChangedListener(watcher);

				this.findViewById(R.id.eventTemplateStartTimeNoSpecific).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox chb = (CheckBox)v;
						boolean checked = chb.isChecked();
						InputActivity.this.findViewById(R.id.eventTimeFrom).setVisibility(checked ? View.INVISIBLE : View.VISIBLE);
						if(!checked && !isAllDay()){
							((TextView)InputActivity.this.findViewById(R.id.eventInput_endLabel)).setText(getResources().getString(R.string.event_end));	
						}else{
							((TextView)InputActivity.this.findViewById(R.id.eventInput_endLabel)).setText(getResources().getString(R.string.duration));	
						}
					}
				});
				// Whole days from the default length, at least one; for example 60 minutes gives 0
				// and so 1 day, 2880 minutes gives 2 days.
				this._changeAlllDayTemplateDuration(Math.max(1, PreferenceHelper.getDefaultEventDuration() / 1440));
				if(_templateID != 0){
					_doneButton.setEnabled(true);
					headerTitle.setText(this.getResources().getString(R.string.settings_newevents_edittemplate));
					TemplateFactory fac = new TemplateFactory(this);
					TemplateModel model = fac.getTemplate(_templateID);
					_templateTitleInputField.setText(model.title);
					this._changeTitleFromEvent(model.eventTitle);
					((TextView)this.findViewById(R.id.eventLocation)).setText(model.location);
					((TextView)this.findViewById(R.id.eventNotes)).setText(model.description);

					ESCalendars _calendars = new ESCalendars(this); 
					ESCalendar _calendar = _calendars.getCalendarWithId(model.calendarID);
					// An unknown calendar ID falls back to the first cached calendar.
					if(_calendar == null) {
						_calendar = Cache.getCalendars().get(0);
					}
					this._changeCalendar(_calendar);

					// A template colour equal to NO_COLOR follows the chosen calendar's colour.
					if(model.color== ESCalendarEvent.NO_COLOR){
						model.color=_calendar.color;
					}
					changeEventColor(model.color);

					if(model.allday){
						_alldayCheckbox.setChecked(true);
					}
					// Empty entries are skipped and the rest fill slots in order, so alerts "15",
					// "", "60" set reminder 0 to 15 and reminder 1 to 60; slots left unfilled are
					// cleared with -1 below.
					String[] alerts = model.getAlerts();
					int nIndex = 0;
					for(String s : alerts) {
						if(s.equals("")) {
							continue;
						}
						int mins = Integer.parseInt(s);
						this.setReminder(nIndex,mins);
						nIndex++;
					}

					if(nIndex==0) {
						this.setReminder(0,-1);
					}else if(nIndex==1) {
						this.setReminder(1,-1);
					}
					if(model.allday){
						this.findViewById(R.id.eventTemplateAllDayDuration).setVisibility(View.VISIBLE);
						this.findViewById(R.id.eventTimeTo).setVisibility(View.GONE);
					}

					this.findViewById(R.id.eventDetail_deleteBtn).setVisibility(View.VISIBLE);
					Calendar cal;
					// With a stored start the template keeps a real start and end time; otherwise
					// the end field shows the length as a clock time from midnight, so a duration
					// of 90 minutes reads 01:30.
					if(model.startTime != null){
						cal = DateFactory.getCalendarInstance();
						cal.setTime(model.startTime);
						_changeDate(cal, _timeInputFrom);
						cal = DateFactory.getCalendarInstance();
						cal.setTime(model.endTime);
						_changeDate(cal, _timeInputEnd);
						((CheckBox) findViewById(R.id.eventTemplateStartTimeNoSpecific)).setChecked(false);
						this.findViewById(R.id.eventTimeFrom).setVisibility(View.VISIBLE);
						((TextView)InputActivity.this.findViewById(R.id.eventInput_endLabel)).setText(getResources().getString(R.string.event_end));
					}  else {
						cal = DateFactory.getCalendarInstance();
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.add(Calendar.MINUTE, model.duration);

						_changeDate(cal,_timeInputEnd);
						((TextView)InputActivity.this.findViewById(R.id.eventInput_endLabel)).setText(getResources().getString(R.string.duration));

						Log.d("tesT", "hier kom ik 2");
						if(this.isAllDay()) {
							// All-day template lengths are stored in minutes, so 2880 becomes 2
							// days.
							_changeAlllDayTemplateDuration(model.duration / 1440);
						}
					}

					if(model.rrule != null) {
						_setRecurrenceRule(model.rrule);
					}
					// Returning here keeps the default reminders, calendar and colour below from
					// overwriting the values just loaded.
					return;
				} else {
					headerTitle.setText(this.getResources().getString(R.string.settings_newevents_newtemplate));
					// A new template shows the default length as a clock time from midnight in the
					// end field, for example 60 minutes as 01:00.
					Calendar cal = DateFactory.getCalendarInstance();
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.add(Calendar.MINUTE, PreferenceHelper.getDefaultEventDuration());
					
					_changeDate(cal,_timeInputEnd);
					if(PreferenceHelper.getDefaultEventDurationIsAllDay()){
						this.findViewById(R.id.eventTemplateAllDayDuration).setVisibility(View.VISIBLE);
						this.findViewById(R.id.eventTimeTo).setVisibility(View.GONE);
					}
					((TextView)InputActivity.this.findViewById(R.id.eventInput_endLabel)).setText(getResources().getString(R.string.duration));
				}
			} else {
				headerTitle.setText(this.getResources().getString(R.string.event_input_new));
				_titleInputField.addTextChangedListener(watcher);

				TemplateFactory fac = new TemplateFactory(this);
				ArrayList<TemplateModel> _tmplmodels = fac.getTemplates();
				// The template row is hidden when no templates exist, since the picker would have
				// nothing to list.
				if(_tmplmodels.size()==0){
					this.findViewById(R.id.eventinput_template).setVisibility(View.GONE);
				}

				this.findViewById(R.id.eventinput_template).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						_choseTemplate(null);
					}
				});
			}
				// Reached for new events and new templates; it applies the default reminders,
				// calendar, all-day state and colour.
				this._setDefaultReminders();
				
				ESCalendars _calendars = new ESCalendars(this); 
				ESCalendar _calendar = _calendars.getCalendarWithId(PreferenceHelper.getDefaultCalendarID());
				if(_calendar == null) {
					_calendar = Cache.getCalendars().get(0);
				}
				if(PreferenceHelper.getDefaultEventDurationIsAllDay()){
					_alldayCheckbox.setChecked(true);
				}
				this._changeCalendar(_calendar);

				int _color = PreferenceHelper.getDefaultColor();
				// NO_COLOR as default means the event follows the default calendar's colour.
				if(_color == ESCalendarEvent.NO_COLOR){
					_color = _calendar.color;
				}

				changeEventColor(_color);
			} else {
				this.findViewById(R.id.eventinput_template).setVisibility(View.GONE);
				_titleInputField.addTextChangedListener(watcher);
				_editEvent = Globals.intentCalendarEvent;
				// Instance-only editing now depends on the extra; without "editInstance" set to
				// true the whole event is edited.
				_editInstanceOnly = (extras != null && extras.containsKey("editInstance")
						&& extras.getBoolean("editInstance"));
			Globals.intentCalendarEvent = null;
			// The recurrence row is hidden for a single occurrence or an exception, because its
			// rule cannot be changed from there.
			if( (_editEvent.isRecurring() && this._editInstanceOnly) || _editEvent.isException()) {
				this.findViewById(R.id.eventInput_recurrence).setVisibility(View.GONE);
			}

			_changeTitleFromEvent(_editEvent.title);
			((TextView)this.findViewById(R.id.eventLocation)).setText(_editEvent.location);			
			_alldayCheckbox.setChecked(_editEvent.allDay);

			_changeDate(_editEvent.getBeginDateCalendar(), _dateInputFrom);
			_changeDate(_editEvent.getBeginDateCalendar(), _timeInputFrom);

			// The end is cloned before filling the fields; the begin and end calendars are written
			// to the date field first, then the time field.
			Calendar endcal = (Calendar)_editEvent.getEndDateCalendar().clone();
			if(_editEvent.allDay) {
				_timeInputFieldEnd.setVisibility(View.GONE);
				_timeInputFieldFrom.setVisibility(View.GONE);
			}
			_changeDate(endcal, _dateInputEnd);
			_changeDate(endcal, _timeInputEnd);

			((TextView)this.findViewById(R.id.eventNotes)).setText(ColorFactory.getColorizedEventDescription(_editEvent, false));

			headerTitle.setText(this.getResources().getString(R.string.edit));

			if(_editEvent.availability == ESCalendarEvent.AVAILABILITY_BUSY) {
				((RadioButton)this.findViewById(R.id.eventAvailabilityBusy)).setChecked(true);
			} else if(_editEvent.availability == ESCalendarEvent.AVAILABILITY_FREE) {
				((RadioButton)this.findViewById(R.id.eventAvailabilityFree)).setChecked(true);
			} else if(_editEvent.availability == ESCalendarEvent.AVAILABILITY_TENTATIVE) {
				((RadioButton)this.findViewById(R.id.eventAvailabilityTentative)).setChecked(true);
			}

			// Each availability choice the event does not allow is hidden; with an empty allowed
			// list the whole section goes.
			if(!ArrayUtils.arrayContainsInteger(_editEvent.allowedAvailabilities, ESCalendarEvent.AVAILABILITY_BUSY)) {
				((RadioButton)this.findViewById(R.id.eventAvailabilityBusy)).setVisibility(View.GONE);
			}
			if(!ArrayUtils.arrayContainsInteger(_editEvent.allowedAvailabilities, ESCalendarEvent.AVAILABILITY_FREE)) {
				((RadioButton)this.findViewById(R.id.eventAvailabilityFree)).setVisibility(View.GONE);
			} 
			if(!ArrayUtils.arrayContainsInteger(_editEvent.allowedAvailabilities, ESCalendarEvent.AVAILABILITY_TENTATIVE)) {
				((RadioButton)this.findViewById(R.id.eventAvailabilityTentative)).setVisibility(View.GONE);
			}
			if(_editEvent.allowedAvailabilities.length == 0) {
				this.findViewById(R.id.input_availability_container).setVisibility(View.GONE);
				this.findViewById(R.id.input_availability_header).setVisibility(View.GONE);
			}

			this.findViewById(R.id.eventDetail_deleteBtn).setVisibility(View.VISIBLE);
			this._changeCalendar(_editEvent.calendar);
			this.changeEventColor(ColorFactory.getColorForEvent(_editEvent, true));
			_doneButton.setEnabled(true);

				if(this._editEvent.getRecurrenceRule() != null) {
					InputActivity.edittingRecurrenceRule = this._editEvent.getRecurrenceRule().clone();
				}

			// Up to two of the event's alerts are shown; the second slot is cleared when only one
			// exists, and both are cleared when there is no alarm.
			if(_editEvent.hasAlarm && _editEvent.getAlerts().size() > 0) {
					this.setReminder(0,_editEvent.getAlerts().get(0).minutes);
				if(_editEvent.getAlerts().size() > 1) {
					this.setReminder(1,_editEvent.getAlerts().get(1).minutes);
				} else {
					this.setReminder(1,-1);
				}
			} else {
					this.setReminder(0,-1);
			}

			if(this._editEvent.hasAttendees()) {
				EventAttendeesActivity.attendees = this._editEvent.getAttendees();
			}
			this._refreshAttendees();
			}
	}

	/**
	 * Splits a leading emoji off the title: the emoji goes to the button and _selectedEmoji, the
	 * rest to the title field, and _save joins them again with one space.
	 */
	private void _changeTitleFromEvent(String title){
		_selectedEmoji = Emojis.getEmojiFromString(title);
		if(_selectedEmoji != null) {
			_emojiButton.setImageDrawable(Emojis.getEmojiDrawable(_selectedEmoji));
			title = Emojis.getStringWithoutEmoji(title , _selectedEmoji);
		}
		_titleInputField.setText(title);
	}

	/**
	 * Shows the singular label for exactly one day and the plural for every other count,
	 * lowercased in the app locale, for example "3 days".
	 */
	private void _changeAlllDayTemplateDuration(int days){
		this._templateAllDayDuration = days;
		String daysName = (this.getResources().getString(R.string.days));
		if(days==1){
			daysName = this.getResources().getString(R.string.day);
		}
		((InputField)InputActivity.this.findViewById(R.id.eventTemplateAllDayDuration)).getEditText().setText(days+" "+(daysName).toLowerCase(Localization.getLocale()));
	}

	/**
	 * The listener is created once and reused; it always writes into _activeTextInput, so each
	 * picker sets that field before showing.
	 */
	private void _ensureEventListener() {
		if(_datePickerEvent == null) {
			_datePickerEvent = new DatePickerListener () {
				public void datePicked(Calendar cal) {
					_changeDate(cal, _activeTextInput);
				}
				public void timePicked(Calendar cal) {
					_changeDate(cal, _activeTextInput);
				}
			};
		}
	}

	/**
	 * Shows a reminder by its preset title. For an offset with no preset, the title is the
	 * absolute time: for example, begin 10:00 and 90 minutes gives 08:30 on that date. All-day
	 * reminders count from the day's midnight.
	 */
	public void setReminder(int index, long minutes) {
		// A null model means the offset matches no preset title for the current all-day mode.
		ReminderModel model = _reminderFactory.getReminderForMinutes(minutes, isAllDay());
		Log.i("ui","Change reminder #"+index +": "+minutes);
		if(model == null) {
			Calendar c = (Calendar) getBeginDate().clone();
			if(isAllDay()) {
				c.set(Calendar.HOUR_OF_DAY, 0);
			}
			c.add(Calendar.MINUTE, (int) -minutes);
			DateFormat fm = DateFormatter.getInstance(DateFormat.LONG);
			model = ReminderModel.createModel(fm.format(c.getTime()) + " "+ DateFormatter.getTimeFromDate(c, false), minutes);
		}
		// Clearing the first reminder moves a set second reminder into the first slot and clears
		// the second, and the second row is hidden; for example 10 and 30 with the first cleared
		// leaves 30 in the first slot.
		if(index == 0) {
			_selectedReminder1 = minutes;
			((InputGroupView)this.findViewById(R.id.eventInput_reminder)).setText(model.getTitle());
			if(minutes != -1) {
				((InputGroupView)this.findViewById(R.id.eventInput_reminder2)).setVisibility(View.VISIBLE);
			} else {
				if(_selectedReminder2 != -1) {
					this.setReminder(0, _selectedReminder2);
					_selectedReminder2 = -1;
				}
				((InputGroupView)this.findViewById(R.id.eventInput_reminder2)).setVisibility(View.GONE);
			}
		} else if(index == 1) {
			_selectedReminder2 = minutes;
			((InputGroupView)this.findViewById(R.id.eventInput_reminder2)).setText(model.getTitle());
		}
	}

	private void _changeEmoji(String emoji) {
		_selectedEmoji = emoji;
		_emojiButton.setImageDrawable(Emojis.getEmojiDrawable(emoji));
	}

	public ESCalendarEventRecurrenceRule getEditRecurrence() {
		return edittingRecurrenceRule;
	}

	@SuppressLint("DefaultLocale")
	public void changeRecurrence() {
		// An empty rule is created when none exists, so the getters below never see null.
		if(this.getEditRecurrence() == null) {
			edittingRecurrenceRule = ESCalendarEventRecurrenceRule.createEmptyRrule();
		}
		InputGroupView occurenceGroup = (InputGroupView)this.findViewById(R.id.eventInput_endrecurrence);
		occurenceGroup.setText(getResources().getString(R.string.never));
		String v;
		if(this.getEditRecurrence().isSet()) {
			// The label is looked up by a resource name built from the lowercased frequency, for
			// example frequency WEEKLY reads resource recurrence_weekly.
			int resid = getResources().getIdentifier("recurrence_"+this.getEditRecurrence().frequency.toLowerCase(Localization.getLocale()), "string", this.getPackageName());
			v = this.getResources().getString(resid);
			occurenceGroup.setVisibility(View.VISIBLE);

			// A positive count wins over an until date; with neither, the end row keeps the
			// "never" text set above.
			if(this.getEditRecurrence().count > 0) {
				occurenceGroup.setText(this.getEditRecurrence().count+" "+
						this.getResources().getString((this.getEditRecurrence().count==1 ? R.string.occurence : R.string.occurences)).toLowerCase(Localization.getLocale()));
			} else if(this.getEditRecurrence().untilDate != null) {
				DateFormat fm = DateFormatter.getInstance(DateFormat.LONG);
				occurenceGroup.setText(fm.format(this.getEditRecurrence().untilDate));
			}

		} else {
			v = this.getResources().getString(R.string.none);
			occurenceGroup.setVisibility(View.GONE);
		}

		((InputGroupView)this.findViewById(R.id.eventInput_recurrence)).setText(StringUtils.ucFirst(v));

	}

	@Override
	protected void onResume() {
		// The attendee and recurrence screens change static state, so both rows are refreshed each
		// time this screen returns to the front.
		super.onResume();
		this._refreshAttendees();
		this.changeRecurrence();
	}

	private void _refreshAttendees() {
		int size = EventAttendeesActivity.attendees.size();
		if(size > 0) {
			// Shows the number of attendees, for example "3", or the "none" text when the list is
			// empty.
			_attendeesGroupView.setText(size+"");
		} else {
			_attendeesGroupView.setText(this.getString(R.string.none));
		}
	}

	private void _choseNumberOfDays() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enter_occurences);
		View view = LayoutInflater.from(this).inflate(R.layout.number_dialog, null);
		builder.setView(view);
		final EditText input = (EditText) view.findViewById(R.id.dialogInput);
		input.setText(_templateAllDayDuration+"");

		builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Non-numeric input is ignored and the previous day count stays.
				try {
					_changeAlllDayTemplateDuration(Integer.parseInt(input.getText().toString()));
				} catch(NumberFormatException e) {
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		final AlertDialog dialog = builder.create();

		// On show the soft keyboard is requested and the current number selected, so typing
		// replaces it.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface shownDialog) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
				input.selectAll();
			}
		});

		dialog.show();
	}

	/**
	 * With a null model a list of template titles is shown and the chosen one is fed back into
	 * this method; with a model, its values are applied over the current form, but empty titles,
	 * locations and notes leave the fields as they are.
	 */
	private void _choseTemplate(TemplateModel model) {
		if(model != null) {
			this._setAllday(model.allday);
			if(model.eventTitle != null && model.eventTitle.length() > 0) {
				_changeTitleFromEvent(model.eventTitle);
			}
			if(model.location != null && model.location.length() > 0) {
				((TextView)this.findViewById(R.id.eventLocation)).setText(model.location);
			}
			if(model.description != null && model.description.length() > 0) {
				((TextView)this.findViewById(R.id.eventNotes)).setText(model.description);
			}
			Calendar cal;
			if(model.startTime != null){
				cal = DateFactory.getCalendarInstance();
				cal.setTime(model.startTime);
				_changeDate(cal, _timeInputFrom);
				cal = DateFactory.getCalendarInstance();
				cal.setTime(model.endTime);
				_changeDate(cal, _timeInputEnd);
			}  else {
				// Without a stored start, the end is the current begin plus the template length;
				// for example begin 10:00 and 90 minutes give an end at 11:30.
				cal = _getDateFromInputFields(_dateInputFrom,_timeInputFrom);
				cal.add(Calendar.MINUTE, model.duration);
				// All-day fields show the last day inclusive, as in onCreate.
				if(model.allday) {
					cal.add(Calendar.MINUTE, -1440);
				}
				_changeDate(cal,_dateInputEnd);
				_changeDate(cal,_timeInputEnd);
			}
			int nIndex = 0;
			String[] alerts = model.getAlerts();

			for(String s : alerts) {
				if(s.equals("")) {
					continue;
				}
				int mins = Integer.parseInt(s);
				this.setReminder(nIndex, mins);
				nIndex++;
			}

			// The calendar only changes when a cached calendar has the template's calendar ID;
			// otherwise the current one stays.
			for(ESCalendar i: Cache.getCalendars()) {
				if(i.id == model.calendarID) {
					_changeCalendar(i);
				}
			}
			if(model.color==ESCalendarEvent.NO_COLOR){
				this.changeEventColor(_selectedCalendar.color);
			} else {
				this.changeEventColor(model.color);
			}

			if(model.rrule != null) {
				_setRecurrenceRule(model.rrule);
			}

		} else {
			String[] items = new String[0];
			TemplateFactory _fac = new TemplateFactory(this);
			final ArrayList<TemplateModel> _models = _fac.getTemplates();
			for(TemplateModel i: _models) {
				items = ArrayUtils.addElementToStringArray(items, i.title);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_template);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_choseTemplate(_models.get(which));
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	private void _setRecurrenceRule(String rrule) {
		edittingRecurrenceRule = ESCalendarEventRecurrenceRule.createRuleFromRrule(rrule);
		this.changeRecurrence();
	}

	/**
	 * Only editable calendars are offered; the current calendar is preselected, or the first entry
	 * when it is not in the list.
	 */
	private void _showCalendarPicker() {
		ArrayList<String> tmpCal = new ArrayList<String>();
		final ArrayList<ESCalendar> tmpCalendarArray = new ArrayList<ESCalendar>();
		for(ESCalendar cal : _calendars) {
			if(cal.isEditable()) {
				tmpCalendarArray.add(cal);
				tmpCal.add(cal.name);
			}
		}

		String[] items = new String[tmpCal.size()];
		items = tmpCal.toArray(items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int defaultSelected = 0;
		int _index = 0;
		for(ESCalendar cal : tmpCalendarArray) {
			if(cal.id == _selectedCalendar.id) {
				defaultSelected = _index;
				break;
			}
			_index ++;
		}
		builder.setTitle(R.string.event_agenda);
		builder.setSingleChoiceItems(items, defaultSelected, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The checked position indexes tmpCalendarArray, which holds the same calendars in
				// the same order as the displayed names.
				int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				InputActivity.this._changeCalendar(tmpCalendarArray.get(selectedPosition));
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void _showPeoplePicker() {	
		Intent intent = new Intent(this, EventAttendeesActivity.class);
		startActivity(intent);
	}

	/**
	 * The colour row shows the name of the factory's first colour when the chosen colour equals
	 * the calendar's; the row is left unchanged when no calendar is selected yet or no colour
	 * model matches.
	 */
	public void changeEventColor(int color) {
		// NO_COLOR, the standard color, is the selected calendar's color.
		if(color == ESCalendarEvent.NO_COLOR && _selectedCalendar != null) {
			color = _selectedCalendar.color;
		}
		_eventColor = color;
		ColorFactory factory = new ColorFactory(this);
		ColorModel cModel = factory.getColorModelByColor(color);
		if(_selectedCalendar != null && cModel != null) {
			if(cModel.color == _selectedCalendar.color) {
				cModel = factory.getColors().get(0);
			}
			((InputGroupView) this.findViewById(R.id.eventInput_pickColor)).setText(cModel.name);
			((EventColorView)findViewById(R.id.eventInput_customColor)).setColor(color);
		}
	}

	/**
	 * All-day events read the date field only, so their begin and end carry the fixed time set for
	 * date-only reads.
	 */
	public Calendar getBeginDate() {
		return (!isAllDay() ? 
				this._getDateFromInputFields(_dateInputFrom, _timeInputFrom) : 
					this._getDateFromInputFields(_dateInputFrom)); 
	} 

	public Calendar getEndDate() {
		Calendar cal;
		if(!isAllDay()) {
			cal = this._getDateFromInputFields(_dateInputEnd, _timeInputEnd);
		} else {
			cal = this._getDateFromInputFields(_dateInputEnd);
		}
		return cal;
	}

	public boolean isAllDay() {
		return _alldayCheckbox.isChecked();
	}

	/**
	 * A date that does not parse leaves the current date and time in place. Without a time field
	 * the time becomes 01:00; with one, the hour and minute come from the text, read as 24-hour or
	 * 12-hour to match the system setting.
	 */
	private Calendar _getDateFromInputFields(EditText dateInput, EditText timeInput) {
		Calendar returnCal = DateFactory.getCalendarInstance();
		try {

			returnCal.setTime(_dateDateFormatter.parse(dateInput.getText().toString()));
			returnCal.set(Calendar.SECOND, 0);
		} catch (ParseException e) {

		}
		if(timeInput != null) {
			Calendar timeCal = DateFactory.getCalendarInstance();
			if(android.text.format.DateFormat.is24HourFormat(this)) {
				timeCal = DateFormatter.getDateFromTime(timeInput.getText().toString(), true);
			} else {
				timeCal = DateFormatter.getDateFromTime(timeInput.getText().toString(), false);
			}
			returnCal.set(Calendar.HOUR, timeCal.get(Calendar.HOUR_OF_DAY));
			returnCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
		} else {
			returnCal.set(Calendar.HOUR_OF_DAY, 1);
			returnCal.set(Calendar.MINUTE, 0);
		}
		return returnCal;
	}

	private Calendar _getDateFromInputFields(EditText dateInput) {
		return _getDateFromInputFields(dateInput, null);
	}

	/**
	 * When the current colour follows the old calendar, the new calendar is selected first so
	 * changeEventColor switches to its colour. Availability and attendee rows are only adjusted
	 * for new events and templates; an edited event keeps the rows set from its own allowed
	 * values.
	 */
	private void _changeCalendar(ESCalendar calendar) {
		if (_selectedCalendar != null && _eventColor == _selectedCalendar.color) {
			this._selectedCalendar = calendar;
			this.changeEventColor(calendar.color);
		}

		if(calendar != null) {

			_selectedCalendar = calendar;
			((InputGroupView) this.findViewById(R.id.eventInput_agenda)).setText(calendar.name);
			((EventColorView)findViewById(R.id.eventInput_agendaColor)).setColor(calendar.color);

			if(_editEvent==null){
				if(!_isTemplate){
					findViewById(R.id.input_availability_container).setVisibility(View.VISIBLE);
					findViewById(R.id.input_availability_header).setVisibility(View.VISIBLE);
					((RadioButton)findViewById(R.id.eventAvailabilityTentative)).setVisibility(View.VISIBLE);
					((RadioButton)findViewById(R.id.eventAvailabilityBusy)).setVisibility(View.VISIBLE);
					((RadioButton)findViewById(R.id.eventAvailabilityFree)).setVisibility(View.VISIBLE);

					if(!ArrayUtils.arrayContainsInteger(calendar.allowedAvailabilities, ESCalendarEvent.AVAILABILITY_BUSY)) {
						((RadioButton)this.findViewById(R.id.eventAvailabilityBusy)).setVisibility(View.GONE);
					}
					if(!ArrayUtils.arrayContainsInteger(calendar.allowedAvailabilities, ESCalendarEvent.AVAILABILITY_FREE)) {
						((RadioButton)this.findViewById(R.id.eventAvailabilityFree)).setVisibility(View.GONE);
					}
					if(!ArrayUtils.arrayContainsInteger(calendar.allowedAvailabilities, ESCalendarEvent.AVAILABILITY_TENTATIVE)) {
						((RadioButton)this.findViewById(R.id.eventAvailabilityTentative)).setVisibility(View.GONE);
						// A checked tentative choice that the new calendar does not allow is
						// replaced by busy.
						if(((RadioButton)this.findViewById(R.id.eventAvailabilityTentative)).isChecked()) {
							((RadioButton)this.findViewById(R.id.eventAvailabilityBusy)).setChecked(true);
						}
					}
					if(calendar.allowedAvailabilities.length == 0) {
						this.findViewById(R.id.input_availability_container).setVisibility(View.GONE);
						this.findViewById(R.id.input_availability_header).setVisibility(View.GONE);
					}
					// Local calendars hide the attendee row; templates always hide it.
					if(calendar.getIsLocal()) {
						_attendeesGroupView.setVisibility(View.GONE);
					} else {
						_attendeesGroupView.setVisibility(View.VISIBLE);
					}
				} else {
					_attendeesGroupView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * A field counts as a time field when its input type, masked to the datetime class and
	 * combined with the time variation flag, equals the full input type.
	 */
	private void _showPicker(EditText textInput) {
		int type = textInput.getInputType();
		// time fields use the datetime class with the time variation
		if((type & android.text.InputType.TYPE_CLASS_DATETIME | android.text.InputType.TYPE_DATETIME_VARIATION_TIME) == type) {
			_showTimePicker(textInput);
		} else {
			_showDatePicker(textInput);
		}
	}

	private void _showDatePicker(EditText textInput) {
		_ensureEventListener();
		_activeTextInput = textInput;

		Calendar tmpCal = DateFactory.getCalendarInstance();
		try {
			// An unparseable date leaves the picker on today.
			tmpCal.setTime(_dateDateFormatter.parse(textInput.getText().toString()));
		} catch (ParseException e) {

		}

		DatePickerFragment datePicker = new DatePickerFragment(tmpCal);
		datePicker.event = _datePickerEvent;
		datePicker.show(this.getSupportFragmentManager(), "datePicker");
	}

	private void _showTimePicker(EditText textInput) {
		_ensureEventListener();

		_activeTextInput = textInput;
		Calendar tmpCal = DateFactory.getCalendarInstance();
		if(android.text.format.DateFormat.is24HourFormat(this)) {
			tmpCal = DateFormatter.getDateFromTime(textInput.getText().toString(), true);
		} else {
			tmpCal = DateFormatter.getDateFromTime(textInput.getText().toString(), false);
		}

		DatePickerFragment timePicker = new DatePickerFragment(tmpCal, true);
		timePicker.event = _datePickerEvent;
		timePicker.show(this.getSupportFragmentManager(), "timePicker");
	}

	private void _changeDate(Calendar cal, EditText textInput) {
		this._changeDate(cal, textInput, true);
	}

	/**
	 * With forceChange, writing an end recomputes _duration, and writing a begin moves the end to
	 * begin plus _duration. The nested calls pass false so those follow-up writes do not trigger
	 * further updates.
	 */
	private void _changeDate(Calendar cal, EditText textInput, boolean forceChange) {
		int type = textInput.getInputType();
		if((type & android.text.InputType.TYPE_CLASS_DATETIME | android.text.InputType.TYPE_DATETIME_VARIATION_TIME) == type) {
			textInput.setText(DateFormatter.getTimeFromDate(cal, false));
		} else {
			DateFormat fm = (DateFormat) _dateDateFormatter.clone();
			fm.setTimeZone(cal.getTimeZone());
			textInput.setText(fm.format(cal.getTime()));
		}

		if(forceChange) {
			if(textInput.equals(_dateInputEnd) || textInput.equals(_timeInputEnd)) {
				// The duration is in whole minutes, for example begin 10:00 and end 11:30 gives
				// 90. The cast to int is applied after dividing, and the sign is checked again below
				// against the real date order.
				int newDuration = (int) ((this.getEndDate().getTime().getTime() - this.getBeginDate().getTime().getTime()) / (1000 * 60));

				if(this.getEndDate().after(this.getBeginDate()) && newDuration < 0) {
					newDuration = -newDuration;
				} else if(this.getEndDate().before(this.getBeginDate()) && newDuration > 0) {
					newDuration = -newDuration;
				}
				Log.i("weekcal","this.getBeginDate(): " + getBeginDate().getTime()+
						", this.getEndDate(): " + getEndDate().getTime()+
						", "+newDuration 
						);

				// A non-positive length is kept only for all-day events ending on or after the
				// begin day, for example both dates on the same day give 0. Otherwise the begin is
				// moved back by the last length: begin 10:00, _duration 60 and a new end of 09:00
				// give a begin of 08:00.
				if(newDuration <= 0) {
					if(this.isAllDay() && (cal.after(this.getBeginDate()) || DateHelper.isSameDay(cal, this.getBeginDate()))) {
						_duration = newDuration;
					} else {
						Calendar newCal = (Calendar) this.getEndDate().clone();
						newCal.add(Calendar.MINUTE, -_duration);
						if(!_first) {
							this._changeDate(newCal, _dateInputFrom, false);
							this._changeDate(newCal, _timeInputFrom, false);
						}
					}
				} else {
					_duration = newDuration;
				}
			} else if(_duration != -1) {
				// A length of 0 or less is replaced by the default length; for example begin 13:00
				// with the default of 60 minutes gives an end of 14:00.
				if(_duration <= 0) {
					_duration = PreferenceHelper.getDefaultEventDuration();
				}
				Calendar newCal = (Calendar) this.getBeginDate().clone();
				newCal.add(Calendar.MINUTE, _duration);
				this._changeDate(newCal, _dateInputEnd, false);
				this._changeDate(newCal, _timeInputEnd, false);
			}
		}
	}

	/**
	 * Saving a single occurrence of a recurring event writes a copy of that instance; any other
	 * save of an existing event updates it in place.
	 */
	private void _save() {
		boolean copyInstance = false;
		if(_editEvent != null) {
			if(_editEvent.isRecurring() && _editInstanceOnly) {
				copyInstance = true;
			}
		}

		Calendar endCal = this.getEndDate();
		Calendar beginCal = this.getBeginDate();

		// When a whole series is edited and the begin and end stay on the days of the shown
		// occurrence, only the times change and the dates move back to the first occurrence: first
		// occurrence on the 5th, edited occurrence 10:00 changed to 11:00, saved begin is 11:00 on
		// the 5th. A change of day turns the save into a copy instead.
		if(_editEvent != null && _editEvent.isRecurring() && !copyInstance) {
			ESCalendarEvent tmpEvent = _editEvent.getFirstOccurrence();
			if(DateHelper.isSameDay(_editEvent.getBeginDateCalendar(), beginCal) && 
					DateHelper.isSameDay(_editEvent.getEndDateCalendar(), endCal)) {
				beginCal.set(Calendar.YEAR, tmpEvent.getBeginDateCalendar().get(Calendar.YEAR));
				beginCal.set(Calendar.MONTH, tmpEvent.getBeginDateCalendar().get(Calendar.MONTH));
				beginCal.set(Calendar.DATE, tmpEvent.getBeginDateCalendar().get(Calendar.DATE));

				endCal.set(Calendar.YEAR, tmpEvent.getEndDateCalendar().get(Calendar.YEAR));
				endCal.set(Calendar.MONTH, tmpEvent.getEndDateCalendar().get(Calendar.MONTH));
				endCal.set(Calendar.DATE, tmpEvent.getEndDateCalendar().get(Calendar.DATE));
			} else {
				copyInstance = true;
			}

		}

		ESCalendarEvent event;
		if(_editEvent != null && !copyInstance) {
			event = _editEvent;
		} else if(copyInstance) {
			event = new ESCalendarEvent(_editEvent);
		} else {
			event = new ESCalendarEvent();
		}

		event.setRecurrenceRule(this.getEditRecurrence());

		String title = _titleInputField.getText().toString();
		if(_selectedEmoji != null) {
			title = _selectedEmoji + " " + title;
		}

		// The intent extra overrides the ID; without it the event keeps its current ID.
		event.id = this.getIntent().getIntExtra("currentEventID", event.id);
		event.title = title;
		event.location = ((TextView)this.findViewById(R.id.eventLocation)).getText().toString();
		event.description = ((TextView)this.findViewById(R.id.eventNotes)).getText().toString();

		// NO_COLOR marks a colour that follows the calendar. A colour equal to the calendar's own
		// colour is stored as that marker rather than as a fixed value.
		if(_eventColor == _selectedCalendar.color) {
			_eventColor = ESCalendarEvent.NO_COLOR;
		}

		event.setColor(_eventColor);

		// The description is rebuilt from the event with its colour set, so setColor must run
		// first.
		event.description = ColorFactory.getColorizedEventDescription(event, true);

		// All-day dates are zeroed to midnight in UTC and the end moves one day later, so an event
		// whose fields both show the same date spans 24 hours.
		if(isAllDay()) {
			event.allDay = true;
			beginCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			endCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			beginCal.set(Calendar.HOUR_OF_DAY, 0);
			endCal.set(Calendar.HOUR_OF_DAY, 0);
			beginCal.set(Calendar.MINUTE, 0);
			endCal.set(Calendar.MINUTE, 0);
			beginCal.set(Calendar.SECOND, 0);
			endCal.set(Calendar.SECOND, 0);
			beginCal.set(Calendar.MILLISECOND, 0);
			endCal.set(Calendar.MILLISECOND, 0);
			endCal.add(Calendar.DAY_OF_YEAR, 1);
		} else {
			event.allDay = false;
		}
		event.setDates(beginCal, endCal);

		if(((RadioButton)this.findViewById(R.id.eventAvailabilityBusy)).isChecked()) {
			event.availability = ESCalendarEvent.AVAILABILITY_BUSY;
		} else if(((RadioButton)this.findViewById(R.id.eventAvailabilityFree)).isChecked()) {
			event.availability = ESCalendarEvent.AVAILABILITY_FREE;
		} else if(((RadioButton)this.findViewById(R.id.eventAvailabilityTentative)).isChecked()) {
			event.availability = ESCalendarEvent.AVAILABILITY_TENTATIVE;
		}

		// The alarm flag depends on the first reminder only, since the second cannot be set
		// without it.
		event.hasAlarm = (_selectedReminder1 != -1);
		
		if(_isTemplate) {
			TemplateFactory _fac = new TemplateFactory(this);
			TemplateModel model = TemplateModel.createFromCalendarEvent(event);
			if(_templateID > 0) {
				model.id = _templateID;
			}
			// All-day templates store the length in minutes without a start, for example 3 days as
			// 4320; with no specific start the end field's clock time is the length, so 01:30 is
			// stored as 90.
			if(isAllDay()){
				model.startTime = null;
				model.duration = _templateAllDayDuration * 1440;
			} else if(((CheckBox) findViewById(R.id.eventTemplateStartTimeNoSpecific)).isChecked()) {
				model.startTime = null ;
				Calendar c = this._getDateFromInputFields(_dateInputEnd,_timeInputEnd);
				model.duration = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
			} 
			model.title = _templateTitleInputField.getText().toString();
			model.calendarID = _selectedCalendar.id;
			model.clearAlerts();
			if(_selectedReminder1 != -1) {
				model.addAlert(_selectedReminder1);
			}
			if(_selectedReminder2 != -1) {
				model.addAlert(_selectedReminder2);
			}

			if(_templateID == 0) {
				_fac.add(model);
			} else {
				_fac.updateTemplate(model);
			}
		} else {

			if(_editEvent != null && !copyInstance) {
				event.setCalendar(_selectedCalendar);
				event.update();
			} else {
				// A new event with attendees marks the owner as accepted; without attendees the
				// owner status is none.
				if(EventAttendeesActivity.attendees.size() > 0) {
					event.ownerAttendeeStatus = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_ACCEPTED;	
				} else {
					event.ownerAttendeeStatus = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_NONE;	
				}

				_selectedCalendar.addEvent(event, copyInstance);			
			}
			// Alerts and attendees are applied after the event is added or updated.
			event.clearAlerts();
			if(this._selectedReminder1 != -1) {
				event.addAlert(_selectedReminder1);
			}
			if(this._selectedReminder2 != -1) {
				event.addAlert(_selectedReminder2);
			}
			if(_selectedCalendar!=null && !_selectedCalendar.getIsLocal()){
				event.changeAttendees(EventAttendeesActivity.attendees);
			}

			// When this screen was opened from the event detail screen, that screen receives a
			// clone of the saved event, and the main view reloads without an event.
			if(ActivityHelper.getPreviousActivity() != null && 
					ActivityHelper.getPreviousActivity().getClass().equals(EventDetailActivity.class)) {
				Globals.intentCalendarEvent = event.clone();
				event = null;
			}
		}
			finish();
		Globals.mainActivity.reloadView(event);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration done in onCreate before the lists are dropped.
		ActivityHelper.remove(this);
		if(_invitees != null) {
		_invitees.clear();
		_invitees = null;
		}
		if(_contacts != null) {
		_contacts.clear();
		_contacts = null;
		}
		super.onDestroy();
	}
}
