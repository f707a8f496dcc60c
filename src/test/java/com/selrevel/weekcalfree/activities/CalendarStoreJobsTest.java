/*
 * Drives the calendar store from the main screen as a user does, then checks the store's access
 * rules. The tests walk the category list down to the "Dutch holidays" calendar and check its
 * layout, navigation and unlock overlay. They also check the download into the Android calendar
 * provider and the app's db.sqlite, the purchase and sharing flows, and the Amazon variant. A
 * click records an intent: next() launches it through Device.start and waits for the listing, and
 * tap() clicks a row and calls next(). The static BillingStandIn purchases and Globals.amazon are
 * reset around each test so one test's state does not carry into the next.
 */
package com.selrevel.weekcalfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.billing.amazonstore.UserData;
import com.selrevel.weekcalfree.billing.googleplay.helpers.BillingStandIn;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.services.CalendarStoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubs.Device;

/**
 * The calendar store, reached from the main screen as a user does, against the stand-in
 * store server and the billing, sign-in and Amazon stand-ins; then the store's access rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarStoreJobsTest {
	/**
	 * Both provider queries and the app's database rows find the calendar through this SKU, the
	 * queries via CalendarStoreService.getOwnerAccountFromSKU.
	 */
	private static final String SKU = "holidays_nl";

	private Application _app;

	@Before
	public void setUp() {
		_app = RuntimeEnvironment.getApplication();
		// reset is static, so items owned in one test would otherwise still count as owned in the
		// next.
		BillingStandIn.reset();
	}

	@After
	public void tearDown() {
		BillingStandIn.reset();
		// Only the Amazon test sets this, and clearing it keeps the later tests on the regular
		// store.
		Globals.amazon = false;
	}

	@Test
	public void browseCategoriesOpenSubCategoryBackAndHome() throws Exception {
		WeekCalActivity main = UserSteps.launch();
		// leaving the store by the BACK key at its root, the next visit opens at the root again
		main.findViewById(R.id.btnCalStore).performClick();
		Activity left = next();
		back(left);
		assertTrue(left.isFinishing());
		main.findViewById(R.id.btnCalStore).performClick();
		Activity root = next();
		assertEquals("Holidays|Sports", titles(root));
		// The store's own back button is hidden at the root level.
		assertEquals(View.GONE, root.findViewById(R.id.btnBackCalendarStore).getVisibility());
		View holidaysRow = list(root).getChildAt(0);
		assertNotNull(icon(holidaysRow));
		// A visible arrow marks a category row that leads to a deeper list.
		assertEquals(View.VISIBLE, holidaysRow.findViewById(R.id.calendar_store_arrow).getVisibility());

		Activity holidays = tap(root, 0);
		assertEquals("Holidays", ((TextView) holidays.findViewById(R.id.calendarStore_headerTitle)).getText().toString());
		assertEquals(View.VISIBLE, holidays.findViewById(R.id.btnBackCalendarStore).getVisibility());
		// Opening a category stores its name in the default shared preferences.
		assertEquals("Holidays", PreferenceManager.getDefaultSharedPreferences(_app).getString(Globals.calendarStoreCurrentCategoryKey, null));
		Activity europe = tap(holidays, 0);
		assertEquals("Dutch holidays", titles(europe));
		View calendarRow = list(europe).getChildAt(0);
		assertNotNull(icon(calendarRow));
		// A calendar row shows a price and no arrow, unlike a category row.
		assertEquals(View.GONE, calendarRow.findViewById(R.id.calendar_store_arrow).getVisibility());
		assertEquals(View.VISIBLE, calendarRow.findViewById(R.id.calendar_store_price).getVisibility());
		assertLaidOut(calendarRow);

		// The in-store back button finishes only the top store level, while the close button
		// finishes every store level and leaves the main screen running.
		europe.findViewById(R.id.btnBackCalendarStore).performClick();
		assertTrue(europe.isFinishing());
		assertFalse(holidays.isFinishing());
		holidays.findViewById(R.id.btnCloseWebview).performClick();
		assertTrue(holidays.isFinishing() && root.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void storeStartedWithoutTheMainScreenHandsOverToIt() throws Exception {
		Device.install();
		// With no main screen recorded, the store finishes itself at once and the next activity
		// started is WeekCalActivity.
		Globals.mainActivity = null;
		List<Activity> started = Device.start(new Intent(_app, CalendarStoreActivity.class));
		assertTrue(started.get(0).isFinishing());
		assertEquals(WeekCalActivity.class, started.get(1).getClass());
	}

	@Test
	public void unpaidCalendarShowsUnlockOverlayAndBackHidesIt() throws Exception {
		CalendarStoreActivity europe = europeFromSideMenu();
		tapCalendar(europe);
		assertTrue(europe._overlayViewShown);
		assertTrue(text(europe.overlayView, R.id.calendar_store_overlay_description).contains("'Dutch holidays (Holidays)'"));
		// The list is disabled while the overlay is up.
		assertFalse(list(europe).isEnabled());
		for (int id : new int[] { R.id.calendar_store_overlay_once_button, R.id.calendar_store_overlay_abbo_button,
				R.id.calendar_store_overlay_fb_button, R.id.calendar_store_overlay_gplus_button })
			assertEquals(View.VISIBLE, europe.overlayView.findViewById(id).getVisibility());

		// With the overlay up, BACK detaches the overlay and re-enables the list instead of
		// finishing the activity.
		back(europe);
		assertFalse(europe._overlayViewShown);
		assertNull(europe.overlayView.getParent());
		assertTrue(list(europe).isEnabled());
		assertFalse(europe.isFinishing());
	}

	@Test
	public void ownedCalendarIsDownloadedIntoANewCalendarAndStoredForSync() throws Exception {
		// Owning the subscription makes the calendar count as bought: its row price reads
		// calendar_purchased in upper case, and the tap opens the download dialog instead of the
		// overlay.
		BillingStandIn.own(Globals.SUBSCRIPTION_ID);
		CalendarStoreActivity europe = europeFromSideMenu();
		assertEquals(europe.getString(R.string.calendar_purchased).toUpperCase(), text(list(europe).getChildAt(0), R.id.calendar_store_price));
		assertLaidOut(list(europe).getChildAt(0));
		tapCalendar(europe);
		assertFalse(europe._overlayViewShown);
		AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(europe.getString(R.string.calendar_store_already_owned_message), shadowOf(download).getMessage().toString());
		download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Device.waitFor is given the condition that the events_added message is showing.
		Device.waitFor(() -> message(europe.getString(R.string.events_added)));

		// The downloaded calendar is found in the calendar provider by the ownerAccount derived
		// from the SKU, and is checked for its name and account.
		Cursor calendar = _app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] { "_id", "name", "account_name" },
				"ownerAccount=?", new String[] { CalendarStoreService.getOwnerAccountFromSKU(SKU) }, null);
		assertTrue(calendar.moveToFirst());
		assertEquals("Dutch holidays", calendar.getString(1));
		assertEquals(europe.getString(R.string.calendar_ics_account_name), calendar.getString(2));
		// Only events with sync_data1 set are counted, and exactly four are expected.
		Cursor events = _app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { "title" },
				"calendar_id=" + calendar.getLong(0) + " AND sync_data1 IS NOT NULL", null, null);
		assertEquals(4, events.getCount());
		assertTrue(sideMenuShows(Globals.mainActivity, "Dutch holidays"));

		// The app's own database also gets a row for the SKU, holding calendar id 12 and a
		// subscribe URL with calendar_id=12 and rev=2.
		Cursor row = _app.openOrCreateDatabase("db.sqlite", 0, null).rawQuery("SELECT calendarID, calendarURL FROM calendars WHERE calendarPurchaseSKU=?", new String[] { SKU });
		assertEquals(1, row.getCount());
		assertTrue(row.moveToFirst());
		assertEquals(12, row.getInt(0));
		assertTrue(row.getString(1).endsWith("/subscribe?calendar_id=12&rev=2"));
	}

	@Test
	public void purchasesThroughGooglePlayEndUnpaid() throws Exception {
		CalendarStoreActivity europe = europeFromHeader();
		tapCalendar(europe);
		// The subscription button text is formatted with the subscription price, "€ 1.99".
		assertEquals(europe.getString(R.string.calendar_store_overlay_abbo_button, "€ 1.99"), text(europe.overlayView, R.id.calendar_store_overlay_abbo_button));

		europe.overlayView.findViewById(R.id.calendar_store_overlay_once_button).performClick();
		Device.run(200);
		// The once button fails with an error naming the calendar SKU, and the subscription button
		// fails with one naming the subscription id. Neither closes the overlay or creates a
		// calendar.
		assertTrue(message("An error occured while buying: " + SKU));
		europe.overlayView.findViewById(R.id.calendar_store_overlay_abbo_button).performClick();
		Device.run(200);
		assertTrue(message("An error occured while buying: " + Globals.SUBSCRIPTION_ID));
		assertTrue(europe._overlayViewShown);
		assertFalse(storeCalendarExists());
	}

	@Test
	public void sharesOnGooglePlusAndFacebookNeverSignIn() throws Exception {
		CalendarStoreActivity europe = europeFromHeader();
		tapCalendar(europe);
		// With activity checks on, Robolectric throws when no activity resolves an intent, so the
		// gplus share fails and the app offers a link instead.
		shadowOf(_app).checkActivities(true); // the phone has no Google+ app
		europe.overlayView.findViewById(R.id.calendar_store_overlay_gplus_button).performClick();
		Device.run(200);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(europe.getString(R.string.calendar_store_cannot_find_google_plus), shadowOf(offer).getMessage().toString());
		// Turning the check off lets the Play Store link start; the started intent is then read
		// back.
		shadowOf(_app).checkActivities(false); // it has a browser
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.run(100);
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.plus", shadowOf(_app).getNextStartedActivity().getDataString());

		europe.overlayView.findViewById(R.id.calendar_store_overlay_fb_button).performClick();
		// The fb button first shows a progress dialog with the signing-in text followed by "...".
		assertTrue(message(europe.getString(R.string.calendar_store_social_media_signing_in_message) + "..."));
		// the login screen comes back cancelled, which closes the signing-in dialog
		ShadowActivity.IntentForResult login = shadowOf(europe).getNextStartedActivityForResult();
		// The login screen is built from the recorded intent, and its result code is passed back
		// to the store as the result of that request.
		Activity loginScreen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		shadowOf(europe).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), null);
		Device.run(500);
		// After the cancelled sign-in the dialog is gone, the overlay stays up and no calendar was
		// created.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(europe._overlayViewShown);
		assertFalse(storeCalendarExists());
	}

	@Test
	public void amazonStoreIsJoinedToTheAmazonStandIn() throws Exception {
		Globals.amazon = true;
		WeekCalActivity main = UserSteps.launch();
		main.findViewById(R.id.btnCalStore).performClick();
		// With Globals.amazon set, the same two taps reach CalendarStoreActivityAmazon. Its user
		// is "local-user" and its category price is "0.99".
		CalendarStoreActivityAmazon europe = (CalendarStoreActivityAmazon) tap(tap(next(), 0), 0);
		assertEquals("local-user", UserData.getCurrentUser());
		assertEquals("0.99", europe.currentAmazonStoreCategoryPrice);

		list(europe).performItemClick(list(europe).getChildAt(0), 0, 0);
		Device.run(200);
		assertTrue(europe._overlayViewShown);
		europe.overlayView.findViewById(R.id.calendar_store_overlay_once_button).performClick();
		Device.run(200);
		// The Amazon purchase names "Holidays_freemium" rather than the calendar SKU.
		assertTrue(message("An error occured while buying: Holidays_freemium"));
		assertTrue(europe._overlayViewShown);
	}

	/**
	 * socialUnlock, first match wins: the subscription, then a share flag of the calendar's row,
	 * then a purchase (in this unsigned build the test item); each sends its purchase type.
	 */
	@Test
	public void accessCheckOrderSubscriptionSharesPurchase() throws Exception {
		UserSteps.launch();
		// Puts a row for the SKU into the app's calendars table with fbShare 1, as if the calendar
		// had been shared on Facebook.
		SQLiteDatabase db = _app.openOrCreateDatabase("db.sqlite", 0, null);
		ContentValues row = new ContentValues();
		row.put("calendarUID", CalendarStoreService.getOwnerAccountFromSKU(SKU));
		row.put("calendarPurchaseSKU", SKU);
		row.put("calendarID", 12);
		row.put("fbShare", 1);
		db.insert("calendars", null, row);
		String owned = _app.getString(R.string.calendar_store_already_owned_message);
		String shared = _app.getString(R.string.calendar_store_already_shared_message);

		// Traced cases: the subscription with the test item gives the owned message and free_all;
		// the test item alone with fbShare 1 gives the shared message and free_social. gPlusShare
		// 1 alone still gives free_social, and with neither share flag the result is the owned
		// message and paid.
		BillingStandIn.own(Globals.SUBSCRIPTION_ID);
		BillingStandIn.own("android.test.purchased");
		assertEquals(owned + " free_all", decide());
		BillingStandIn.reset();
		BillingStandIn.own("android.test.purchased");
		assertEquals(shared + " free_social", decide());
		db.update("calendars", shares(0, 1), null, null);
		BillingStandIn.own("android.test.purchased");
		assertEquals(shared + " free_social", decide());
		db.update("calendars", shares(0, 0), null, null);
		BillingStandIn.own("android.test.purchased");
		assertEquals(owned + " paid", decide());
	}

	/**
	 * Values for both share flags; the update applies them to every row, since its where clause is
	 * null.
	 */
	private static ContentValues shares(int facebook, int googlePlus) {
		ContentValues values = new ContentValues();
		values.put("fbShare", facebook);
		values.put("gPlusShare", googlePlus);
		return values;
	}

	/** Opens the calendar's category, taps the calendar and downloads it: message and purchase type. */
	private String decide() throws Exception {
		// Starts the store straight from an intent instead of tapping through the categories.
		Intent intent = new Intent(_app, CalendarStoreActivity.class).putExtra("categoryID", 3).putExtra("depth", 2);
		CalendarStoreActivity europe = (CalendarStoreActivity) Device.start(intent).get(0);
		Device.waitFor(() -> list(europe).getChildCount() > 0);
		tapCalendar(europe);
		AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clears the log so only this download's purchase_type line is read.
		ShadowLog.clear();
		download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> message(europe.getString(R.string.events_added)));
		String type = null;
		// The last matching line wins, and the type is the text after the colon and one space:
		// "Sending away purchase_type: paid" gives "paid". With no such line, type stays null and
		// the result ends in "null".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CalendarStoreService.TAG)) {
			if (item.msg.startsWith("Sending away purchase_type"))
				type = item.msg.substring(item.msg.indexOf(':') + 2);
		}
		return shadowOf(download).getMessage() + " " + type;
	}

	/**
	 * The entry through the header button; the side-menu route below differs only in how the store
	 * is opened. Both then tap the first row twice to reach the calendar list.
	 */
	private CalendarStoreActivity europeFromHeader() throws Exception {
		UserSteps.launch().findViewById(R.id.btnCalStore).performClick();
		return (CalendarStoreActivity) tap(tap(next(), 0), 0);
	}

	private CalendarStoreActivity europeFromSideMenu() throws Exception {
		WeekCalActivity main = UserSteps.launch();
		main.findViewById(R.id.btnMenu).performClick();
		main.findViewById(R.id.calendarstore_row).performClick();
		return (CalendarStoreActivity) tap(tap(next(), 0), 0);
	}

	/** The store activity the last tap started, once its listing has loaded. */
	private Activity next() throws Exception {
		// getNextStartedActivity takes the intent the last click recorded. The wait ends only once
		// the first row's icon is set, so icon and layout asserts see a loaded list.
		Activity store = Device.start(shadowOf(_app).getNextStartedActivity()).get(0);
		Device.waitFor(() -> list(store).getChildCount() > 0 && icon(list(store).getChildAt(0)) != null);
		return store;
	}

	private Activity tap(Activity store, int position) throws Exception {
		list(store).performItemClick(list(store).getChildAt(position), position, 0);
		return next();
	}

	private static void back(Activity activity) {
		// Both halves of a key press are sent, since an Activity handles BACK on key up after
		// tracking the key down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void tapCalendar(Activity store) {
		list(store).performItemClick(list(store).getChildAt(0), 0, 0);
		// Always taps the first row, the only calendar in the listing these tests reach.
		Device.run(200);
	}

	private static ListView list(Activity store) {
		return store.findViewById(R.id.calendarStoreListView);
	}

	/**
	 * Joins the row titles with "|", for example "Holidays|Sports".
	 */
	private static String titles(Activity store) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list(store).getChildCount(); i++)
			titles.append(i > 0 ? "|" : "").append(text(list(store).getChildAt(i), R.id.calendar_store_title));
		return titles.toString();
	}

	/** A calendar row on one line of normal height: its icon, then its title, then its price. */
	private static void assertLaidOut(View row) {
		View title = row.findViewById(R.id.calendar_store_title);
		View price = row.findViewById(R.id.calendar_store_price);
		// A row as tall as its first child's minimum height has not wrapped onto a second line.
		assertEquals(((ViewGroup) row).getChildAt(0).getMinimumHeight(), row.getHeight());
		assertTrue(title.getWidth() > 0 && title.getLeft() >= row.findViewById(R.id.calender_store_icon).getRight());
		assertTrue(price.getLeft() >= title.getRight() && price.getRight() <= row.getWidth());
	}

	private static Drawable icon(View row) {
		return ((ImageView) row.findViewById(R.id.calender_store_icon)).getDrawable();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static boolean message(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// True only if the latest dialog is showing with exactly that text. A ProgressDialog's
		// text is read from its message view and an AlertDialog's from its shadow, and
		// String.valueOf turns a null message into "null".
		return dialog != null && dialog.isShowing() && message.equals(String.valueOf(dialog instanceof ProgressDialog
				? ((TextView) dialog.findViewById(android.R.id.message)).getText() : shadowOf((AlertDialog) dialog).getMessage()));
	}

	private static boolean sideMenuShows(Activity main, String name) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the name,
		// ignoring case.
		main.findViewById(R.id.personalCalendarsList).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/**
	 * True if the provider holds any calendar with the SKU's ownerAccount; failed purchases and
	 * sign-ins must leave this false.
	 */
	private boolean storeCalendarExists() {
		Cursor cursor = _app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, "ownerAccount=?",
				new String[] { CalendarStoreService.getOwnerAccountFromSKU(SKU) }, null);
		return cursor.getCount() > 0;
	}
}
