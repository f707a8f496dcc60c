/*
 * Shows either a time picker or a date picker seeded from a Calendar. It writes the picked fields
 * back into that same Calendar and passes it to the optional DatePickerListener. The Calendar and
 * the time flag come from the constructors. After recreation, onCreateDialog reads them back from
 * the Bundle that onSaveInstanceState filled. show adds the fragment to a caller's transaction and
 * commits it, optionally allowing state loss.
 */
package com.selrevel.weekcalfree.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.selrevel.weekcalfree.events.DatePickerListener;

import java.util.Calendar;

/**
 * Lint is silenced because the fragment has constructors with arguments; their values survive
 * recreation only through onSaveInstanceState.
 */
@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    /**
     * Receives the same Calendar object that was just changed in place; when null, a pick only
     * updates the Calendar.
     */
    public DatePickerListener event = null;
    private boolean _showTime = false;
    private boolean _disableAmPm = false;
    /**
     * Must be non-null by the time onCreateDialog reads its fields; the constructors store the
     * caller's reference, so the caller's object is the one that gets changed.
     */
    private Calendar _calendar = null;

    public TimePickerDialog timePickerDialog = null;

    /**
     * Used when the framework recreates the fragment; _calendar stays null here and must come back
     * from the saved Bundle.
     */
    public DatePickerFragment() {

    }

    public DatePickerFragment(Calendar cal) {
        _calendar = cal;
    }

    public DatePickerFragment(Calendar cal, boolean showTime) {
        _showTime = showTime;
        _calendar = cal;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Restores only when no Calendar was given, so a Calendar passed to the constructor takes
        // precedence over saved state.
        if (savedInstanceState != null && _calendar == null) {
            _calendar = (Calendar) savedInstanceState.getSerializable("calendar");
            _showTime = savedInstanceState.getBoolean("showTime", _showTime);
        }

        AlertDialog dlg = null;

        if (_showTime) {
            // Both branches pass HOUR_OF_DAY (0 to 23); only the clock style differs with the
            // device's 24-hour setting.
            if (DateFormat.is24HourFormat(getActivity())) {
                timePickerDialog = new TimePickerDialog(getActivity(), this,
                        _calendar.get(Calendar.HOUR_OF_DAY), _calendar.get(Calendar.MINUTE),
                        true);
            } else {
                timePickerDialog = new TimePickerDialog(getActivity(), this,
                        _calendar.get(Calendar.HOUR_OF_DAY), _calendar.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getActivity()));
            }
            dlg = timePickerDialog;
        } else {
            // The dialog uses zero-based months just as Calendar.MONTH does, so 15 March is passed
            // as month 2 with no adjustment.
            dlg = new DatePickerDialog(getActivity(), this,
                    _calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH),
                    _calendar.get(Calendar.DAY_OF_MONTH));
        }
        return (dlg);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Calendar is Serializable, so the whole object, time zone included, goes into the Bundle.
        outState.putSerializable("calendar", _calendar);
        outState.putBoolean("showTime", _showTime);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields change; hour and minute already in the Calendar are kept.
        _calendar.set(Calendar.YEAR, year);
        _calendar.set(Calendar.MONTH, monthOfYear);
        _calendar.set(Calendar.DATE, dayOfMonth);
        if (event != null) {
            event.datePicked(_calendar);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hours, int minutes) {
        // Hours arrive as HOUR_OF_DAY, so 2 PM is set as 14.
        _calendar.set(Calendar.HOUR_OF_DAY, hours);
        _calendar.set(Calendar.MINUTE, minutes);
        if (event != null) {
            event.timePicked(_calendar);
        }
    }

    /**
     * Uses a plain commit, which throws if the activity's state has already been saved; use the
     * three-argument form to allow state loss.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return show(transaction, tag, false);
    }

    public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        if (allowStateLoss) {
            return transaction.commitAllowingStateLoss();
        } else {
            return transaction.commit();
        }
    }
}
