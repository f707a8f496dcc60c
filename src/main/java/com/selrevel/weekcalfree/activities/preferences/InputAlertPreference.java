/*
 * Lets the user pick a reminder for one event: a saved preset offset from ReminderFactory, or an
 * exact moment chosen with a date picker followed by a time picker. Intent extras give the event
 * time, the current offset, the reminder index and an all-day flag. The preset checkboxes are
 * built in _construct after the list's first layout. Presets and the exact-date checkbox act as
 * one choice group, kept in step by hand. Close passes the index and offset in minutes to the
 * previous InputActivity through setReminder; back leaves without passing anything.
 */
package com.selrevel.weekcalfree.activities.preferences;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.factories.ReminderFactory;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.models.ReminderModel;
import com.telnetro.events.UITimerEvent;
import com.telnetro.utils.UITimer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reminder preference screen
 *
 */
public class InputAlertPreference extends PreferenceActivity {
    
    /**
     * Keys of the intent extras; onCreate reads the minutes and index extras through the same
     * literal strings.
     */
    public static final String MINUTES_EXTRA = "minutes";
    public static final String REMINDER_INDEX = "index";
    public static final String EVENT_DATE = "event_date";
    public static final String ALLDAY = "allday";
    
    private DatePickerDialog _datepickerDialog;
    private TimePickerDialog _timepickerDialog;
    
    /**
     * Event start that reminder moments are measured from; for all-day events its hour is set to
     * 0.
     */
    private Calendar _eventDate;
    private CheckBoxPreference _exactDateCheckbox;
    private ArrayList<CheckBoxPreference> _checkboxes;
    /**
     * Minutes from the reminder to _eventDate, positive when the reminder comes first; this is the
     * value handed back on close.
     */
    private long _selectedMinutes = 0;
    private int _index = 0;
    /**
     * Exact reminder moment, or null when a preset is chosen or no event date was given.
     */
    private Calendar _selectedReminderDate = null;
    private boolean _allday = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registers in the shared ActivityHelper list; onDestroy removes it again.
        ActivityHelper.activities.add(this);
        
        addPreferencesFromResource(R.xml.inputview_reminder);
        
        setContentView(R.layout.reminder_event);
        
