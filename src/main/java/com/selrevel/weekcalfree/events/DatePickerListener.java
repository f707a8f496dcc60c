/*
 * Callback base for DatePickerFragment; both methods get the updated Calendar and do nothing by
 * default.
 */
package com.selrevel.weekcalfree.events;

import java.util.Calendar;

public class DatePickerListener {
    public void datePicked(Calendar cal) {

    }

    public void timePicked(Calendar cal) {

    }
}
