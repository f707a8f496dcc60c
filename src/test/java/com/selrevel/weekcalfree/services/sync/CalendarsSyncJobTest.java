package com.selrevel.weekcalfree.services.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Process;
import android.provider.CalendarContract;

import com.selrevel.weekcalfree.services.CalendarStoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

import stubs.Device;

/**
 * The sync adapter, bound and started as the sync framework does, refreshes a stored store
 * calendar from the stand-in store: the first sync fetches it from the subscription address and
 * creates it, the second follows its X-SYNC-URL to the next version (an event changed, one deleted,
 * one added).
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarsSyncJobTest {
	private static final String SKU = "holidays_nl";

	private Application _app;
	private int _finished;

	@Before
	public void setUp() {
		_app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void syncRefreshesStoredStoreCalendars() throws Exception {
		Device.install();
		Device.launch();
		SQLiteDatabase db = _app.openOrCreateDatabase("db.sqlite", 0, null);
		ContentValues row = new ContentValues();
		row.put("calendarUID", CalendarStoreService.getOwnerAccountFromSKU(SKU));
		row.put("calendarPurchaseSKU", SKU);
		row.put("calendarID", 12);
		row.put("calendarName", "Dutch holidays");
		row.put("calendarLastSync", 0);
		row.put("calendarSyncInterval", 3600);
		db.insert("calendars", null, row);
		// a row with neither SKU nor address is passed over, and the sync still finishes
		ContentValues broken = new ContentValues();
		broken.put("calendarName", "Broken");
		db.insert("calendars", null, broken);
		_app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				_finished++;
			}
		}, new IntentFilter(CalendarsSyncAdapterService.SYNC_FINISHED));

		sync();
		assertEquals(1, _finished);
		assertEquals("[Christmas Day, Second Christmas Day, New Year's Day, King's Day]", events().toString());
		Cursor stored = db.rawQuery("SELECT calendarURL FROM calendars", null);
		assertTrue(stored.moveToFirst());
		assertTrue(stored.getString(0).endsWith("/subscribe?calendar_id=12&rev=2"));
		long christmas = eventId("Christmas Day");

		sync();
		assertEquals(2, _finished);
		assertEquals("[Christmas Day, New Year's Day, King's Day (Koningsdag) @Netherlands, Liberation Day]", events().toString());
		assertEquals(christmas, eventId("Christmas Day"));
	}

	/** What the sync manager does: binds the service and starts a sync of the app's account. */
	private void sync() throws Exception {
		int before = _finished;
		final SyncResult[] result = { null };
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(CalendarsSyncAdapterService.class).create().get()
				.onBind(new Intent("android.content.SyncAdapter")));
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult syncResult) {
				result[0] = syncResult;
			}
		}, "com.selrevel.weekcalfree.PROVIDER", new Account("Week Calendar", "com.selrevel.weekcalfree.ACCOUNT"), new Bundle());
		Device.waitFor(() -> _finished > before);
		assertNotNull(result[0]);
	}

	/** The store calendar's events in start order: title, and @location where there is one. */
	private List<String> events() {
		List<String> events = new ArrayList<String>();
		Cursor calendar = _app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] { "_id" }, "ownerAccount=?",
				new String[] { CalendarStoreService.getOwnerAccountFromSKU(SKU) }, null);
		assertTrue(calendar.moveToFirst());
		Cursor cursor = _app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { "title", "eventLocation" },
				"calendar_id=" + calendar.getLong(0), null, "dtstart");
		while (cursor.moveToNext())
			events.add(cursor.getString(0) + (cursor.getString(1) == null ? "" : " @" + cursor.getString(1)));
		return events;
	}

	private long eventId(String title) {
		Cursor cursor = _app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { "_id" }, "title=?", new String[] { title }, null);
		assertTrue(cursor.moveToFirst());
		return cursor.getLong(0);
	}
}
