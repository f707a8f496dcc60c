/*
 * Edits a monthly recurrence rule on a working copy of the shared rule, then writes it back when
 * Done is pressed. The user picks an interval of 1 to 12 months, then either specific days of the
 * month from a 31-cell grid ("on" mode) or an nth weekday from two spinners ("each" mode).
 * onCreate sets up the frequency list and the buttons at once. The grid, the spinners and their
 * first values are found only after the first layout pass, inside a UITimer callback, so _type,
 * adapter and the spinner fields stay null until then. _changeType switches modes, and
 * changeMonthDays keeps both summaries and the Done button's state in step with the current
 * selection.
 */
package com.selrevel.weekcalfree.activities.preferences;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEventRecurrenceRule;
import com.telnetro.utils.StringUtils;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("NewApi")
public class InputRecurrenceMonthPreference extends PreferenceActivity {
    
    /**
     * Working copy cloned in onCreate, so Back, which only calls finish, leaves
     * InputRecurrencePreferences.edittedRecurrenceRule untouched; only Done assigns it back.
     */
    private ESCalendarEventRecurrenceRule _editRrule;
    private ListPreference _frequenceyPreference;
    private CheckBoxPreference _onCheckbox;
    private CheckBoxPreference _eachCheckbox;   
    private GridView _eachGridView;
    private LinearLayout _onView;
    private Spinner _intervalSpinner;
    private Spinner _daySpinner;
    private _EachDayAdapter adapter;
    /**
     * "on" selects days of the month from the grid; "each" selects an nth weekday through the
     * spinners; set in the delayed setup and by _changeType.
     */
    private String _type;
    private ImageButton _doneButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Cloned so grid and spinner edits stay local until Done copies the result back.
        _editRrule = InputRecurrencePreferences.edittedRecurrenceRule.clone(); 
        // Paired with ActivityHelper.remove(this) in onDestroy.
        ActivityHelper.activities.add(this);
        
        addPreferencesFromResource(R.xml.inputview_recurring_month);
        
        setContentView(R.layout.recurring_events);
        
        TextView headerText = (TextView) findViewById(R.id.eventInputRecurrence_headerTitle);
        Resources r = getResources();
        headerText.setText(StringUtils.ucFirst(r.getString(R.string.recurrence_monthly)));
        
        _frequenceyPreference = (ListPreference) getPreferenceManager().findPreference("inputviewPreferenceRecurringMonthlyFrequency");
        _onCheckbox = (CheckBoxPreference) getPreferenceManager().findPreference("reccurenceMonthlyEach");
        _eachCheckbox = (CheckBoxPreference) getPreferenceManager().findPreference("reccurenceMonthlyOnThe");
                
        ArrayList<String> tmpItems = new ArrayList<String>();
        ArrayList<String> tmpValues = new ArrayList<String>();
        // Builds entries "1 month" through "12 months" with values "1" to "12", so entry index i-1
        // always matches interval i; the delayed setup relies on this when it uses interval - 1 as
        // the index.
        for (int i = 1; i < 13; i++) {
            tmpItems.add(i + " " + getResources().getString((i == 1) ? R.string.month : R.string.months).toLowerCase(Localization.getLocale()));
            tmpValues.add(i + "");
        }
        String[] items = new String[tmpItems.size()];
        items = tmpItems.toArray(items);
        _frequenceyPreference.setEntries(items);
        String[] values = new String[tmpValues.size()];
        values = tmpValues.toArray(values);
        _frequenceyPreference.setEntryValues(values);
        
