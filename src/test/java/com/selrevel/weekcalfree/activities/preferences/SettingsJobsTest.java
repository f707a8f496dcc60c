/*
 * Robolectric tests that drive the settings screens as a user would, then check the effect in the
 * week view, the Options menu, the editor and the stored preferences. Tests that need the whole
 * app call start(), which fills the calendar provider and launches the app, and then settings() to
 * reach the top screen. Each screen that opened() starts is pushed onto _opened. back(), the close
 * buttons and settle() then finish screens and replay the lifecycle calls the system would make,
 * resuming the topmost remaining screen or the main activity. The other tests open a single screen
 * directly through screen().
 */
package com.selrevel.weekcalfree.activities.preferences;

import static com.selrevel.weekcalfree.activities.UserSteps.click;
import static com.selrevel.weekcalfree.activities.UserSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.WeekScreen;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.activities.WhatsNewActivity;
import com.selrevel.weekcalfree.factories.TemplateFactory;
import com.selrevel.weekcalfree.freemium.FreemiumOverlay;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.layouts.ActionBarOptionsView;
import com.selrevel.weekcalfree.models.AutoModel;
import com.selrevel.weekcalfree.views.WeekView;
import com.selrevel.weekcalfree.widgets.inputview.InputGroupView;
import com.selrevel.weekcalfree.widgets.weekview.EventView;
import com.selrevel.weekcalfree.widgets.weekview.WeekViewAlldayFrameLayout;
import com.telnetro.providers.calendars.ESCalendars;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubs.Device;

