/*
 * Static entry points for user actions on a calendar event: editing, duplicating, copying or
 * cutting, deleting, moving, dragging its start or end, recoloring, changing its emoji icon or
 * calendar, sharing it as an ICS file, and uploading it for a link. Most public methods ignore a
 * null event. For a recurring event they first ask through DialogHelper whether to change all
 * occurrences or only this one, then pass that choice as a flag to a private underscore method. A
 * private method given no choice (a null color or calendar, the string "null" as emoji, or zero
 * minutes) shows a picker whose callback calls the same method again with the picked value. A
 * single-occurrence change turns the event into an exception and adds it to a calendar before
 * writing, while a series change calls update, often with the field names to write. Upload runs
 * HTTP on a worker thread and hands its result back on the UI thread, and most methods draw
 * dialogs and reload through Globals.mainActivity.
 */
package com.selrevel.weekcalfree.helpers.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.adapters.ColorAdapter;
import com.selrevel.weekcalfree.dialogs.EmojiPickerDialog;
import com.selrevel.weekcalfree.events.DialogEventListener;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DialogHelper;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.models.ColorModel;
import com.selrevel.weekcalfree.views.cells.ColorListView;
import com.selrevel.weekcalfree.widgets.weekview.EventView;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.ArrayUtils;
import com.telnetro.utils.FileUtils;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerPreference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Holds no instance state; its only field is the static copiedEvent clipboard, and every method is
 * static.
 */
public class EventAction {

    /**
     * Recurring events, unless ESCalendarEvent.IS_LEGACY is set, first get the all-or-one dialog,
     * whose answer becomes instanceOnly in the two-argument overload; other events edit the whole
     * event.
     */
    public static void editEvent(final ESCalendarEvent event) {
        if (event != null) {
            if (event.isRecurring() && !ESCalendarEvent.IS_LEGACY) {
                DialogHelper.createRecurringEventDialog(new DialogEventListener() {
                    @Override
                    public void onRecurringEventsChangeAll() {
                        EventAction.editEvent(event, false);
                    }

                    @Override
                    public void onRecurringEventsChangeOne() {
                        EventAction.editEvent(event, true);
                    }
                });
            } else {
                EventAction.editEvent(event, false);
            }
        }
    }