        final View btnBack = findViewById(R.id.btnBackRecurrence);
        btnBack.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                finish();
            }
        });
        _doneButton = (ImageButton) findViewById(R.id.btnCloseRecurrence);
        _doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _editRrule.frequency = "MONTHLY";
                _editRrule.days.clear();
                // In "on" mode dayinterval 0 marks a month-day rule; the delayed setup treats any
                // nonzero dayinterval as "each" mode.
                if (_type.equals("on")) {
                    _editRrule.dayinterval = 0;
                    _editRrule.monthdays = adapter.getSelectedItems();
                    // Sorts numerically rather than as text, so ["15","3"] becomes ["3","15"], not
                    // ["15","3"].
                    Collections.sort(_editRrule.monthdays, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return Integer.signum(Integer.parseInt(lhs) - Integer.parseInt(rhs));
                        }
                    });
                }
                else {
                    // Maps spinner position p to dayinterval p+1, except the last position, which
                    // becomes -1. Example: position 0 gives 1 and position 2 gives 3. The delayed
                    // setup reverses this mapping when it restores the spinner.
                    _editRrule.dayinterval = _intervalSpinner.getSelectedItemPosition();
                    if(_editRrule.dayinterval == _intervalSpinner.getCount() - 1) {
                        _editRrule.dayinterval = -1;
                    }
                    else {
                        _editRrule.dayinterval++;
                    }
                    
                    // Stores exactly one weekday code, with position 0 as "MO" through 6 as "SU";
                    // monthdays is cleared so only the weekday pattern remains.
                    _editRrule.days.add(_getStringFromIndex(_daySpinner.getSelectedItemPosition()));
                    _editRrule.monthdays.clear();
                }
                InputRecurrencePreferences.edittedRecurrenceRule = _editRrule;
                Log.d("hub", "rrule = " + _editRrule.toString());
                finish();
            }
        });
        
        // One listener serves all three preferences. The frequency change returns true so the new
        // value is kept. The checkboxes return false so the framework does not toggle them itself;
        // _changeType sets both checked states, which keeps them mutually exclusive.
        Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.equals(_frequenceyPreference)) {
                    int index = _frequenceyPreference.findIndexOfValue((String)newValue);
                    _frequenceyPreference.setSummary(_frequenceyPreference.getEntries()[index]);                 
                    // The value is always one of "1" to "12" from the entry values built above.
                    _editRrule.interval = Integer.parseInt((String) newValue);
                    return true;
                }
                else if (preference.equals(_onCheckbox)) {
                    _changeType("on");
                }
                else {
                    _changeType("each");
                }
                return false;
            }
        };
        
        _frequenceyPreference.setOnPreferenceChangeListener(prefChangeListener);
        _onCheckbox.setOnPreferenceChangeListener(prefChangeListener);   
        _eachCheckbox.setOnPreferenceChangeListener(prefChangeListener);
        
        // The grid and spinners live inside the preference list's rows, so they can only be looked
        // up through the list once it has been laid out.
        final ListView list = this.getListView();
        final InputRecurrenceMonthPreference monthPreference = this;
        
        ViewTreeObserver vto = list.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the setup runs once; otherwise every later layout pass would
                // rebuild the adapters and reset the user's selection.
                list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                new UITimer(new UITimerEvent() {
                    public void onFinished(UITimer timer) {
                        _eachGridView = (GridView) list.findViewById(R.id.recurrenceMonthEachGridView);
                        _onView = (LinearLayout) list.findViewById(R.id.recurrenceMonthOnView);
                        _intervalSpinner = (Spinner) list.findViewById(R.id.recurrenceMonthInterval);
                        _daySpinner = (Spinner) list.findViewById(R.id.recurrenceMonthOnDay);
                        
                        // Cell height is the screen width / 7 (integer division), and the grid is
                        // five rows tall. Example: a width of 720 gives 102-pixel cells and a
                        // 510-pixel grid.
                        int columnHeight = Globals.screenWidth / 7;
                        android.view.ViewGroup.LayoutParams lp = _eachGridView.getLayoutParams();
                        lp.height = columnHeight * 5;
                        _eachGridView.setLayoutParams(lp);
                        
                        // Day grid view
                        adapter = new _EachDayAdapter();
                        adapter.columnHeight = columnHeight;
                        adapter.monthPreference = monthPreference;
                        _eachGridView.setAdapter(adapter);
                        
                        _type = "on";
                        int index = 0;
                        if (_editRrule.frequency.equals("MONTHLY")) {
                            // Clamped so an interval of 0 falls back to index 0 ("1 month").
                            // Example: interval 3 gives index 2, "3 months".
                            index = Math.max(0, _editRrule.interval - 1);                       
                            if (_editRrule.dayinterval != 0) {
                                _type = "each";
                            }
                        }
                        else {
                            // For a rule that is not monthly, the interval is reset and the mode
                            // stays "on" whatever dayinterval holds.
                            _editRrule.interval = 0;
                        }
                        // With no stored days, today's day of the month is preselected, so the
                        // grid starts with one selection and Done enabled.
                        if(_editRrule.monthdays.size() == 0) {
                            Calendar cal = DateFactory.getCalendarInstance();
                            _editRrule.monthdays.add(cal.get(Calendar.DAY_OF_MONTH) + ""); 
                        }
                        // The adapter clones the list, so grid taps do not touch
                        // _editRrule.monthdays until Done assigns getSelectedItems back.
                        adapter.setSelectedItems(_editRrule.monthdays);
                        _frequenceyPreference.setValue((String) _frequenceyPreference.getEntryValues()[index]);
                        _frequenceyPreference.setDefaultValue(_frequenceyPreference.getEntryValues()[0]);
                        _frequenceyPreference.setSummary(_frequenceyPreference.getEntries()[index]);
                        
                        // For the interval spinner
                        ArrayAdapter<CharSequence> adapterSp = ArrayAdapter.createFromResource(
                                list.getContext(), R.array.recurrence_month_interval, android.R.layout.simple_spinner_item);
                        adapterSp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        _intervalSpinner.setAdapter(adapterSp);
                        // Reverses the Done mapping: -1 selects the last entry, and dayinterval n
                        // selects position n-1.
                        if(_editRrule.dayinterval == -1) {
                            _intervalSpinner.setSelection(adapterSp.getCount() - 1);
                        }
                        else {
                            if(_editRrule.dayinterval == 0) {
                                Calendar cal = DateFactory.getCalendarInstance();
                                // With no stored interval, it is today's weekday's count in the
                                // month (1 to 5; a fifth is always the last).
                                _editRrule.dayinterval = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                            }
                            _intervalSpinner.setSelection(_editRrule.dayinterval - 1);
                        }
                        
                        // The day spinner needs exactly one weekday code. Otherwise today's
                        // weekday is used: DAY_OF_WEEK runs Sunday=1 to Saturday=7, so subtracting
                        // 2 gives Monday=0 to Saturday=5 and Sunday=-1, which is moved to 6.
                        // Example: Wednesday (4) becomes 2, "WE".
                        if(_editRrule.days.size() != 1) {
                            _editRrule.days.clear();
                            int day = DateFactory.getCalendarInstance().get(Calendar.DAY_OF_WEEK) - 2;
                            if(day == -1) {
                                day = 6;
                            }
                            _editRrule.days.add(_getStringFromIndex(day));
                        }
                        
                        // For day spinner
                        adapterSp = ArrayAdapter.createFromResource(list.getContext(), R.array.settings_weekdays, 
                                android.R.layout.simple_spinner_item);
                        adapterSp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        _daySpinner.setAdapter(adapterSp);
                        // Both spinners share this listener, so any change in either one refreshes
                        // the summary through changeMonthDays.
                        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                changeMonthDays();
                            }
                            public void onNothingSelected(AdapterView<?> parent) {}
                        };
                        _daySpinner.setOnItemSelectedListener(spinnerListener);
                        
                        _intervalSpinner.setOnItemSelectedListener(spinnerListener);
                        // Spinner positions are read as Monday=0 through Sunday=6, the same order
                        // used by _getStringFromIndex.
                        _daySpinner.setSelection(_getIndexForDay(_editRrule.days.get(0)));
                        
                        // Applies the chosen mode: grid or spinner visibility, checkbox states,
                        // summaries and the Done button.
                        _changeType(_type);
                    }
                }, 10);
            }
        });
    }
    
    /**
     * Accepts either a two-letter code or a localized weekday name and returns 0 to 6 as the
     * inverse of _getStringFromIndex. Anything unmatched, including "MO", gives 0.
     */
    private int _getIndexForDay(String s) {
        int index;
        if(s.equals("TU") || s.equals(getBaseContext().getResources().getString(R.string.tuesday))) {
            index = 1;
        }
        else if(s.equals("WE") || s.equals(getBaseContext().getResources().getString(R.string.wednesday))) {
            index = 2;
        }
        else if(s.equals("TH") || s.equals(getBaseContext().getResources().getString(R.string.thursday))) {
            index = 3;
        }
        else if(s.equals("FR")|| s.equals(getBaseContext().getResources().getString(R.string.friday))) {
            index = 4;
        }
        else if(s.equals("SA")|| s.equals(getBaseContext().getResources().getString(R.string.saturday))) {
            index = 5;
        }
        else if(s.equals("SU")|| s.equals(getBaseContext().getResources().getString(R.string.sunday))) {
            index = 6;
        }
        else {
            index = 0;
        }
        return index;
    }
    
    /**
     * Any index outside 1 to 6, including -1 from a spinner with no selection, gives "MO".
     */
    private String _getStringFromIndex(int i) {
        String day;
        switch (i) {
            case 1:
               day = "TU"; break;
            case 2:
                day = "WE"; break;
            case 3:
                day = "TH"; break;
            case 4:
                day = "FR"; break;
            case 5:
                day = "SA"; break;
            case 6:
                day = "SU"; break;
            default:
                day = "MO";
        }
        return day;
    }
    
    /**
     * In "each" mode Done is always enabled and the summary is the interval text plus the
     * lowercased weekday. In "on" mode Done is enabled only while at least one day is selected.
     * The summary lists the sorted days, each with the R.string.th suffix, joined by
     * StringUtils.specialJoin with ", " and the localized "and".
     */
    public void changeMonthDays() {        
        if (_type.equals("each")) {
            _onCheckbox.setSummary("");
            // getSelectedItemPosition returns -1 when nothing is selected; resetting to 0 keeps
            // the string-array lookup below from using index -1.
            if(_intervalSpinner.getSelectedItemPosition() == -1) {
                _intervalSpinner.setSelection(0);
            }
            _eachCheckbox.setSummary(getResources().getStringArray(R.array.recurrence_month_interval)[_intervalSpinner.getSelectedItemPosition()] + " " +
                    getResources().getStringArray(R.array.settings_weekdays)[_daySpinner.getSelectedItemPosition()].toLowerCase(Localization.getLocale()));
            _enableDoneButton(true);
        }
        else {
            _eachCheckbox.setSummary("");

            _enableDoneButton((adapter.getSelectedItems().size() > 0) ? true : false);

            if(adapter.getSelectedItems().size() == 0) {
                _onCheckbox.setSummary("");
                return;
            }

            ArrayList<String> tmpItems = new ArrayList<String>();
            // Sorts the adapter's own list in place, so getSelectedItems returns it in numeric
            // order afterwards.
            Collections.sort(adapter.getSelectedItems(), new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return Integer.signum(Integer.parseInt(lhs) - Integer.parseInt(rhs));
                }
            });
            for (String day : adapter.getSelectedItems()) {
                tmpItems.add(day + getResources().getString(R.string.th));
            }
            _onCheckbox.setSummary(StringUtils.specialJoin(tmpItems, ", ", " " + getResources().getString(R.string.and) + " ") + " " + getResources().getString(R.string.day_of_the_month));
        }
    }

    /**
     * Uses _eachGridView and _onView, so it must run only after the delayed setup has found them.
     */
    private void _changeType(String type) {
        _type = type;
        if (_type.equals("on")) {
            _eachGridView.setVisibility(View.VISIBLE);
            _onView.setVisibility(View.GONE);
        }
        else {
            _eachGridView.setVisibility(View.GONE);
            _onView.setVisibility(View.VISIBLE);
        }
        
        _onCheckbox.setChecked(type.equals("on"));
        _eachCheckbox.setChecked(type.equals("each"));
        changeMonthDays();    
    }
    
    /**
     * A disabled Done button is drawn at 25% opacity. Below Honeycomb, where setAlpha is
     * unavailable, a zero-length AlphaAnimation with fillAfter holds that opacity instead.
     */
    private void _enableDoneButton(boolean b) {
        float alpha = b ? 1.0f : 0.25f;
        _doneButton.setEnabled(b);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            _doneButton.setAlpha(alpha);
        }
        else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha); 
            alphaAnimation.setDuration(0); 
            alphaAnimation.setFillAfter(true); 
            _doneButton.startAnimation(alphaAnimation); 
        }
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy; the working rule is dropped afterwards because Done
        // has already copied it out if it was pressed.
        ActivityHelper.remove(this);
        super.onDestroy();                
        _editRrule = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @SuppressLint("UseValueOf")
    class _EachDayAdapter extends BaseAdapter {
        public int columnHeight;
        public InputRecurrenceMonthPreference monthPreference;

        /**
         * Day strings such as "1" to "31", matched by string equality in contains and remove.
         */
        private ArrayList<String> _selectedItems = new ArrayList<String>();

        @Override
        public int getCount() {
            return 31;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
       
        public ArrayList<String> getSelectedItems() {
            return _selectedItems;
        }
        
        public void setSelectedItems(ArrayList<String> items) {
            _selectedItems = (ArrayList<String>) items.clone();
            notifyDataSetChanged();
        }

        public View getView(int pos, View view, ViewGroup parent) {
            // Captured by this cell's click listener, so each bind ties the cell to the day it
            // currently shows.
            final String day = (pos + 1) + "";

            TextView tv;
            // New cells get a fixed height of columnHeight and a context from
            // Globals.mainActivity; recycled cells keep their layout.
            if (view == null) {
                // if it's not recycled, initialize some attributes
                tv = new TextView(Globals.mainActivity.getBaseContext());
                tv.setBackgroundColor(Color.WHITE);
                tv.setClickable(true);
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight);
                tv.setLayoutParams(lp);
            } 
            else {
                tv = (TextView) view;
            }
            tv.setText((pos+1) + "");
            // The click listener is set every time a cell is bound. It toggles the day in
            // the selection, updates the cell colours and refreshes the summary and Done
            // state.
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggles membership and repaints only the tapped cell; other cells update on
                    // their next bind.
                    if (_selectedItems.contains(day)) {
                        v.setBackgroundColor(Color.WHITE);
                        ((TextView)v).setTextColor(Color.BLACK);
                        _selectedItems.remove(day);
                    }
                    else {
                        v.setBackgroundColor(v.getResources().getColor(R.color.selection));
                        ((TextView)v).setTextColor(Color.WHITE);
                        _selectedItems.add(day);
                    }
                    monthPreference.changeMonthDays();
                }
            });
            // Colours are reset on every bind because a recycled cell may still carry another
            // day's selected colours.
            if (_selectedItems.contains(day)) {
                tv.setBackgroundColor(tv.getResources().getColor(R.color.selection));
                tv.setTextColor(Color.WHITE);
            }
            else {
                tv.setBackgroundColor(Color.WHITE);
                tv.setTextColor(Color.BLACK);
            }
            return tv;
        }
    }
}
