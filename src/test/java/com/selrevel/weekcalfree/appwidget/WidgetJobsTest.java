package com.selrevel.weekcalfree.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.CalendarStoreActivity;
import com.selrevel.weekcalfree.activities.EventDetailActivity;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.activities.preferences.WidgetPreference;
import com.selrevel.weekcalfree.appwidget.providers.LargeWidgetProvider;
import com.selrevel.weekcalfree.appwidget.providers.SmallWidgetProvider;
import com.selrevel.weekcalfree.appwidget.providers.WidgetProviderDynamicIcon;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import stubs.Device;

/**
 * The home-screen widgets on the phone's widget host: each is created for the provider the
 * manifest declares, its list comes from the app's RemoteViewsService, and the broadcasts its
 * buttons and rows send are delivered to the receiver they name, which starts the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	private Application _app;
	private ShadowAppWidgetManager _widgets;

	@Before
	public void install() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		Device.install();
		_widgets = shadowOf(AppWidgetManager.getInstance(_app));
		// The host re-applies an update of the same layout without the widget host view as its
		// parent, which a list adapter needs; a phone's host always has it.
		_widgets.setAlwaysRecreateViewsDuringUpdate(true);
	}

	/** The coming events by day; the header opens the app, "+" the editor, a row the details. */
	@Test
	public void smallWidgetListsTheComingEventsByDayAndOpensTheApp() throws Exception {
		Device.launch();
		event("Dentist", at(1, 9), false);
		event("Lunch", at(1, 12), false);
		event("Meeting", at(2, 10), false);
		int id = create(SmallWidgetProvider.class);

		assertEquals(Arrays.asList("Dentist", "Lunch", "Meeting"), titles(id));
		ListView list = list(id);
		assertEquals(new SimpleDateFormat("dd MMMM").format(at(1, 9).getTime()), text(list.getChildAt(0), R.id.widget_date));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.widget_date).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.widget_date).getVisibility());

		_widgets.getViewFor(id).findViewById(R.id.widgetLeftSideHeader).performClick();
		assertTrue(opened().get(1) instanceof WeekCalActivity);
		_widgets.getViewFor(id).findViewById(R.id.widget_small_add_event_btn).performClick();
		assertTrue(opened().get(0) instanceof InputActivity);
		tapRow(id, 1);
		Activity details = opened().get(0);
		assertTrue(details instanceof EventDetailActivity);
		assertEquals("Lunch", text(details.getWindow().getDecorView(), R.id.eventDetail_title));
	}

	/**
	 * The configuration screen the provider names sets theme, period and start, which a later
	 * update from the system keeps; the taskbar opens the editor, the store and the settings.
	 */
	@Test
	public void largeWidgetTakesItsSettingsAndItsTaskbarOpensTheScreens() throws Exception {
		Device.launch();
		event("Last night", System.currentTimeMillis() - 12 * HOUR, false);
		event("Soon", at(6, 12), false);
		event("Later", at(10, 12), false);
		int id = create(LargeWidgetProvider.class);
		assertEquals(Arrays.asList("Soon", "Later"), titles(id));
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),
				text(_widgets.getViewFor(id), R.id.widget_large_date_preview_body));

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClassName(_app, provider(LargeWidgetProvider.class).getAttributeValue(ANDROID, "configure"))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		PreferenceActivity settings = (PreferenceActivity) Device.start(configure).get(0);
		choose(settings, 0, 0); // theme: light
		choose(settings, 1, 0); // period: 1 week
		choose(settings, 2, 1); // start: yesterday
		settings.findViewById(R.id.btnCloseSettings).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		deliver();
		_app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(_app, LargeWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		deliver();
		assertEquals(Arrays.asList("Last night", "Soon"), titles(id));
		assertEquals(Color.WHITE, ((ColorDrawable) _widgets.getViewFor(id).getBackground()).getColor());
		assertEquals(Color.BLACK, ((TextView) list(id).getChildAt(0).findViewById(R.id.widgetRowText)).getCurrentTextColor());
		tapRow(id, 0);
		assertEquals("Last night", text(opened().get(0).getWindow().getDecorView(), R.id.eventDetail_title));

		_widgets.getViewFor(id).findViewById(R.id.widget_large_taskbar_add_btn).performClick();
		assertTrue(opened().get(0) instanceof InputActivity);
		_widgets.getViewFor(id).findViewById(R.id.widget_large_taskbar_calstore_btn).performClick();
		assertTrue(opened().get(0) instanceof CalendarStoreActivity);
		_widgets.getViewFor(id).findViewById(R.id.widget_large_taskbar_settings_btn).performClick();
		Activity again = opened().get(0);
		assertTrue(again instanceof WidgetPreference);
		assertEquals(id, again.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		_widgets.getViewFor(id).findViewById(R.id.widget_large_taskbar_sync_btn).performClick();
		assertEquals(0, opened().size());
		assertEquals(Arrays.asList("Last night", "Soon"), titles(id));
	}

	/**
	 * Two large widgets keep their own period and theme through the system's update of both, and
	 * the first one's buttons stay its own.
	 */
	@Test
	public void twoLargeWidgetsKeepTheirOwnSettings() throws Exception {
		Device.launch();
		event("Soon", at(3, 12), false);
		event("Later", at(20, 12), false);
		int first = create(LargeWidgetProvider.class), second = create(LargeWidgetProvider.class);
		_app.getSharedPreferences(first + WidgetPreference.WIDGET_SETTINGS, 0).edit().putString(WidgetPreference.SETTING_THEME, "1")
				.putString(WidgetPreference.SETTING_DURATION, "1").commit();
		_app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(_app, LargeWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { first, second }));
		deliver();

		assertEquals(Arrays.asList("Soon"), titles(first));
		assertEquals(Arrays.asList("Soon", "Later"), titles(second));
		assertEquals(Color.WHITE, ((ColorDrawable) _widgets.getViewFor(first).getBackground()).getColor());
		assertEquals(Color.parseColor("#555555"), ((ColorDrawable) _widgets.getViewFor(second).getBackground()).getColor());
		_widgets.getViewFor(first).findViewById(R.id.widget_large_taskbar_sync_btn).performClick();
		deliver();
		_widgets.getViewFor(first).findViewById(R.id.widget_large_taskbar_settings_btn).performClick();
		assertEquals(first, opened().get(0).getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	/** Today's day and month; a tap opens the app. */
	@Test
	public void dateIconShowsTodayAndOpensTheApp() throws Exception {
		int id = create(WidgetProviderDynamicIcon.class);
		Calendar today = Calendar.getInstance();
		assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), text(_widgets.getViewFor(id), R.id.widgetStartText));
		assertEquals(new SimpleDateFormat("MMMM").format(today.getTime()), text(_widgets.getViewFor(id), R.id.widgetTopText));

		_widgets.getViewFor(id).performClick();
		assertTrue(opened().get(1) instanceof WeekCalActivity);
	}

	/**
	 * The list's window: it starts now, a day back or on the first day of the user's week, runs a
	 * week, a month or three months, and may leave all-day events out. The widget's process need
	 * not have started the app.
	 */
	@Test
	public void windowFollowsStartDayPeriodAndAllDaySettings() throws Exception {
		ContentValues calendar = new ContentValues();
		calendar.put(CalendarContract.Calendars.NAME, "Phone");
		calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
		calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone");
		calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		_app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
		long now = System.currentTimeMillis();
		Calendar weekStart = Calendar.getInstance();
		weekStart.setTimeInMillis(now - 5 * DAY);
		// the user's week began five days ago
		PreferenceManager.getDefaultSharedPreferences(_app).edit()
				.putString("settings:calendar:weekstartsat", String.valueOf(weekStart.get(Calendar.DAY_OF_WEEK))).commit();
		event("week start", weekStart.getTimeInMillis() + 60000, false);
		event("last night", now - 12 * HOUR, false);
		Calendar tomorrow = at(1, 0);
		tomorrow.setTimeZone(TimeZone.getTimeZone("UTC"));
		tomorrow.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		event("all day", tomorrow.getTimeInMillis(), true);
		event("6 days", now + 6 * DAY, false);
		event("8 days", now + 8 * DAY, false);
		event("40 days", now + 40 * DAY, false);
		event("100 days", now + 100 * DAY, false);
		int id = create(LargeWidgetProvider.class);

		assertEquals(Arrays.asList("all day", "6 days"), window(id, "1", "1", true));
		assertEquals(Arrays.asList("last night", "6 days", "8 days"), window(id, "2", "2", false));
		assertEquals(Arrays.asList("week start", "last night", "all day", "6 days", "8 days", "40 days"), window(id, "3", "3", true));
		// after the process restarted for this update, the host's first bind builds the list before
		// anything has set up the app's settings helper
		ReflectionHelpers.setStaticField(PreferenceHelper.class, "_manager", null);
		Intent intent = ReflectionHelpers.callInstanceMethod(list(id).getAdapter(), "getRemoteViewsServiceIntent");
		assertEquals(6, service(intent).onGetViewFactory(intent).getCount());
	}

	/**
	 * Stores the settings as the configuration screen does and lets the system update the widget.
	 */
	private List<String> window(int id, String start, String period, boolean allDay) throws Exception {
		_app.getSharedPreferences(id + WidgetPreference.WIDGET_SETTINGS, 0).edit().putString(WidgetPreference.SETTING_STARTDAY, start)
				.putString(WidgetPreference.SETTING_DURATION, period).putBoolean(WidgetPreference.SETTING_SHOWALLDAY, allDay).commit();
		_app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(_app, LargeWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		deliver();
		return titles(id);
	}

	/** Today plus some days, at an hour. */
	private static Calendar at(int days, int hour) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, days);
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), hour, 0, 0);
		return day;
	}

	private void event(String title, Calendar start, boolean allDay) {
		event(title, start.getTimeInMillis(), allDay);
	}

	/** An event of an hour, or an all-day one, in the phone's first calendar. */
	private void event(String title, long start, boolean allDay) {
		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.CALENDAR_ID, 1);
		event.put(CalendarContract.Events.TITLE, title);
		event.put(CalendarContract.Events.DTSTART, start);
		event.put(CalendarContract.Events.DTEND, start + (allDay ? DAY : HOUR));
		event.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
		event.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
		_app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
	}

	/** The app-widget provider info the manifest's receiver names, at its first tag. */
	private XmlResourceParser provider(Class<? extends AppWidgetProvider> type) throws Exception {
		ActivityInfo receiver = _app.getPackageManager().getReceiverInfo(new ComponentName(_app, type), PackageManager.GET_META_DATA);
		XmlResourceParser info = _app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (info.next() != XmlResourceParser.START_TAG)
			;
		return info;
	}

	/** Places a widget of a provider the manifest declares, with its initial layout. */
	private int create(Class<? extends AppWidgetProvider> type) throws Exception {
		return _widgets.createWidget(type, provider(type).getAttributeResourceValue(ANDROID, "initialLayout", 0));
	}

	private ListView list(int id) {
		ListView list = (ListView) _widgets.getViewFor(id).findViewById(R.id.widgetListView);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private List<String> titles(int id) {
		List<String> titles = new ArrayList<String>();
		ListView list = list(id);
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(text(list.getChildAt(i), R.id.widgetRowText));
		return titles;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Taps a row as the widget host does: the row comes from the app's RemoteViewsService through
	 * its binder, which marks it as a list item, and carries the fill-in of the list's template. The
	 * binder keeps its factory, which the widget's notices of changed data refresh.
	 */
	private void tapRow(int id, int position) throws Exception {
		ListView list = list(id);
		Intent intent = ReflectionHelpers.callInstanceMethod(list.getAdapter(), "getRemoteViewsServiceIntent");
		View row = list.getChildAt(position);
		IRemoteViewsFactory rows = IRemoteViewsFactory.Stub.asInterface(service(intent).onBind(intent));
		rows.onDataSetChanged();
		rows.getViewAt(position).reapply(_app, row);
		list.performItemClick(row, position, position);
	}

	/** The service a widget's list names. */
	private static RemoteViewsService service(Intent intent) throws Exception {
		return (RemoteViewsService) Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
	}

	/** Picks an entry of a list setting on a preference screen. */
	private static void choose(PreferenceActivity screen, int setting, int entry) {
		ListView settings = screen.getListView();
		settings.performItemClick(null, setting, setting);
		Device.run(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		Device.run(100);
	}

	/**
	 * Delivers the app's broadcasts to the receivers they name, as the system does for an explicit
	 * intent (the host delivers only those an intent filter matches).
	 */
	private void deliver() throws Exception {
		List<Intent> sent = new ArrayList<Intent>(shadowOf(_app).getBroadcastIntents());
		shadowOf(_app).clearBroadcastIntents();
		for (Intent intent : sent)
			((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(_app, intent);
	}

	/** Delivers the broadcasts and follows the activity they start. */
	private List<Activity> opened() throws Exception {
		deliver();
		Intent started = shadowOf(_app).getNextStartedActivity();
		return started == null ? Collections.<Activity> emptyList() : Device.start(started);
	}
}