    /**
     * The event reaches InputActivity through Globals.intentCalendarEvent, not the intent, so it
     * is set before startActivity; only the editInstance flag travels as an extra, and only when
     * it is true.
     */
    public static void editEvent(final ESCalendarEvent event, final boolean instanceOnly) {
        if (event != null) {
            Activity activity = Globals.mainActivity;
            // With no main activity, the first activity tracked by ActivityHelper hosts the
            // editor; with none tracked, nothing opens.
            if (Globals.mainActivity == null) {
                if (ActivityHelper.activities.size() == 0) {
                    return;
                } else {
                    activity = ActivityHelper.activities.get(0);
                }
            }
            Intent intent = new Intent(activity, InputActivity.class);
            Globals.intentCalendarEvent = event;
            if (instanceOnly) {
                intent.putExtra("editInstance", true);
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Returns the new copy, already added to a calendar and shown, or null for a null event.
     * Unlike moving or editing, no all-or-one question is asked for recurring events.
     */
    public static ESCalendarEvent duplicateEvent(final ESCalendarEvent event) {
        ESCalendarEvent copiedEvent = null;
        if (event != null) {
            copiedEvent = event.copy();
            // A copy whose calendar cannot be edited is moved to the calendar with the preferred
            // default ID, so that addEvent has a writable target.
            if (!copiedEvent.calendar.isEditable()) {
                copiedEvent.calendar = Cache.calendars.getCalendarWithId(PreferenceHelper.getDefaultCalendarID());
            }
            copiedEvent.calendar.addEvent(copiedEvent);
            // Alerts are applied only after the copy has been added to its calendar.
            copiedEvent.updateAlertsFromLocalArray();
            Globals.mainActivity.reloadView(copiedEvent);
            Log.i("weekcal", "Duplicated event: " + copiedEvent.toString());
        }
        return copiedEvent;
    }

    /**
     * Clipboard for copy and cut: null until copyEvent first runs, then replaced by each later
     * copy. The stored copy is not added to any calendar here.
     */
    public static ESCalendarEvent copiedEvent = null;

    /**
     * Keeps a copy rather than the event itself, so later edits or deletion of the source leave
     * the clipboard unchanged.
     */
    public static void copyEvent(final ESCalendarEvent event) {
        if (event != null) {
            EventAction.copiedEvent = event.copy();

            // The check is on the source event's calendar; a read-only source sends the clipboard
            // copy to the default calendar.
            if (!event.calendar.isEditable()) {
                EventAction.copiedEvent.calendar = Cache.calendars.getCalendarWithId(PreferenceHelper.getDefaultCalendarID());
            }
        }
    }

    /**
     * The event is copied before it is removed, so the clipboard keeps its data. No all-or-one
     * dialog is shown: a recurring non-exception event loses only this occurrence, while an
     * exception or a plain event is deleted entirely.
     */
    public static void cutEvent(final ESCalendarEvent event) {
        if (event != null) {
            EventAction.copyEvent(event);

            if (event.isRecurring() && !event.isException())
                event.deleteInstance();
            else
                event.delete();

            Globals.mainActivity.reloadView(event);
        }
    }

    /**
     * Shows a confirmation dialog; nothing is deleted until a button is pressed. Cancel only
     * dismisses, and both delete buttons reload the view and hide Globals.actionBar.
     */
    public static void deleteEvent(final ESCalendarEvent event) {
        if (event != null) {
            android.content.Context context = Globals.mainActivity;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Label of the positive button, switched to the "all" text for recurring events so
            // that button reads as deleting the whole series.
            int ok = com.selrevel.weekcalfree.R.string.ok;
            if (event.isRecurring() && !ESCalendarEvent.IS_LEGACY) {
                builder.setMessage(R.string.sure_delete_all);
                builder.setTitle(R.string.delete_recurring);
                ok = R.string.all;

                // Extra button, only for recurring events, that removes just this occurrence.
                builder.setNeutralButton(com.selrevel.weekcalfree.R.string.only_this_one, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        event.deleteInstance();
                        Globals.mainActivity.reloadView();
                        dialog.dismiss();

                        Globals.actionBar.hide();
                    }
                });
            } else {
                builder.setMessage(R.string.sure_delete);
                builder.setTitle(R.string.delete);
            }

            builder.setNegativeButton(com.selrevel.weekcalfree.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // An exception already stands for a single occurrence, so only that instance
                    // is removed; any other event, including a whole series chosen with "all", is
                    // deleted entirely.
                    if (event.isException())
                        event.deleteInstance();
                    else
                        event.delete();

                    Globals.mainActivity.reloadView();
                    dialog.dismiss();

                    Globals.actionBar.hide();
                }
            });

            builder.create().show();
        }
    }

    /**
     * Zero minutes makes _moveEvent ask the user for the offset.
     */
    public static void moveEvent(final ESCalendarEvent event) {
        if (event != null) {
            EventAction.moveEvent(event, 0);
        }
    }

    /**
     * Positive minutes move later and negative ones earlier; zero shows the offset menu only after
     * the all-or-one choice, which the menu's handler keeps.
     */
    public static void moveEvent(final ESCalendarEvent event, final int minutes) {
        if (event != null) {

            if (event.isRecurring() && !ESCalendarEvent.IS_LEGACY) {
                DialogHelper.createRecurringEventDialog(new DialogEventListener() {
                    @Override
                    public void onRecurringEventsChangeAll() {
                        EventAction._moveEvent(event, minutes, false);
                    }

                    @Override
                    public void onRecurringEventsChangeOne() {
                        EventAction._moveEvent(event, minutes, true);
                    }
                });
            } else {
                EventAction._moveEvent(event, minutes, false);
            }
        }
    }

    /**
     * Works in two passes: with zero minutes it only builds a menu, whose click handler calls this
     * method again with a nonzero offset; with a nonzero offset it shifts the dates and saves.
     */
    private static void _moveEvent(final ESCalendarEvent event, final int minutes, final boolean instanceOnly) {
        if (event != null) {
            if (minutes == 0) {
                Resources res = Globals.mainActivity.getResources();

                // Offer lists depend on the event kind: all-day events get one day, two days and
                // one week, timed events get fifteen minutes, one hour and one day, each followed
                // by a custom entry.
                final ArrayList<String> values = new ArrayList<String>();
                if (event.allDay) {
                    values.add(res.getString(com.selrevel.weekcalfree.R.string.plus1day));
                    values.add(res.getString(com.selrevel.weekcalfree.R.string.plus2days));
                    values.add(res.getString(com.selrevel.weekcalfree.R.string.plus1week));
                } else {
                    values.add(res.getString(com.selrevel.weekcalfree.R.string.plus15mins));
                    values.add(res.getString(com.selrevel.weekcalfree.R.string.plus1hour));
                    values.add(res.getString(com.selrevel.weekcalfree.R.string.plus1day));
                }
                values.add(res.getString(com.selrevel.weekcalfree.R.string.custom));

                AlertDialog.Builder builder = new AlertDialog.Builder(Globals.mainActivity);
                builder.setTitle(com.selrevel.weekcalfree.R.string.settings_action_move);
                builder.setNegativeButton(com.selrevel.weekcalfree.R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setItems(ArrayUtils.arrayListStringToArray(values), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Fifteen minutes is the default and stays for a timed event's first item.
                        // Example: an all-day event with item 1 gives 60 * 24 * 2 = 2880 minutes,
                        // two days; a timed event with item 2 gives 1440.
                        int mins = 15;
                        if (event.allDay) {
                            if (which == 0)
                                mins = 60 * 24;
                            else if (which == 1)
                                mins = 60 * 24 * 2;
                            else if (which == 2)
                                mins = 60 * 24 * 7;
                        } else {
                            if (which == 1)
                                mins = 60;
                            else if (which == 2)
                                mins = 60 * 24;
                        }
                        // The nonzero offset reaches the shifting branch on this second call, with
                        // the same instanceOnly.
                        _moveEvent(event, mins, instanceOnly);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                // A single occurrence becomes an exception before its dates change, so that it
                // stands in for that occurrence; the whole series moves from its first occurrence.
                if (instanceOnly)
                    event.makeException();
                // Begin and end are both moved by the same number of minutes, so the duration
                // holds. Example: a first occurrence from 09:00 to 10:00 moved by 60 becomes 10:00
                // to 11:00.
                ESCalendarEvent first = event.getFirstOccurrence();

                Calendar beginCal = first.getBeginDateCalendar();
                beginCal.add(Calendar.MINUTE, minutes);

                Calendar endCal = first.getEndDateCalendar();
                endCal.add(Calendar.MINUTE, minutes);
                // An all-day end is shown a second before the stored one, which setDates takes.
                if (event.allDay)
                    endCal.add(Calendar.SECOND, 1);

                event.setDates(beginCal, endCal);

                // For a single occurrence, the exception is added to its calendar with the new
                // dates. Otherwise the whole event is updated.
                if (instanceOnly) {
                    event.calendar.addEvent(event, true);
                } else {
                    event.update();
                }
                // The view is reloaded in both cases so the moved event is redrawn.
                Globals.mainActivity.reloadView(event);
            }
        }
    }

    /**
     * Unlike most actions, cancelling the all-or-one dialog reloads the view for the event,
     * leaving its stored dates unchanged.
     */
    public static void changeEndDateEvent(final ESCalendarEvent event, final Calendar newEndDate) {
        if (event != null) {
            if (event.isRecurring() && !ESCalendarEvent.IS_LEGACY) {
                DialogHelper.createRecurringEventDialog(new DialogEventListener() {
                    @Override
                    public void onCancelled() {
                        Globals.mainActivity.reloadView(event);
                    }

                    @Override
                    public void onRecurringEventsChangeAll() {
                        _changeDate(event, newEndDate, false, false);
                    }

                    @Override
                    public void onRecurringEventsChangeOne() {
                        _changeDate(event, newEndDate, false, true);
                    }
                });
            } else {
                EventAction._changeDate(event, newEndDate, false, false);
            }
        }
    }

    /**
     * Same flow as changeEndDateEvent, but with changeStartTime set so _changeDate moves the
     * start.
     */
    @SuppressLint("NewApi")
    public static void changeStartDateEvent(final ESCalendarEvent event, final Calendar newStartDate) {
        if (event != null) {
            Log.v("weekcal", "changeStartDateEvent: " + event.toString() + ", " + newStartDate.getTime().toString());

            if (event.isRecurring() && !ESCalendarEvent.IS_LEGACY) {
                DialogHelper.createRecurringEventDialog(new DialogEventListener() {
                    @Override
                    public void onCancelled() {
                        Globals.mainActivity.reloadView(event);
                    }

                    @Override
                    public void onRecurringEventsChangeAll() {
                        EventAction._changeDate(event, newStartDate, true, false);
                    }

                    @Override
                    public void onRecurringEventsChangeOne() {
                        EventAction._changeDate(event, newStartDate, true, true);
                    }
                });
            } else {
                EventAction._changeDate(event, newStartDate, true, false);
            }
        }
    }

    /**
     * Writes the new start or end, depending on changeStartTime, and stores it on the series or on
     * a single exception.
     */
    private static void _changeDate(ESCalendarEvent event, final Calendar newCalendar, final boolean changeStartTime, final boolean instanceOnly) {
        Log.v("weekcal", "_changeDate: " + event.toString() + ", " + newCalendar.getTime().toString() + ", changeStartTime = " + changeStartTime + ", instanceOnly = " + instanceOnly);

        // Seconds and milliseconds are cleared on the caller's Calendar object itself, not on a
        // copy.
        newCalendar.set(Calendar.SECOND, 0);
        newCalendar.set(Calendar.MILLISECOND, 0);

        // For a recurring event the reference is the first occurrence's begin or end, matching the
        // side being changed.
        if (event.isRecurring()) {
            Calendar tmpCal = null;
            if (changeStartTime) {
                tmpCal = event.getFirstOccurrence().getBeginDateCalendar();
            } else {
                tmpCal = event.getFirstOccurrence().getEndDateCalendar();
            }

            // When a whole series is changed to a time after its first occurrence, only the time
            // of day is kept and the date comes from the first occurrence, so the series does not
            // start later. Example: first occurrence at 09:00 on day D, dragged occurrence set to
            // 10:30 on day D+7, result 10:30 on day D. A value not after the reference keeps its
            // own date.
            if (tmpCal.before(newCalendar)) {
                if (!instanceOnly) {
                    newCalendar.set(Calendar.DAY_OF_MONTH, tmpCal.get(Calendar.DAY_OF_MONTH));
                    newCalendar.set(Calendar.MONTH, tmpCal.get(Calendar.MONTH));
                    newCalendar.set(Calendar.YEAR, tmpCal.get(Calendar.YEAR));
                }
            }
        }

        // Single occurrence: it is made an exception before its date changes, then added to its
        // calendar as a separate event.
        if (instanceOnly) {
            event.makeException();
            if (changeStartTime) {
                event.changeStartDate(newCalendar);
            } else {
                event.changeEndDate(newCalendar);
            }
            event.calendar.addEvent(event, true);
        } else {
            if (changeStartTime) {
                event.changeStartDate(newCalendar);
            } else {
                event.changeEndDate(newCalendar);
            }

            // A series change passes the end, start, recurrence rule and duration field names to
            // update, since a date change can touch all four.
            String[] fields = {ESCalendarEvent.CALENDARCONTRACT_EVENT_DTEND, ESCalendarEvent.CALENDARCONTRACT_EVENT_DTSTART, ESCalendarEvent.CALENDARCONTRACT_EVENT_RRULE, ESCalendarEvent.CALENDARCONTRACT_EVENT_DURATION};

            event.update(fields);
        }

        Globals.mainActivity.reloadView(event);
    }

    /**
     * A null color makes _changeColor show the color list instead of applying a value.
     */
    public static void changeColor(final ESCalendarEvent event, final ColorModel color) {
        if (event != null) {
            if (event.isRecurring() && !ESCalendarEvent.IS_LEGACY) {
                DialogHelper.createRecurringEventDialog(new DialogEventListener() {
                    @Override
                    public void onRecurringEventsChangeAll() {
                        EventAction._changeColor(event, color, false);
                    }

                    @Override
                    public void onRecurringEventsChangeOne() {
                        _changeColor(event, color, true);
                    }
                });
            } else {
                EventAction._changeColor(event, color, false);
            }
        }
    }

    /**
     * Passes the string "null", not a null reference, which _changeIcon takes as "show the emoji
     * picker".
     */
    public static void changeIcon(final ESCalendarEvent event) {
        if (event != null) {
            if (event.isRecurring() && !ESCalendarEvent.IS_LEGACY) {
                DialogHelper.createRecurringEventDialog(new DialogEventListener() {
                    @Override
                    public void onRecurringEventsChangeAll() {
                        _changeIcon(event, "null", false);
                    }

                    @Override
                    public void onRecurringEventsChangeOne() {
                        _changeIcon(event, "null", true);
                    }
                });
            } else {
                _changeIcon(event, "null", false);
            }
        }
    }

    /**
     * The string "null" opens the picker, whose callback re-enters with the picked emoji; a real
     * null reference skips the picker and only strips the current emoji from the title.
     */
    private static void _changeIcon(final ESCalendarEvent event, final String emoji, final boolean onlyChangeInstance) {
        if (emoji != null && emoji.equals("null")) {
            final EmojiPickerDialog dialog = new EmojiPickerDialog(Emojis.getEmojiFromEvent(event));
            dialog.show(Globals.mainActivity.getSupportFragmentManager(), "emojiPicker");
            dialog.onEmojiPickerListener = new EmojiPickerDialog.OnEmojiPickerListener() {
                @Override
                public void onEmojiPicked(String newEmoji) {
                    _changeIcon(event, newEmoji, onlyChangeInstance);
                }
            };
        } else {
            // A single occurrence is made an exception and added to its calendar before the title
            // changes, so the new icon lands on the exception only.
            if (onlyChangeInstance) {
                event.makeException();
                event.calendar.addEvent(event, true);
            }

            // Any emoji found in the event is removed before the new one is prefixed with a space.
            // Example: title "A Party" with current emoji A and new emoji B becomes "B Party".
            String selEmoji = Emojis.getEmojiFromEvent(event);
            if (selEmoji != null)
                event.title = Emojis.getEventTitleWithoutEmoji(event, selEmoji);

            if (emoji != null)
                event.title = emoji + " " + event.title;

            // Only the title field is passed to update.
            String[] fields = {ESCalendarEvent.CALENDARCONTRACT_EVENT_TITLE};
            event.update(fields);

            // A single-occurrence change refreshes just the action bar popup and its attached view
            // instead of reloading the whole view; the class test matches EventView exactly, not
            // subclasses.
            if (onlyChangeInstance) {
                if (Globals.actionBar.getPopup().getAttachedView().getClass() == EventView.class)
                    ((EventView) Globals.actionBar.getPopup().getAttachedView()).setCalendarEvent(event);

                // Hands the popup its own current event again.
                Globals.actionBar.getPopup().setCalendarEvent(Globals.actionBar.getPopup().getCalendarEvent());
            } else {
                Globals.mainActivity.reloadView(event);
            }
        }
    }

    /**
     * A null calendar makes _changeCalendar show a chooser.
     */
    public static void changeCalendar(final ESCalendarEvent event) {
        EventAction.changeCalendar(event, null);
    }

    /**
     * Unlike the other actions, the all-or-one dialog appears for any recurring event, whatever
     * ESCalendarEvent.IS_LEGACY holds.
     */
    public static void changeCalendar(final ESCalendarEvent event, final ESCalendar calendar) {
        if (event != null) {
            if (event.isRecurring()) {
                DialogHelper.createRecurringEventDialog(new DialogEventListener() {
                    @Override
                    public void onRecurringEventsChangeAll() {
                        EventAction._changeCalendar(event, calendar, false);
                    }

                    @Override
                    public void onRecurringEventsChangeOne() {
                        EventAction._changeCalendar(event, calendar, true);
                    }
                });
            } else {
                EventAction._changeCalendar(event, calendar, false);
            }
        }
    }

    /**
     * With a null calendar, a chooser lists only editable calendars and its OK button re-enters
     * with the chosen one; otherwise the event moves to the given calendar.
     */
    private static void _changeCalendar(final ESCalendarEvent event, final ESCalendar calendar, final boolean onlyChangeInstance) {
        if (calendar == null) {
            // multiple choices
            final ArrayList<String> tmpCal = new ArrayList<String>();
            final ArrayList<ESCalendar> calendars = new ArrayList<ESCalendar>();

            // Names and calendar objects are added to two lists in step, so a checked row position
            // indexes straight into calendars.
            for (ESCalendar cal : Cache.calendars.getCalendars()) {
                if (cal.isEditable()) {
                    tmpCal.add(cal.name);
                    calendars.add(cal);
                }
            }
            String[] items = new String[tmpCal.size()];
            final String[] items1 = tmpCal.toArray(items);

            AlertDialog.Builder builder = new AlertDialog.Builder(Globals.mainActivity);

            // Preselects the event's current calendar; if it is not in the editable list, the
            // first row stays checked.
            int index = 0;
            int i = 0;
            for (ESCalendar cal : calendars) {
                if (cal.id == event.calendar.id) {
                    index = i;
                    break;
                }

                i++;
            }
            // No click handler: tapping a row only checks it, and the change happens on OK.
            builder.setSingleChoiceItems(items1, index, null);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The checked position read when OK is pressed picks the calendar for the
                    // second call.
                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                    _changeCalendar(event, calendars.get(selectedPosition), onlyChangeInstance);

                    dialog.dismiss();
                }
            });

            builder.create().show();
        } else {
            // A single occurrence becomes an exception added to the target calendar, not its old
            // one; the original series stays where it was, and only the popup is refreshed.
            if (onlyChangeInstance) {
                event.makeException();

                calendar.addEvent(event, true);

                if (Globals.actionBar.getPopup().getAttachedView().getClass() == EventView.class)
                    ((EventView) Globals.actionBar.getPopup().getAttachedView()).setCalendarEvent(event);

                Globals.actionBar.getPopup().setCalendarEvent(Globals.actionBar.getPopup().getCalendarEvent());

            } else {
                // If the event's color equals its current calendar's color, it gets the same
                // NO_COLOR value that _changeColor stores for non-custom choices, instead of
                // keeping the old calendar's color.
                if (event.getColor() == event.calendar.color) {
                    event.setColor(ESCalendarEvent.NO_COLOR);
                }

                // After the optional color reset, the calendar ID and color field names are passed
                // to update so both are saved together.
                event.setCalendar(calendar);
                String[] fields = {ESCalendarEvent.CALENDARCONTRACT_EVENT_CALENDAR_ID, ESCalendarEvent.CALENDARCONTRACT_EVENT_COLOR};
                event.update(fields);

                Globals.mainActivity.reloadView(event);
            }
        }
    }

    /**
     * With a null color, a list dialog is built whose listener applies the pick; otherwise the
     * color is stored on the series or on a single exception.
     */
    private static void _changeColor(final ESCalendarEvent event, final ColorModel color, final boolean onlyChangeInstance) {
        if (color == null) {
            // multiple choices
            ColorFactory factory = new ColorFactory(Globals.mainActivity);
            ColorAdapter adapter = new ColorAdapter(Globals.mainActivity);
            adapter.viewClass = ColorListView.class;

            // The factory list is cloned before entries are inserted; ArrayList.clone is shallow,
            // so the ColorModel objects themselves are shared with the factory's list.
            ArrayList<ColorModel> colors = (ArrayList<ColorModel>) factory.getColors().clone();

            // The first standard entry takes the color of the event's calendar.
            colors.get(0).color = event.calendar.color;

            // A custom entry holding the event's current color is inserted at position 0, pushing
            // the calendar-color entry to position 1; the listener treats position 0 as "open the
            // color picker".
            colors.add(0, ColorModel.customColorModel(Globals.mainActivity, event.getColor()));
            adapter.setArray(colors);

            AlertDialog.Builder builder = new AlertDialog.Builder(Globals.mainActivity);

            builder.setTitle(R.string.settings_action_change_color);

            // The listener gets the same list the adapter shows, so a clicked position maps to the
            // right ColorModel.
            _DialogInterfaceColorPickerOnClickListener listener = new _DialogInterfaceColorPickerOnClickListener();
            listener.colors = colors;
            listener.onlyChangeInstance = onlyChangeInstance;
            listener.event = event;
            builder.setAdapter(adapter, listener);

            builder.setNegativeButton(com.selrevel.weekcalfree.R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } else {
            // A single occurrence is made an exception and added to its calendar before the color
            // is written, so only that occurrence changes.
            if (onlyChangeInstance) {
                event.makeException();
                event.calendar.addEvent(event, true);
            }

            // Non-custom choices store NO_COLOR. Only custom choices store the actual color
            // value.
            if (!color.customColor) {
                event.setColor(ESCalendarEvent.NO_COLOR);
            } else {
                event.setColor(color.color);
            }

            // The description is rebuilt after setColor, so ColorFactory sees the new color; color
            // and description are then written together.
            event.description = ColorFactory.getColorizedEventDescription(event, true);

            String[] fields = {ESCalendarEvent.CALENDARCONTRACT_EVENT_COLOR, ESCalendarEvent.CALENDARCONTRACT_EVENT_DESCRIPTION};
            event.update(fields);

            // A series change reloads the whole view; a single-occurrence change refreshes only
            // the popup and an exactly matching EventView.
            if (!onlyChangeInstance) {
                Globals.mainActivity.reloadView(event);
            } else {
                if (Globals.actionBar.getPopup().getAttachedView().getClass() == EventView.class)
                    ((EventView) Globals.actionBar.getPopup().getAttachedView()).setCalendarEvent(event);

                Globals.actionBar.getPopup().setCalendarEvent(Globals.actionBar.getPopup().getCalendarEvent());
            }
        }
    }

    /**
     * Receives both the list click and the custom color picker's result, and keeps the event, list
     * and flag needed to call _changeColor. It extends ColorPickerPreference, whose context serves
     * getContext() in onColorChanged.
     */
    private static class _DialogInterfaceColorPickerOnClickListener extends ColorPickerPreference implements android.content.DialogInterface.OnClickListener, ColorPickerDialog.OnColorChangedListener {
        public boolean onlyChangeInstance;
        public ArrayList<ColorModel> colors;
        public ESCalendarEvent event;

        public _DialogInterfaceColorPickerOnClickListener() {
            super(Globals.mainActivity.getBaseContext());
        }

        /**
         * Position 0 is the custom entry: it opens a color picker seeded with that entry's color
         * and leaves the list open; any other position applies its ColorModel and closes the list.
         */
        public void onClick(DialogInterface dialog, int item) {
            if (item == 0) {
                ColorPickerDialog colorDialog = new ColorPickerDialog(Globals.mainActivity, colors.get(0).color, this);
                colorDialog.setOnColorChangedListener(this);

                colorDialog.show();
            } else {
                _changeColor(event, colors.get(item), onlyChangeInstance);
                dialog.dismiss();
            }
        }

        /**
         * Wraps the picked integer in a custom ColorModel so _changeColor stores the actual value
         * rather than NO_COLOR.
         */
        public void onColorChanged(int color) {
            Log.i("ui", "color selected: " + color);
            EventAction._changeColor(event, ColorModel.customColorModel(getContext(), color), onlyChangeInstance);
        }

        /**
         * A closed picker with no choice changes nothing.
         */
        public void onNoColorChange() { }
    }

    /**
     * Writes the event's ICS text to a file named event.ics on external storage and offers it
     * through a send chooser; when writing fails and no file comes back, only an error alert is
     * shown.
     */
    public static void shareEvent(final ESCalendarEvent event) {
        if (event != null) {
            File file = FileUtils.writeToExternalStorage(Globals.mainActivity, event.getICS(true), "event.ics");

            if (file == null) {
                DialogHelper.showAlertDialog(Globals.mainActivity, Globals.mainActivity.getString(R.string.error), "An error occured when creating a temporarily file to the external storage. Are you sure you have inserted a SD card?");
            } else {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, event.title);

                // The body holds the title and the long-format start and end dates, so recipients
                // without a calendar app still see when the event is.
                DateFormat df = DateFormatter.getDateInstance(DateFormat.LONG);
                String body = event.title + ", " + df.format(event.startTime) + " - " + df.format(event.endTime);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                Uri uri = Uri.fromFile(file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                // The type marks the attachment as calendar data for apps that can import it.
                emailIntent.setType("text/calendar");

                Globals.mainActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
        }
    }

    /**
     * Uploads the event, then opens the messaging app with a body of title, dates and the returned
     * link; upload failures show a generic error.
     */
    public static void messageEvent(final ESCalendarEvent event) {
        if (event != null) {
            _uploadEvent(event, new _OnUploadEventListener() {
                @Override
                public void onEventUploaded(String url) {
                    Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    DateFormat df = DateFormatter.getDateInstance(DateFormat.LONG);
                    String body = event.title + ", " + df.format(event.startTime) + " - " + df.format(event.endTime);
                    smsIntent.putExtra("sms_body", body + ": " + url);
                    Globals.mainActivity.startActivity(smsIntent);
                }

                @Override
                public void onEventUploadError(Exception exception) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Globals.mainActivity);
                    builder.setTitle(com.selrevel.weekcalfree.R.string.error);
                    builder.setMessage(com.selrevel.weekcalfree.R.string.error_occured);
                    builder.setNegativeButton(com.selrevel.weekcalfree.R.string.ok, null);

                    builder.create().show();
                }
            });
        }
    }

    /**
     * Uploads the event and opens the returned link in a browser; failures show the same generic
     * error as messageEvent.
     */
    public static void uploadEvent(final ESCalendarEvent event) {
        if (event != null) {
            _uploadEvent(event, new _OnUploadEventListener() {
                @Override
                public void onEventUploaded(String url) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    Globals.mainActivity.startActivity(browserIntent);
                }

                @Override
                public void onEventUploadError(Exception exception) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Globals.mainActivity);
                    builder.setTitle(com.selrevel.weekcalfree.R.string.error);
                    builder.setMessage(com.selrevel.weekcalfree.R.string.error_occured);
                    builder.setNegativeButton(com.selrevel.weekcalfree.R.string.ok, null);

                    builder.create().show();
                }
            });
        }
    }

    /**
     * Shows a blocking progress dialog, posts the event as a form on a new thread, and reports to
     * the listener on the UI thread; the dialog is dismissed before any callback.
     */
    private static void _uploadEvent(final ESCalendarEvent event, final _OnUploadEventListener listener) {
        final ProgressDialog dialog = ProgressDialog.show(Globals.mainActivity, "", Globals.mainActivity.getResources().getString(com.selrevel.weekcalfree.R.string.loading), true);

        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://share.example/upload/");

                try {
                    // A random identifier is made on first upload and stored in private
                    // preferences, so every later upload from this install sends the same guid.
                    SharedPreferences sharedPrefs = Globals.mainActivity.getSharedPreferences("ShareUploadEventsGuid", Context.MODE_PRIVATE);
                    String uniqueID = sharedPrefs.getString("ShareUploadEventsGuid", null);

                    if (uniqueID == null) {
                        uniqueID = UUID.randomUUID().toString();

                        SharedPreferences.Editor editor = sharedPrefs.edit();

                        editor.putString("ShareUploadEventsGuid", uniqueID);
                        // commit writes synchronously, which is acceptable here because this runs
                        // on the worker thread.
                        editor.commit();
                    }

                    // Emoji are stripped from the title only while the ICS and plist texts are
                    // built, then the original title is restored on the in-memory event.
                    String originalTitle = event.title;
                    event.title = Emojis.getStringWithoutEmoji(event.title);
                    String ical = event.getICS(true);
                    String plist = event.getPlist();
                    event.title = originalTitle;

                    Log.v("weekcal", "plist: " + plist);


                    final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // The count of "1" matches the single event0 entry below.
                    nameValuePairs.add(new BasicNameValuePair("numEvents", "1"));
                    // ICS and plist texts are sent as UTF-8 bytes, Base64-encoded, then
                    // URL-encoded, so line breaks and non-ASCII text survive the form.
                    nameValuePairs.add(new BasicNameValuePair("ical", URLEncoder.encode(Base64.encodeToString(ical.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8")));
                    nameValuePairs.add(new BasicNameValuePair("language", URLEncoder.encode(Localization.getLanguage(), "UTF-8")));
                    nameValuePairs.add(new BasicNameValuePair("locale", URLEncoder.encode(Localization.getLocale().getLanguage(), "UTF-8")));
                    nameValuePairs.add(new BasicNameValuePair("displayTimeZone", URLEncoder.encode(event.timeZone.getID(), "UTF-8")));
                    nameValuePairs.add(new BasicNameValuePair("guid", URLEncoder.encode(uniqueID, "UTF-8")));
                    nameValuePairs.add(new BasicNameValuePair("appVersion", URLEncoder.encode(Globals.mainActivity.getResources().getString(com.selrevel.weekcalfree.R.string.app_version), "UTF-8")));
                    nameValuePairs.add(new BasicNameValuePair("platform", "android"));

                    nameValuePairs.add(new BasicNameValuePair("event0", URLEncoder.encode(Base64.encodeToString(plist.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8")));

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    Log.v("weekcal", nameValuePairs + "");

                    // Execute HTTP Post Request
                    HttpResponse response = httpclient.execute(httppost);

                    HttpEntity ent = response.getEntity();

                    String responseString = EntityUtils.toString(ent);

                    // The response body is read as a query string by appending it after "?" to the
                    // endpoint. Example: a body of result=ok&url=U gives onEventUploaded(U); any
                    // other result gives onEventUploadError(null).
                    final Uri uri = Uri.parse("https://share.example/upload/?" + responseString);

                    // Callbacks build dialogs and start activities, so they are posted to the UI
                    // thread.
                    Globals.mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();

                            if ("ok".equals(uri.getQueryParameter("result"))) {
                                listener.onEventUploaded(uri.getQueryParameter("url"));
                            } else {
                                listener.onEventUploadError(null);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Any exception on the worker thread, from encoding or HTTP, dismisses the
                    // progress dialog and reaches the listener with the exception.
                    Globals.mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();

                            listener.onEventUploadError(e);
                        }
                    });
                } finally {
                    // The connection manager is shut down on success and failure alike, releasing
                    // the client's connections.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Upload result callbacks, always run on the UI thread; the error callback gets null when the
     * server answered without an "ok" result.
     */
    interface _OnUploadEventListener {
        void onEventUploaded(String url);

        void onEventUploadError(Exception exception);
    }
}