        findViewById(R.id.btnBackRecurrence).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                _finish();
            }
        });
        
        findViewById(R.id.btnCloseRecurrence).setOnClickListener(new OnClickListener() {            
            @Override
            public void onClick(View v) {    
                // The choice goes to the previous activity held by ActivityHelper; when that is
                // null, nothing is delivered and the screen still closes.
                InputActivity act = (InputActivity) ActivityHelper.getPreviousActivity();
                
                // With the exact-date option checked, the offset is recomputed from the picked
                // moment, or set to 0 if none was picked.
                if (_exactDateCheckbox.isChecked()) {
                    _selectedMinutes = 0;
                    
                    if (_selectedReminderDate != null) {
                        // Whole minutes between the two moments, e.g. an event at 10:00 and a
                        // reminder at 09:30 give 1,800,000 ms / 60,000 = 30; a reminder after the
                        // event gives a negative value.
                        _selectedMinutes = (_eventDate.getTimeInMillis() - _selectedReminderDate.getTimeInMillis()) / (60 * 1000);
                    }
                }
                
                if (act != null) {
                    act.setReminder(_index, _selectedMinutes);
                }
                
                _finish();
            }
        });
                
        final Bundle extras = getIntent().getExtras();
        
        _eventDate = DateFactory.getCalendarInstance();
        
        if (extras != null) {
            if (extras.containsKey("minutes")) {
                _selectedMinutes = extras.getLong("minutes");
            }
            
            if (extras.containsKey(EVENT_DATE)) {
                _eventDate.setTimeInMillis(extras.getLong(EVENT_DATE));
                // An all-day event's reminders count from the day's midnight.
                if (extras.containsKey(ALLDAY)) {
                    _eventDate.set(Calendar.HOUR_OF_DAY, 0);
                }
                // The starting reminder moment is the event moved back by the passed offset, e.g.
                // an offset of 60 on a 10:00 event gives 09:00.
                _selectedReminderDate = (Calendar) _eventDate.clone();
                _selectedReminderDate.add(Calendar.MINUTE, (int)(-_selectedMinutes));
            }
            
            if (extras.containsKey("index")) {
                _index = extras.getInt("index");
            }
            
            // Only the key's presence matters, not its value; the flag is passed to getReminders
            // to choose the preset list.
            if (extras.containsKey(ALLDAY)) {
                _allday = true;
            }
        }
        
        final ListView list = this.getListView();

        list.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed at once so the list is only built after the first layout pass.
                list.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                new UITimer(new UITimerEvent() {
                    
                    @Override
                    public void onFinished(UITimer timer) {
                        // _construct runs from the UITimer's onFinished callback rather than
                        // directly inside the layout listener.
                        _construct();
                    }
                }, 10);
            }
        });
        
    }
    
    private void _construct() {
        // Each branch returns false so the framework never applies the click itself; checked
        // states are set by hand, making presets and the exact-date option behave as a single
        // choice.
        OnPreferenceChangeListener listener = new OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (_checkboxes.contains(preference)) {
                    _exactDateCheckbox.setChecked(false);
                    
                    // Positions in _checkboxes match positions in getReminders(_allday), since
                    // _construct built them in that order from the same call; the list is fetched
                    // again here rather than kept.
                    int index = _checkboxes.indexOf(preference);
                    for (CheckBoxPreference pref : _checkboxes) {
                        pref.setChecked(preference.equals(pref));
                    }

                    ArrayList<ReminderModel> saved = new ReminderFactory(getBaseContext()).getReminders(_allday);
                    ReminderModel model = saved.get(index);
                    
                    _selectedMinutes = model.getMinutesOffset();
                    // A preset drops any exact moment, so close will send this preset's offset.
                    _selectedReminderDate = null;
                    _exactDateCheckbox.setSummary(null);
                    
                    return false;
                }
                
                else if (preference.equals(_exactDateCheckbox)) {
                    // The exact option only becomes checked for a picked moment in onTimeSet;
                    // until then it stays unchecked while a preset is checked, and checked when
                    // none is.
                    _showDatePicker();
                    boolean found = false;
                    
                    for (CheckBoxPreference pref : _checkboxes) {
                        if (pref.isChecked()) {
                            found = true;
                            break;
                        }
                    }
                    
                    ((CheckBoxPreference)preference).setChecked(!found);
                    
                    return false;
                }
                return false;
            }
        };
        
        _checkboxes = new ArrayList<CheckBoxPreference>();
        
        ReminderFactory fac = new ReminderFactory(getBaseContext());
        PreferenceCategory targetCategory = (PreferenceCategory)getPreferenceManager().findPreference("reminderReminders");
        
        int i = 0;
        
        boolean found = false;
        
        for (ReminderModel reminder : fac.getReminders(_allday)) {
            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
            
            // Keys run reminder0, reminder1 and so on in list order.
            checkBoxPreference.setKey("reminder" + i);
            checkBoxPreference.setTitle(reminder.getTitle());
            checkBoxPreference.setOnPreferenceChangeListener(listener);
            
            targetCategory.addPreference(checkBoxPreference);
            _checkboxes.add(checkBoxPreference);
            
            // A preset is checked when its offset equals the incoming one; more than one can match
            // if offsets repeat.
            checkBoxPreference.setChecked(_selectedMinutes == reminder.getMinutesOffset());
            if (checkBoxPreference.isChecked()) {
                found = true;
            }
            i++;
        }
        
        _exactDateCheckbox = (CheckBoxPreference)getPreferenceManager().findPreference("reminderCustomDate");
        // The exact-date option is checked when no preset matched the incoming offset, and then
        // its summary shows the starting reminder moment.
        _exactDateCheckbox.setChecked(!found);
        if (!found && _selectedReminderDate != null) {
            DateFormat fm = DateFormatter.getInstance(DateFormat.LONG);
            _exactDateCheckbox.setSummary(fm.format(_selectedReminderDate.getTime()) + " " + DateFormatter.getTimeFromDate(_selectedReminderDate, false));
        }
        _exactDateCheckbox.setOnPreferenceChangeListener(listener);
    }
    
    private void _showDatePicker() {
        final Calendar tmpCal = (Calendar) _eventDate.clone();
        long sm = _selectedMinutes;
        // An offset of -1 is treated as 0, so the picker opens at the event time; otherwise it
        // opens at the current reminder moment, e.g. an offset of 15 on a 10:00 event opens at
        // 09:45.
        if (sm == -1) sm = 0;
        tmpCal.add(Calendar.MINUTE, (int)(-sm));
        
        _datepickerDialog = new DatePickerDialog(this, new OnDateSetListener() {
            
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                tmpCal.set(Calendar.YEAR, year);
                tmpCal.set(Calendar.MONTH, monthOfYear);
                tmpCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                
                // The date picker chains into the time picker on the same calendar, so the final
                // moment keeps the chosen day.
                _showTimePicker(tmpCal);
            }
        }, tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DAY_OF_MONTH));
        
        _datepickerDialog.setCancelable(true);
        
        // Ids 0 and 1 map to the date and time dialogs in onCreateDialog.
        showDialog(0);
    }
    
    private void _showTimePicker(final Calendar cal) {
        _timepickerDialog = new TimePickerDialog(this, new OnTimeSetListener() {
            
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are cleared so the picked moment falls on a whole
                // minute.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                
                _exactDateCheckbox.setChecked(true);
                
                for (CheckBoxPreference pref : _checkboxes) {
                    pref.setChecked(false);
                }
                
                // This calendar becomes the stored reminder moment; close later turns it into
                // minutes.
                _selectedReminderDate = cal;
                
                DateFormat fm = DateFormatter.getInstance(DateFormat.LONG);
                _exactDateCheckbox.setSummary(fm.format(_selectedReminderDate.getTime()) + " " + DateFormatter.getTimeFromDate(_selectedReminderDate, false));
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        
        _timepickerDialog.setCancelable(true);
        
        showDialog(1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 0 or 1 yields null.
        Dialog dialog = null;
        
        switch (id) {
            case 0:
                dialog = _datepickerDialog;
                break;
            case 1:
                dialog = _timepickerDialog;
                break;
        }
        
        return dialog;
    }
    
    private void _finish() {
        // The transition override follows finish so the slide-back animation applies to this exit.
        super.finish();
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }
    
    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        ActivityHelper.remove(this);
        super.onDestroy();
    }
}
