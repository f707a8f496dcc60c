/*
 * Drives the app from the launcher on a fresh install and checks the main screen: first start, the
 * header spinner, going to today or to a date, paging by swipes, the side menu and the header
 * plus. launch installs and launches the app, and keeps the second started activity as _main,
 * which every helper reads. title reads the spinner's visible row, pick works through the
 * spinner's list dialog, goTo uses entry 7's date picker, and swipe and doubleTap send synthetic
 * touch streams. A relaunch inside a test stands for opening the app again.
 */
package com.selrevel.weekcalfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.preferences.SettingsPreference;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.views.AgendaView;
import com.selrevel.weekcalfree.views.DayView;
import com.selrevel.weekcalfree.views.ListViewFragment;
import com.selrevel.weekcalfree.views.MiniMonthView;
import com.selrevel.weekcalfree.views.MonthView;
import com.selrevel.weekcalfree.views.WeekView;
import com.telnetro.io.DatabaseHelper;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendars;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import stubs.Device;

/**
 * The start and the main screen, driven from the launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenJobsTest {
	/**
	 * Set by launch and replaced wherever a test relaunches the app; every helper reads the
	 * current screen through it.
	 */
	private WeekCalActivity _main;

	/**
	 * Runs after every test; commit writes the cleared settings synchronously, so the next test
	 * starts without saved choices.
	 */
	@After
	public void freshProcess() {
		// statics outlive a test in the host; a new process starts with its own settings
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	@Test
	public void startCreatesTheDefaultCalendarOnceAndShowsThisWeek() throws Exception {
		List<Activity> started = launch();
		assertEquals(Arrays.asList(SplashActivity.class, WeekCalActivity.class, WhatsNewActivity.class), classes(started));
		// The splash screen is already finishing once the main screen is up.
		assertTrue(started.get(0).isFinishing());

		DatabaseHelper db = new DatabaseHelper(_main);
		db.openDataBase();
		for (String column : new String[] { "calendarLastSync", "calendarSyncInterval", "fbShare", "gPlusShare" })
			assertTrue(column, db.hasColumn("calendars", column));
		db.close();
		// a database file that is gone is copied from the assets again, after the first setup too
		_main.deleteDatabase("db.sqlite");
		db = new DatabaseHelper(_main);
		db.openDataBase();
		assertTrue(db.hasColumn("templates", "templateData"));
		db.close();
		Account account = AccountManager.get(_main).getAccountsByType("com.selrevel.weekcalfree.ACCOUNT")[0];
		// Periodic sync periods are in seconds, so the app's account syncs every 600 s, ten
		// minutes.
		assertEquals(600, ContentResolver.getPeriodicSyncs(account, "com.selrevel.weekcalfree.PROVIDER").get(0).period);

		assertEquals(Arrays.asList("Default Calendar"), calendarNames());
		assertTrue(_main.getCurrentView() instanceof WeekView);
		// A German-locale calendar counts weeks the ISO way, starting on Monday, which is how the
		// header numbers them; the month shown is the month of this week's Monday.
		Calendar monday = Calendar.getInstance(Locale.GERMANY);
		monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		assertEquals("Week " + monday.get(Calendar.WEEK_OF_YEAR) + ", " + new SimpleDateFormat("MMMM yyyy", Locale.US).format(monday.getTime()), title());

		// the main screen opened again finds its calendar; What's New only comes once
		assertEquals(Arrays.asList(SplashActivity.class, WeekCalActivity.class), classes(Device.launch()));
		assertEquals(Arrays.asList("Default Calendar"), calendarNames());
	}

	@Test
	public void headerSpinnerSwitchesViewsAndRemembersTheChoice() throws Exception {
		launch();
		// Spinner positions 0 to 5 open these views in this order.
		Class<?>[] views = { DayView.class, WeekView.class, MonthView.class, MiniMonthView.class, ListViewFragment.class, AgendaView.class };
		for (int i = 0; i < views.length; i++) {
			pick(i);
			assertEquals(views[i], _main.getCurrentView().getClass());
		}
		pick(2);
		String thisMonth = title();
		// Swiping from x 600 to x 100 moves left, to the next page, so the month title changes.
		swipe(600, 100);
		assertFalse(thisMonth.equals(title()));
		// a new view starts on today again
		pick(0);
		pick(2);
		assertEquals(thisMonth, title());

		_main = (WeekCalActivity) Device.launch().get(1);
		// The view picked last is remembered across a relaunch.
		assertTrue(_main.getCurrentView() instanceof MonthView);
	}

	@Test
	public void todayAndGoToADate() throws Exception {
		launch();
		String thisWeek = title();
		swipe(600, 100);
		assertFalse(thisWeek.equals(title()));
		doubleTap(_main.spinner);
		assertEquals(thisWeek, title());
		// A double tap on the header spinner brings back this week, on pager page 182.
		assertEquals(182, _main.pager.getCurrentItem());

		// the date stays when the app is opened again
		String[] weeks = { "Week 10, March 2027", "Week 12, March 2027" };
		for (int i = 0; i < weeks.length; i++) {
			// Dates two weeks apart give week numbers two apart, and each survives a relaunch.
			goTo(2027, Calendar.MARCH, 10 + 14 * i);
			assertEquals(weeks[i], title());
			_main = (WeekCalActivity) Device.launch().get(1);
			assertEquals(weeks[i], title());
		}
		// Entry 6 brings back this week's title and the week view.
		pick(6);
		assertEquals(thisWeek, title());
		assertTrue(_main.getCurrentView() instanceof WeekView);
	}

	@Test
	public void swipesToTheNextAndPreviousWeek() throws Exception {
		launch();
		goTo(2026, Calendar.DECEMBER, 30);
		swipe(600, 100);
		// As the page numbers show, goTo puts the chosen week on page 182, so one swipe forward
		// reaches 183 and two back reach 181. The week after a year's last is week 1 of the next
		// year, and two back from there lands on week 52.
		assertEquals(183, _main.pager.getCurrentItem());
		assertEquals("Week 1, January 2027", title());
		swipe(100, 600);
		swipe(100, 600);
		assertEquals(181, _main.pager.getCurrentItem());
		assertEquals("Week 52, December 2026", title());
	}

	@Test
	public void sideMenuGroupsCalendarsAndShowsOrHidesThem() throws Exception {
		launch();
		ESCalendars calendars = new ESCalendars(_main);
		ESCalendar mine = calendars.getCalendars().get(0);
		ESCalendar work = new ESCalendar(_main);
		work.name = "Work";
		work.account = work.ownerAccount = "someone@example.com";
		work.color = 0xff2266cc;
		calendars.createCalendar(work, 700);
		addEvent(mine, "Dentist", 9);
		addEvent(work, "Meeting", 11);
		_main = (WeekCalActivity) Device.launch().get(1);
		// The relaunch makes the main screen load both calendars' events, each set at a whole hour
		// of today.
		assertEquals(Arrays.asList("Dentist", "Meeting"), UserSteps.shownTitles(_main));

		_main.findViewById(R.id.btnMenu).performClick();
		Device.run(1000);
		assertTrue(_main.rootLayout._blOpen);
		ViewGroup groups = (ViewGroup) _main.findViewById(R.id.personalCalendarsList);
		List<String> rows = new ArrayList<String>();
		Button title = null;
		for (int i = 0; i < groups.getChildCount(); i++) {
			View group = groups.getChildAt(i);
			Button row = (Button) group.findViewById(R.id.btnSubCalendarTitle);
			// The local calendar's row is kept for the toggle below.
			if (row.getText().equals(mine.name))
				title = row;
			rows.add(((TextView) group.findViewById(R.id.txtCalendarTitle)).getText() + ": " + row.getText());
			// each dot draws its own calendar's colour
			Bitmap dot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			Drawable drawable = row.getCompoundDrawables()[0];
			drawable.setBounds(0, 0, 8, 8);
			drawable.draw(new Canvas(dot));
			// The icon is drawn into an 8×8 bitmap, and its centre pixel must equal the calendar's
			// colour.
			assertEquals(row.getText().equals("Work") ? work.color : mine.color, dot.getPixel(4, 4));
		}
		// Rows are sorted so the check does not depend on layout order; each header is the group
		// name in capitals, the account for the synced calendar.
		rows.sort(null);
		assertEquals(Arrays.asList("SOMEONE@EXAMPLE.COM: Work", "WEEK CALENDAR: Default Calendar"), rows);

		CheckBox check = (CheckBox) ((View) title.getParent()).findViewById(R.id.btnToggleSubCalendar);
		// Tapping the title clears its check box and hides that calendar's events; the check box
		// brings them back.
		title.performClick();
		Device.run(1500);
		assertFalse(check.isChecked());
		assertEquals(Arrays.asList("Meeting"), UserSteps.shownTitles(_main));
		check.performClick();
		Device.run(1500);
		assertTrue(check.isChecked());
		assertEquals(Arrays.asList("Dentist", "Meeting"), UserSteps.shownTitles(_main));

		_main.findViewById(R.id.settings_row).performClick();
		assertEquals(SettingsPreference.class.getName(), nextStarted().getComponent().getClassName());
		_main.findViewById(R.id.calendarstore_row).performClick();
		assertEquals(CalendarStoreActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Back, with the menu open, closes it.
		_main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(_main.rootLayout._blOpen);
	}

	@Test
	public void plusOpensTheEditorAtTheNextWholeHour() throws Exception {
		launch();
		Calendar before = nextHour();
		Calendar start = plus();
		// The hour can roll over between the two readings. At 10:59:59, before is 11:00, and if
		// the editor reads the clock after 11:00 it starts at 12:00, which the second nextHour
		// then also gives.
		assertTrue(start.getTime() + " after " + before.getTime(), start.equals(before) || start.equals(nextHour()));
	}

	/**
	 * The new event's start lies on the page on screen: after Go to day, on a week of a system
	 * whose weeks begin before the chosen first weekday, and in a month with no day picked.
	 */
	@Test
	public void newEventStartsOnThePageOnScreen() throws Exception {
		// The setting is written before launch so the main screen starts with it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("settings:calendar:system", "us").commit();
		launch();
		goTo(2026, Calendar.DECEMBER, 20); // a Sunday; the shown week runs from Monday the 14th
		assertEquals("Week 51, December 2026", title());
		// On a shown week that does not contain today, the new event starts on the chosen day, not
		// on the week's first day.
		assertEquals(day(2026, Calendar.DECEMBER, 20), pageDay(plus()));
		swipe(600, 100);
		assertEquals("Week 52, December 2026", title());
		// One week on, the new event starts on that week's Monday, the day after the chosen
		// Sunday.
		assertEquals(day(2026, Calendar.DECEMBER, 21), pageDay(plus()));

		pick(2);
		// In month view with no day picked, the start lies on today; after goTo it lies on the
		// chosen day.
		assertEquals(day(DateFactory.getCalendarInstance()), pageDay(plus()));
		goTo(2027, Calendar.MARCH, 10);
		assertEquals(day(2027, Calendar.MARCH, 10), pageDay(plus()));
	}

	/**
	 * Device.launch returns the started activities in order; index 1 is the main screen, after the
	 * splash screen.
	 */
	private List<Activity> launch() throws Exception {
		Device.install();
		List<Activity> started = Device.launch();
		_main = (WeekCalActivity) started.get(1);
		return started;
	}

	private static List<Class<?>> classes(List<Activity> activities) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Activity activity : activities)
			classes.add(activity.getClass());
		return classes;
	}

	private List<String> calendarNames() {
		List<String> names = new ArrayList<String>();
		for (ESCalendar calendar : new ESCalendars(_main).getCalendars())
			names.add(calendar.name);
		return names;
	}

	private String title() {
		return ((TextView) _main.spinner.getSelectedView().findViewById(R.id.txtVisible)).getText().toString();
	}

	/** Opens the header spinner and taps an entry. */
	private void pick(int position) {
		_main.spinner.performClick();
		Device.run(100);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The item is clicked through the list, with its position passed as both position and id.
		list.performItemClick(list.getChildAt(position), position, position);
		Device.run(1000);
	}

	private void goTo(int year, int month, int day) {
		// Spinner entry 7 opens a date picker; confirming it moves the current view to that date.
		pick(7);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(1000);
	}

	private void swipe(float fromX, float toX) {
		View pager = _main.pager;
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Ten move events spread evenly between fromX and toX at 10 ms steps, then an up at 110
		// ms, make the pager turn a page; mid height keeps the touches inside the pager.
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		Device.run(1000);
	}

	private static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart, each held 50 ms, at a fixed point inside the view.
		for (long at : new long[] { t, t + 150 }) {
			view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 20, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 50, 20, 0));
		}
		Device.run(1000);
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the header "+" and reads where the editor starts the new event. */
	private Calendar plus() throws Exception {
		_main.findViewById(R.id.btnAddEvent).performClick();
		Intent intent = nextStarted();
		assertEquals(InputActivity.class.getName(), intent.getComponent().getClassName());
		// The plus sends no extras, so the editor has to choose the start itself.
		assertTrue(intent.getExtras() == null);
		InputActivity editor = (InputActivity) Device.start(intent).get(0);
		// The editor is finished at once; only its begin date is needed.
		editor.finish();
		return editor.getBeginDate();
	}

	private static Calendar nextHour() {
		Calendar hour = DateFactory.getCalendarInstance();
		// Adding an hour and clearing minutes, seconds and milliseconds gives the next whole hour:
		// 10:20 gives 11:00, and 23:40 gives 00:00 the next day.
		hour.add(Calendar.HOUR_OF_DAY, 1);
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0);
		return hour;
	}

	/** The day of the page a new event was started on: at the next whole hour, from 23:00 on the next day. */
	private static String pageDay(Calendar start) {
		Calendar hourBefore = (Calendar) start.clone();
		// One hour back undoes the step to the next whole hour: a start of 00:00 from a page day
		// at 23:xx gives that page day, and 10:00 gives the same day.
		hourBefore.add(Calendar.HOUR_OF_DAY, -1);
		return day(hourBefore);
	}

	private static String day(Calendar calendar) {
		// Only the date is compared, as yyyy-MM-dd in the default zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	private static String day(int year, int month, int day) {
		return day(new GregorianCalendar(year, month, day));
	}

	private void addEvent(ESCalendar calendar, String title, int hour) {
		ESCalendarEvent event = new ESCalendarEvent(calendar);
		event.title = title;
		// Each event lasts one hour from the given hour of today, with minutes and seconds left as
		// the current time's.
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.HOUR_OF_DAY, hour);
		Calendar end = (Calendar) begin.clone();
		end.add(Calendar.HOUR_OF_DAY, 1);
		event.setDates(begin, end);
		calendar.addEvent(event);
	}
}