/**
 * The settings jobs from the start: the side menu's Settings row, the screens a user walks
 * through, and what the changed settings do in the views and the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest {
	private final Application _app = RuntimeEnvironment.getApplication();
	/**
	 * settle() uses this instrumentation to pause, stop, destroy and resume activities by hand.
	 */
	private final Instrumentation _system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	/**
	 * A stack of the settings screens started through opened(), oldest first; settle() pops
	 * finished ones, and when it is empty the main activity is the one to resume.
	 */
	private final List<Activity> _opened = new ArrayList<Activity>();
	/**
	 * The week activity found among those Device.launch() starts; it stays null in tests that skip
	 * start().
	 */
	private WeekCalActivity _main;

	/**
	 * Runs after each test, so the next one starts behind the Freemium gate and in the default
	 * language, whatever this one changed.
	 */
	@After
	public void restore() {
		Globals.Freemium = true;
		Localization.setLocale("_default");
	}

	/**
	 * Language, calendar system, week start, weekend days, day hours, a view option, the
	 * Options menu's items and the new-event defaults, changed in their screens, show in the week
	 * view, the Options menu and the editor.
	 */
	@Test
	public void changedSettingsShowInTheWeekViewTheOptionsMenuAndTheEditor() throws Exception {
		start();
		PreferenceActivity settings = settings();
		PreferenceActivity screen = open(settings, "settings_general_general");
		choose(screen, "settings:general:language", "de");
		click(screen, "settings:general:show_calstore_button");
		PreferenceActivity menu = open(screen, "settings_general_actionmenu_child");
		click(menu, "settings:general:actionmenu:copy");
		click(menu, "settings:general:actionmenu:change_start_to_now");
		// The inner screen goes back before its parent, so settle() has dropped the finished child
		// before the parent is resumed.
		back(menu);
		back(screen);
		screen = open(settings, "settings_general_calendar");
		choose(screen, "settings:calendar:system", "simple");
		back(screen);
		screen = open(settings, "settings_layout_dayweek");
		choose(screen, "settings:calendar:weekstartsat", "1");
		choose(screen, "settings:dayweek:daystartsat", "9");
		choose(screen, "settings:dayweek:dayendssat", "17");
		click(screen, "settings:dayweek:onlyshowdaytimehours");
		click(screen, "settings:views:dayweek:showtimeinevents");
		PreferenceActivity weekends = open(screen, "settings_dayweek_weekends_child");
		click(weekends, "settings:calendar:weekkenddays:saturday");
		click(weekends, "settings:calendar:weekkenddays:friday");
		back(weekends);
		back(screen);
		screen = open(settings, "settings_general_newevents");
		PreferenceActivity defaults = open(screen, "settings_newevents_defaults_child");
		// Calendar id 2 is Home, the second calendar start() inserts, and the editor later shows
		// it as the default.
		choose(defaults, "settings:newevents:newevent:defaultcalendar", "2");
		choose(defaults, "settings:newevents:newevent:defaultreminder1", "5");
		choose(defaults, "settings:newevents:newevent:defaultreminder2", "60");
		pickColour(open(defaults, "settings:newevents:newevent:defaultcolor"), 5); // red
		back(defaults);
		PreferenceActivity duration = open(screen, "settings_newevents_duration_child");
		choose(duration, "settings:newevents:newevent:defaultduration", "30");
		// This close button ends the whole settings chain at once, which the empty _opened
		// confirms after settle().
		duration.findViewById(R.id.btnCloseSettings).performClick();
		settle();
		assertTrue(_opened.isEmpty());
		assertFalse(_main.isFinishing());

		// The Store button was switched off on the general screen, so the week activity hides it.
		assertEquals(View.GONE, _main.findViewById(R.id.btnCalStore).getVisibility());
		// the header counts the week from the page's first day, the Sunday on or before today (simple: days 1 to 7 make week 1)
		Calendar sunday = Calendar.getInstance(Locale.GERMANY);
		// SUNDAY is 1, so on a Wednesday (4) this adds -3 days, and on a Sunday it adds nothing.
		sunday.add(Calendar.DATE, Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK));
		// If that Sunday is day 15 of the year, this gives (15 - 1) / 7 + 1 = 3, so the header
		// reads "Week 3, " followed by the German month name and year.
		assertEquals("Week " + ((sunday.get(Calendar.DAY_OF_YEAR) - 1) / 7 + 1) + ", " + new SimpleDateFormat("MMMM yyyy", Locale.GERMAN).format(sunday.getTime()),
				texts(((android.widget.Spinner) _main.findViewById(R.id.headerSpinner)).getSelectedView()).get(0));
		WeekView week = (WeekView) _main.getCurrentView();
		WeekViewAlldayFrameLayout days = (WeekViewAlldayFrameLayout) week.getView().findViewById(R.id.weekviewalldayframelayout);
		Calendar day = Calendar.getInstance();
		Calendar first = (Calendar) day.clone();
		first.add(Calendar.DATE, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
		// The first all-day header label must be that same Sunday in the German "E d" form,
		// upper-cased.
		assertEquals(new SimpleDateFormat("E d", Locale.GERMAN).format(first.getTime()).toUpperCase(Locale.GERMAN), texts(days).get(0));
		// With the day starting at 9 and only daytime hours shown, the grid's first hour label is
		// 09:00.
		assertEquals("09:00", texts(week.getMainFrame()).get(0));
		Bitmap grid = draw(week.getMainFrame());
		// today maps DAY_OF_WEEK to a column: Sunday (1) becomes 0 and Saturday (7) becomes 6,
		// matching a page that begins on Sunday.
		for (int i = 0, today = day.get(Calendar.DAY_OF_WEEK) - 1; i < 7; i++) {
			// Today's highlight wins over the weekend shade. Columns 0 (Sunday) and 5 (Friday)
			// must carry the weekend shade, so after the two toggles Saturday is expected to be
			// plain white.
			int shade = i == today ? _app.getResources().getColor(R.color.today_light) : i == 0 || i == 5
					? _app.getResources().getColor(R.color.weekview_morning_evening) : Color.WHITE;
			// Each column is sampled at its centre, 29/4 column heights from the top. The
			// multiplication runs before the integer division, so a height of 40 gives 290.
			assertEquals("column " + i, shade, grid.getPixel(days.getFrame(i).centerX(), week.getMainFrame().getColumnHeight() * 29 / 4));
		}
		EventView gym = eventView("Gym");
		assertEquals("Gym", ((TextView) gym.findViewById(R.id.eventTextView)).getText().toString());

		// The Options menu is opened on a selected event, after the tap has had a second to take
		// effect.
		gym.performClick();
		Device.run(1000);
		Globals.Freemium = false; // the Options menu lies behind the gate
		Globals.actionBar.getChildAt(0).performClick();
		ActionBarOptionsView options = Globals.actionBar.getOptionsView();
		assertTrue(options.isShowing());
		List<String> items = texts(options.getContentView());
		// Start-to-now was switched on and copy switched off in the action-menu screen, while cut
		// was left alone; the item list is printed if the check fails.
		assertTrue(items.toString(), items.contains(_app.getString(R.string.settings_action_set_start_time_to_now))
				&& !items.contains(_app.getString(R.string.settings_action_copy)) && items.contains(_app.getString(R.string.settings_action_cut)));
		options.dismiss();

		_main.findViewById(R.id.btnAddEvent).performClick();
		// The Add button only records an intent; Device.start creates the editor from it.
		InputActivity editor = (InputActivity) Device.start(shadowOf(_app).getNextStartedActivity()).get(0);
		assertEquals("Home", text(editor, R.id.eventInput_agenda));
		assertEquals("Red", text(editor, R.id.eventInput_pickColor));
		// The 30-minute default duration gives 30 × 60000 = 1,800,000 ms between begin and end.
		assertEquals(30 * 60000, editor.getEndDate().getTimeInMillis() - editor.getBeginDate().getTimeInMillis());
		// Reminder values are minutes: 5 shows as "5 minutes before" and 60 as "1 hour before".
		assertEquals("5 minutes before", text(editor, R.id.eventInput_reminder));
		assertEquals("1 hour before", text(editor, R.id.eventInput_reminder2));
	}

	/**
	 * The auto-colour rules lie behind the Freemium overlay; behind it (a test opens the
	 * gate) a rule made in its screen colours the matching event in the week view.
	 */
	@Test
	public void autoColourRulesSitBehindTheGateAndColourMatchingEvents() throws Exception {
		start();
		PreferenceActivity settings = settings();
		PreferenceActivity rules = open(settings, "settings_general_autocolors");
		// While the gate is closed, the rules screen carries a FreemiumOverlay somewhere in its
		// view tree.
		assertTrue(find(rules.getWindow().getDecorView(), FreemiumOverlay.class) != null);
		click(rules, "settings_autocolors_new_child");
		// Tapping the new-rule row behind the gate starts no activity.
		assertNull(shadowOf(_app).getNextStartedActivity());
		back(rules);

		// The gate opens and the rules screen is opened afresh; back() has already finished the
		// earlier one.
		Globals.Freemium = false;
		rules = open(settings, "settings_general_autocolors");
		PreferenceActivity rule = open(rules, "settings_autocolors_new_child");
		type(rule, "settings_autocolors_new_query", "gym");
		pickColour(open(rule, "settings_autocolor_setcolor_button"), 3); // green
		rule.findViewById(R.id.btnCloseSettings).performClick();
		settle();
		// The first saved rule appears as row autocolor_model_1, titled by its condition and
		// summarised by its query.
		Preference row = rules.findPreference("autocolor_model_1");
		assertEquals("Title contains", row.getTitle());
		assertEquals("gym", row.getSummary());
		rules.findViewById(R.id.btnCloseSettings).performClick();
		settle();

		// The same point, 4 pixels in from the right edge at 3/8 of the height, is sampled on both
		// tiles.
		Bitmap gym = draw(eventView("Gym"));
		// Gym's title matches the "gym" rule despite the capital letter, and its tile takes the
		// colour picked in the grid.
		assertEquals(Color.parseColor("#97CD00"), gym.getPixel(gym.getWidth() - 4, gym.getHeight() * 3 / 8));
		Bitmap lunch = draw(eventView("Lunch"));
		// Lunch matches no rule and keeps the Work calendar colour that start() inserted.
		assertEquals(0xFF287DC5, lunch.getPixel(lunch.getWidth() - 4, lunch.getHeight() * 3 / 8));
	}

	/**
	 * Each help row opens its page (the phone has a browser but no Twitter app), What's New
	 * opens its tour, and the version row shows "app_name app_version".
	 */
	@Test
	public void helpRowsOpenTheirPagesAndTheVersionShows() throws Exception {
		start();
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
		ShadowPackageManager packages = shadowOf(_app.getPackageManager());
		// A browser that accepts VIEW intents for http and https is registered, and no Twitter app
		// is, so the tweet link must also go to the browser.
		packages.addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		packages.addIntentFilterForActivity(browser, web);
		// With activity checks on, Robolectric throws when a started intent has no activity to
		// resolve it, so each help link must resolve to the registered browser.
		shadowOf(_app).checkActivities(true);

		PreferenceActivity settings = settings();
		String[][] pages = {
				{ "settings_help_mail", "https://helpdesk.example/categories/20106447-Android" },
				{ "settings_help_usermanual", "http://www.manual.example/help/en2/#home" },
				{ "settings_help_twitter", "http://twitter.com/intent/tweet?text=Planning my week with Week Calendar on my robolectric" },
				{ "settings_help_review", "https://play.google.com/store/apps/details?id=com.selrevel.weekcalfree" } };
		// Each row must start exactly one VIEW intent carrying its page's address; the second read
		// proves nothing else was started.
		for (String[] page : pages) {
			click(settings, page[0]);
			Intent intent = shadowOf(_app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(page[1], intent.getDataString());
			assertNull(shadowOf(_app).getNextStartedActivity());
		}
		click(settings, "settings_help_whatsnew");
		// What's New opens an activity of the app, not a web page.
		assertTrue(Device.start(shadowOf(_app).getNextStartedActivity()).get(0) instanceof WhatsNewActivity);
		PreferenceActivity version = open(settings, "settings_info_version");
		// The summary joins the app's name and its version with a space.
		assertEquals("Week Calendar 1.0", version.findPreference("settings:pref:version").getSummary());
	}

	/**
	 * Each Options-menu checkbox switches its own item: PreferenceHelper reads it under the same
	 * key and the Options menu builds one button for each item it returns.
	 */
	@Test
	public void eachOptionsMenuCheckboxSwitchesItsItem() throws Exception {
		// The screen is opened on its own without start(); the empty id means no auto-colour rule
		// is loaded.
		PreferenceActivity menu = screen("settings_general_actionmenu_child", "");
		// One Options view is built once and reloaded after each click.
		ActionBarOptionsView options = new ActionBarOptionsView(menu);
		for (int i = 0; i < menu.getPreferenceScreen().getPreferenceCount(); i++) {
			android.preference.CheckBoxPreference box = (android.preference.CheckBoxPreference) menu.getPreferenceScreen().getPreference(i);
			// Two clicks per box leave it as it started, so each box is checked against the
			// others' original states.
			for (int turn = 0; turn < 2; turn++) {
				click(menu, box.getKey());
				List<String> items = Arrays.asList(PreferenceHelper.getSelectedActionMenuItems());
				// The key is the failure message. The box's checked state must equal whether its
				// key appears among the items PreferenceHelper returns.
				assertEquals(box.getKey(), box.isChecked(), items.contains(box.getKey()));
				options.reloadButtons();
				// Duplicate items collapse to one button, so the button count must equal the
				// number of distinct items.
				assertEquals(new HashSet<String>(items).size(), texts(options.getContentView()).size());
			}
		}
	}

	/**
	 * The duration list follows the all-day box: whole days from one day up, or minutes from 15
	 * below a day, the stored value clamped into the list's range.
	 */
	@Test
	public void durationListFollowsTheAllDayBox() throws Exception {
		PreferenceActivity duration = screen("settings_newevents_duration_child", "");
		ListPreference list = (ListPreference) duration.findPreference("settings:newevents:newevent:defaultduration");
		// Turning all-day on makes the stored duration whole days: 1440 minutes is one day.
		click(duration, "settings:newevents:newevent:defaultduration:isAllDay");
		assertEquals(1440, PreferenceHelper.getDefaultEventDuration());
		assertEquals("1440", list.getValue());
		// 2880 minutes, two days, is picked from the whole-day list.
		choose(duration, "settings:newevents:newevent:defaultduration", "2880");
		assertEquals(2880, PreferenceHelper.getDefaultEventDuration());
		click(duration, "settings:newevents:newevent:defaultduration:isAllDay");
		// Back in minutes, the two-day value lies outside the list below a day, and the test
		// expects 60 in both the helper and the list.
		assertEquals(60, PreferenceHelper.getDefaultEventDuration());
		assertEquals("60", list.getValue());
	}

	/**
	 * "Custom time…" in a default-reminder list opens a time picker whose hours and minutes are
	 * stored as minutes under the list's key.
	 */
	@Test
	public void customReminderTimeIsStoredInMinutes() throws Exception {
		// start() is not called here, so the provider and the calendar cache are prepared by hand
		// before the defaults screen opens.
		Device.install();
		Cache.calendars = new ESCalendars(_app);
		Cache.clearCalendarsCache();
		PreferenceActivity defaults = screen("settings_newevents_defaults_child", "");
		// Choosing -999, the "Custom time…" entry, shows a TimePickerDialog instead of storing the
		// value.
		choose(defaults, "settings:newevents:newevent:defaultreminder1", "-999");
		android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 7 hours and 30 minutes are stored as 7 × 60 + 30 = 450 minutes.
		assertEquals(450, PreferenceHelper.getDefaultEventReminder1());
	}

	/**
	 * An availability rule takes its value from the "is" list instead of the query text; an
	 * existing rule opens with its values, saves in place, and its Delete row removes it.
	 */
	@Test
	public void availabilityRuleEditAndDelete() throws Exception {
		Globals.Freemium = false;
		PreferenceActivity rule = screen("settings_autocolors_new_child", "");
		View done = rule.findViewById(R.id.btnCloseSettings);
		// Done stays disabled while the new rule has no value.
		assertFalse(done.isEnabled());
		choose(rule, "settings_autocolors_new_when", "availability");
		// An availability rule drops the query row from the screen.
		assertNull(rule.findPreference("settings_autocolors_new_query"));
		choose(rule, "settings_autocolors_new_is", "1");
		assertTrue(done.isEnabled());
		done.performClick();
		TemplateFactory store = new TemplateFactory(_app);
		AutoModel saved = store.getAutos("color").get(0);
		// The chosen "is" value, 1, is stored in the rule's contains field.
		assertEquals("availability 1", saved.when + " " + saved.contains);

		// Reopening with the saved id loads that rule's values into the screen.
		rule = screen("settings_autocolors_new_child", "" + saved.id);
		assertEquals("availability", ((ListPreference) rule.findPreference("settings_autocolors_new_when")).getValue());
		choose(rule, "settings_autocolors_new_when", "location");
		type(rule, "settings_autocolors_new_query", "Office");
		rule.findViewById(R.id.btnCloseSettings).performClick();
		// Saving in place keeps the id, so the edited rule is read back under it.
		saved = store.getAuto((int) saved.id);
		// Checks the new condition and query, and, by its value, that the first colour rule in the
		// store is still this one.
		assertEquals("location Office " + saved.value, saved.when + " " + saved.contains + " " + store.getAutos("color").get(0).value);
		// The Delete row of the reopened rule removes it, leaving no colour rules.
		click(screen("settings_autocolors_new_child", "" + saved.id), "settings_autocolor_delete");
		assertTrue(store.getAutos("color").isEmpty());
	}

	/**
	 * The phone with two calendars of an account and, today, a "Gym" and a "Lunch" event without
	 * their own colour in the first ("Work"); then the app from the launcher.
	 */
	private void start() throws Exception {
		Device.install();
		// One ContentValues is reused for both calendars; only the name, display name and colour
		// change on each pass.
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
		values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
		values.put(CalendarContract.Calendars.VISIBLE, 1);
		// Calendars are inserted as the account's sync adapter, which the calendar provider
		// requires for inserting calendars.
		Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google").build();
		for (String name : new String[] { "Work", "Home" }) {
			values.put(CalendarContract.Calendars.NAME, name);
			values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
			values.put(CalendarContract.Calendars.CALENDAR_COLOR, name.equals("Work") ? 0xFF287DC5 : 0xFF649900);
			_app.getContentResolver().insert(calendars, values);
		}
		// Both events are today on the full hour, Gym at 10 and Lunch at 12, each one hour
		// (3,600,000 ms) long.
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.MINUTE, 0);
		for (String title : new String[] { "Gym", "Lunch" }) {
			begin.set(Calendar.HOUR_OF_DAY, title.equals("Gym") ? 10 : 12);
			values = new ContentValues();
			// Calendar id 1 is Work, the first calendar inserted above; neither event sets a
			// colour of its own.
			values.put(CalendarContract.Events.CALENDAR_ID, 1);
			values.put(CalendarContract.Events.TITLE, title);
			values.put(CalendarContract.Events.DTSTART, begin.getTimeInMillis());
			values.put(CalendarContract.Events.DTEND, begin.getTimeInMillis() + 3600000);
			values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			_app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
		}
		// Device.launch returns the activities it started, and the week activity among them
		// becomes _main.
		for (Activity activity : Device.launch())
			if (activity instanceof WeekCalActivity)
				_main = (WeekCalActivity) activity;
	}

	/** The side menu's Settings row. */
	private PreferenceActivity settings() throws Exception {
		_main.findViewById(R.id.btnMenu).performClick();
		// The side menu gets a second to open before its Settings row is tapped.
		Device.run(1000);
		_main.findViewById(R.id.settings_row).performClick();
		return opened();
	}

	/** A settings screen opened directly, as a row opens it (an auto-colour rule by its id). */
	private PreferenceActivity screen(String xml, String autoID) throws Exception {
		// PreferenceHelper is set up with the application first, because these screens are opened
		// without start().
		PreferenceHelper.init(_app);
		Intent intent = new Intent(_app, CustomPreferenceScreen.class).putExtra(CustomPreferenceScreen.XML_RESOURCE_NAME, xml);
		// An empty autoID adds no AUTO_ID extra, so a rule screen opens as a new rule.
		if (autoID.length() > 0)
			intent.putExtra(CustomPreferenceScreen.AUTO_ID, autoID);
		return (PreferenceActivity) Device.start(intent).get(0);
	}

	/** Taps a screen's row and returns the screen it opens. */
	private <T extends Activity> T open(PreferenceActivity screen, String key) throws Exception {
		// Tapping the row only records an intent; opened() starts it.
		click(screen, key);
		return opened();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T opened() throws Exception {
		// Takes the next intent the application recorded, starts it through Device and pushes the
		// new activity onto _opened for settle(). The cast is unchecked, so a wrong T fails only
		// at the caller.
		Activity activity = Device.start(shadowOf(_app).getNextStartedActivity()).get(0);
		_opened.add(activity);
		return (T) activity;
	}

	/** Picks a value in a list row's dialog. */
	private static void choose(PreferenceActivity screen, String key, String value) {
		// Tapping a list row shows its choice dialog.
		click(screen, key);
		// findIndexOfValue gives -1 for a value that is not among the list's entries.
		int index = ((ListPreference) screen.findPreference(key)).findIndexOfValue(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		// Half a second lets the click's posted work run before the next step.
		Device.run(500);
	}

	/** Types a text into a text row's dialog and taps OK. */
	private static void type(PreferenceActivity screen, String key, String text) {
		click(screen, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(500);
	}

	/** Picks a colour of the grid and taps Done. */
	private void pickColour(Activity colours, int position) {
		((GridView) colours.findViewById(R.id.gridColors)).performItemClick(null, position, position);
		// Done closes the colour grid, and settle() then resumes the screen below it.
		colours.findViewById(R.id.btnCloseCustomColors).performClick();
		settle();
	}

	private void back(PreferenceActivity screen) {
		screen.findViewById(R.id.btnBackSettings).performClick();
		settle();
	}

	/** What the system does after a finish: the finished screens go, the one below resumes. */
	private void settle() {
		// Walks from the top of the stack down, so removing an entry never shifts one not yet
		// visited.
		for (int i = _opened.size() - 1; i >= 0; i--)
			if (_opened.get(i).isFinishing()) {
				// Pause, stop and destroy are replayed for each finishing screen in the system's
				// order.
				_system.callActivityOnPause(_opened.get(i));
				_system.callActivityOnStop(_opened.get(i));
				_system.callActivityOnDestroy(_opened.remove(i));
			}
		// Then whatever is now on top is resumed, or the week activity when no settings screen is
		// left.
		_system.callActivityOnResume(_opened.isEmpty() ? _main : _opened.get(_opened.size() - 1));
		Device.run(1000);
	}

	/** An event of this week's page, once the page's loading thread has placed it. */
	private EventView eventView(String title) throws Exception {
		// Waits for the page's loading work before searching for the tile by its title.
		Device.settle();
		return WeekScreen.find(_main, title, 0);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first, parent before children: returns the first view of the type, or null when
		// the tree holds none; a null child ends that branch.
		if (view == null || type.isInstance(view))
			return (T) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String text(Activity activity, int id) {
		// The editor's rows are InputGroupViews, and their text is what the row shows.
		return ((InputGroupView) activity.findViewById(id)).getText().toString();
	}

	private static Bitmap draw(View view) {
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
