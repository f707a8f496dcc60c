package com.selrevel.weekcalfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevel.weekcalfree.widgets.inputview.InputField;
import com.selrevel.weekcalfree.widgets.inputview.InputGroupView;
import com.selrevel.weekcalfree.widgets.weekview.EventView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.Device;

/**
 * What a user does on the phone in the tests: start the app, tap rows, follow the screens the app
 * starts, answer dialogs, and read back the calendar provider, a view's texts and the week view.
 */
public class UserSteps {

	/** Sets the phone up with these calendars (name, account type, colour) and starts the app. */
	public static WeekCalActivity launch(Object... calendars) throws Exception {
		Device.install();
		for (int i = 0; i < calendars.length; i += 3) {
			String type = (String) calendars[i + 1];
			ContentValues values = new ContentValues();
			values.put("name", (String) calendars[i]);
			values.put("calendar_displayName", (String) calendars[i]);
			values.put("account_name", "me@mail.example");
			values.put("account_type", type);
			values.put("ownerAccount", "me@mail.example");
			values.put("calendar_color", (Integer) calendars[i + 2]);
			values.put("calendar_access_level", 700);
			values.put("allowedAvailability", "0,1,2");
			RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
					.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter("account_name", "me@mail.example")
					.appendQueryParameter("account_type", type).build(), values);
		}
		for (Activity activity : Device.launch())
			if (activity instanceof WeekCalActivity)
				return (WeekCalActivity) activity;
		throw new AssertionError("no main screen");
	}

	/** The header "+": the editor for a new event. */
	public static ActivityController<InputActivity> newEvent(WeekCalActivity main) {
		main.findViewById(com.selrevel.weekcalfree.R.id.btnAddEvent).performClick();
		return follow(null, InputActivity.class);
	}

	/**
	 * Starts the screen the app has just asked for, over the one below it, as the system does.
	 */
	public static <T extends Activity> ActivityController<T> follow(ActivityController<?> below, Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		if (below != null)
			below.pause();
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		if (below != null)
			below.stop();
		Device.run(500);
		return screen;
	}

	/** Presses a button that closes a screen, and returns to the one below, as the system does. */
	public static void close(ActivityController<?> screen, int button, ActivityController<?> below) {
		screen.get().findViewById(button).performClick();
		assertTrue(screen.get().isFinishing());
		screen.pause();
		below.restart().resume();
		screen.stop().destroy();
		Device.run(100);
	}

	/** Taps a view with a finger (the editor's rows act on the touch itself). */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		Device.run(100);
	}

	/** Taps the row of a preference screen that has this key. */
	public static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				Device.run(100);
				return;
			}
		throw new AssertionError("no row " + key);
	}

	@SuppressWarnings("unchecked")
	public static <D> D dialog() {
		return (D) ShadowDialog.getLatestDialog();
	}

	/** Chooses a row of the dialog's list (when index >= 0) and presses OK. */
	public static void choose(int index) {
		AlertDialog dialog = dialog();
		if (index >= 0)
			dialog.getListView().performItemClick(null, index, index);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
	}

	/** Sets a time field of the editor through its time picker. */
	public static void time(Activity editor, int field, int hour, int minute) {
		field(editor, field).performClick();
		Device.run(100);
		TimePickerDialog time = dialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
	}

	public static EditText field(Activity screen, int id) {
		View view = screen.findViewById(id);
		return view instanceof InputField ? ((InputField) view).getEditText() : (EditText) view;
	}

	public static String row(Activity screen, int id) {
		return ((InputGroupView) screen.findViewById(id)).getText().toString();
	}

	/** The provider's rows at this uri, e.g. CalendarContract.Events.CONTENT_URI. */
	public static List<ContentValues> rows(Uri uri, String... projection) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, projection.length == 0 ? null : projection, null, null, null);
		while (cursor.moveToNext()) {
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			rows.add(values);
		}
		cursor.close();
		return rows;
	}

	/** One column of rows, e.g. "[30, 60]". */
	public static String column(List<ContentValues> rows, String column) {
		List<Object> values = new ArrayList<Object>();
		for (ContentValues row : rows)
			values.add(row.get(column));
		return values.toString();
	}

	/** The begin times of the instances of all events in the next months. */
	public static List<Long> instances() {
		long now = System.currentTimeMillis();
		List<Long> begins = new ArrayList<Long>();
		for (ContentValues row : rows(Uri.parse("content://com.android.calendar/instances/when/" + (now - 30L * 86400000) + "/" + (now + 400L * 86400000)), "begin"))
			begins.add(row.getAsLong("begin"));
		return begins;
	}

	/** The texts of a view's visible TextViews, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			texts.add(((TextView) view).getText().toString().trim());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** The titles of the events the page on screen shows, sorted, once its loading threads are done. */
	public static List<String> shownTitles(WeekCalActivity main) throws Exception {
		Device.settle();
		List<String> titles = new ArrayList<String>();
		_collect(((Fragment) main.getCurrentView()).getView(), titles);
		titles.sort(null);
		return titles;
	}

	private static void _collect(View view, List<String> titles) {
		if (view instanceof EventView && view.isShown())
			titles.add(((EventView) view).getCalendarEvent().title);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				_collect(((ViewGroup) view).getChildAt(i), titles);
	}
}
