/*
 * Keeps the app's downloaded ICS calendars up to date through an Android sync adapter. performSync
 * reads the local calendars table and collects the rows whose sync interval has elapsed, or every
 * row when the environment signature check fails or in test mode. _loadCalendar starts one
 * ICSLoader per collected row. Each loader callback runs parseICS, which merges the feed's events
 * into the calendar provider, and then _syncDone. _syncDone counts completions in static state and
 * broadcasts SYNC_FINISHED after the last one. The adapter and the context are shared through
 * static fields, so parseICS and _syncDone depend on performSync having run first.
 */
package com.selrevel.weekcalfree.services.sync;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.events.ICSLoaderEvent;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.services.CalendarStoreService;
import com.selrevel.weekcalfree.services.ICSLoader;
import com.telnetro.io.DatabaseHelper;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendars;
import com.telnetro.system.Environment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("InlinedApi")
public class CalendarsSyncAdapterService extends Service {
	/**
	 * Created lazily by getSyncAdapter and reused on later binds; loader callbacks reach parseICS
	 * through this static reference.
	 */
	private static SyncAdapterImpl sSyncAdapter = null;
	/**
	 * Finished-load counter for the current run, reset to 0 in _loadCalendar and incremented under
	 * the class lock in _syncDone.
	 */
	private static int _syncsDone = 0;
	/**
	 * Set at the start of every performSync and used by parseICS, _loadCalendar and _syncDone.
	 */
	private static Context _context;

	
	/**
	 * Action of the broadcast sent when a run ends, either at once when nothing is due or after
	 * the last load callback.
	 */
	public static String SYNC_FINISHED = "syncFinished";
	
	
	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		// If creating the adapter or getting its binder throws, the exception is swallowed and
		// onBind returns null.
		try {
			ret = getSyncAdapter().getSyncAdapterBinder();
		}
		catch (Exception e) {}
		
		return ret;
	}

	private SyncAdapterImpl getSyncAdapter() {
		if (sSyncAdapter == null) {
			sSyncAdapter = new SyncAdapterImpl(this);
		}	
		
		return sSyncAdapter;
	}
	
	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private Context mContext;

		public SyncAdapterImpl(Context context) {
			super(context, true);
			mContext = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			// Any exception thrown by performSync is dropped here; performSync itself does not
			// write to syncResult.
			try {
				CalendarsSyncAdapterService.performSync(mContext, account, extras, authority, provider, syncResult);
			} catch (Exception e) {}
		}
		
		/**
		 * Merges one downloaded feed into the provider. It finds or creates the calendar for the
		 * SKU's owner account and deletes that calendar's events that have no sync data. It then
		 * inserts or updates each parsed event by syncID. Finally it writes the feed's sync
		 * interval, the current time and the URL back into the local row whose _id is map "id".
		 * Errors are logged, and the database is closed in every case.
		 */
		public void parseICS(ESCalendars cals, HashMap<String,String> map, String ics) {
			DatabaseHelper db = new DatabaseHelper(_context);
			db.openDataBase();			
			try {
				String sku = map.get("sku");
				String ownerAccount = CalendarStoreService.getOwnerAccountFromSKU(sku);
				ESCalendar cal = cals.getCalendarWithOwnerAccount(ownerAccount);
				if (cal == null) {
					Log.w("calendarstore", "No calendar found: " + sku + ", creating calendar");
					cal = ESCalendar.createCalendarFromIcs(_context, ics, ownerAccount);
					
					cal.account = _context.getString(R.string.calendar_ics_account_name);
					// A feed without a usable colour (NO_COLOR or -1) gets a random colour before
					// the calendar is created.
					if (cal.color == ESCalendarEvent.NO_COLOR || cal.color == -1) {
						cal.color = (new ColorFactory(_context)).getRandomColor(true).color;
					}
					
					cals.createCalendar(cal, 200, true);
				}
				
				// Removes this calendar's events whose first sync-data column is NULL or empty;
				// events that carry a value there are kept so the loop below can match them by
				// syncID.
				String where = "("+ESCalendarEvent.CALENDARCONTRACT_EVENT_SYNC_DATA1 + " IS NULL OR "+ESCalendarEvent.CALENDARCONTRACT_EVENT_SYNC_DATA1+"=\"\") AND "+ESCalendarEvent.CALENDARCONTRACT_EVENT_CALENDAR_ID+"="+cal.id;
				mContext.getContentResolver().delete(ESCalendarEvent.getEventURI(), where, null);

				ArrayList<ESCalendarEvent> events = cal.getCalendarEventsFromICS(ics, DateFactory.getCalendarInstance());
				for (ESCalendarEvent event : events) {
					where = ESCalendarEvent.CALENDARCONTRACT_EVENT_SYNC_DATA1+"=? AND "+ESCalendarEvent.CALENDARCONTRACT_EVENT_CALENDAR_ID+"="+cal.id;
					String[] projection = new String[] { ESCalendarEvent.CALENDARCONTRACT_INSTANCE_ID };
					// The syncID is bound as a query argument. Zero rows means the event is
					// inserted; otherwise the first row's instance id is copied into event.id so
					// update() writes to that row.
					Cursor cr = mContext.getContentResolver().query(ESCalendarEvent.getEventURI(), projection, where, new String[] { String.valueOf(event.syncID) }, null);
					int cnt = cr.getCount();
					if (cnt == 0)
					{
						cal.addEvent(event, false, true);
						Log.v("calendarstore", "insert " + event.toString());
					}
					else
					{
						cr.moveToFirst();
						event.id = cr.getInt(cr.getColumnIndex(ESCalendarEvent.CALENDARCONTRACT_INSTANCE_ID));
						Log.v("calendarstore", "update " + event.toString());
						event.contentResolver = mContext.getContentResolver();
						event.update();
					}
					// Checked after the insert or update, so an event flagged for deletion is
					// first written and then deleted.
					if (event.markAsDeleted) {
						Log.v("calendarstore", "delete " + event.toString());
						event.delete(true);
					}
					cr.close();
				}
				
				// The feed is parsed again only to read its syncInterval and url for the local
				// row.
				ESCalendar tmpCal = ESCalendar.createCalendarFromIcs(_context, ics, ownerAccount);
				Log.d("calendarstore", "update calendar: " + tmpCal.toString());
				Date now = new Date();
				// Seconds since the epoch, the same unit performSync compares lastSync against.
				int time = (int) (now.getTime() / 1000);
				db.query("UPDATE calendars SET calendarSyncInterval="+tmpCal.syncInterval+" WHERE _id="+map.get("id"));
				db.query("UPDATE calendars SET calendarLastSync="+time+" WHERE _id="+map.get("id"));
				// The URL is escaped with sqlEscapeString; String.valueOf turns a null url into
				// the text "null".
				db.query("UPDATE calendars SET calendarURL="+DatabaseUtils.sqlEscapeString(String.valueOf(tmpCal.url))+" WHERE _id="+map.get("id"));
			} catch (Exception e) {
				Log.e("calendarstore", "parseICS Error: " + e.toString());
				e.printStackTrace();
			}
			db.close();
			
		}
	}
	/**
	 * A row is due when lastSync + syncInterval < now in seconds. Example: lastSync 1000 and
	 * interval 3600 give 4600, so the row is synced at now 5000. At now 4000 it is skipped, unless
	 * the signature check fails or TEST_ENVIRONMENT is set.
	 */
	private static void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
		Log.i("calendarstore", "performSync: " + account.toString());
		
		_context = context;

		DatabaseHelper db = new DatabaseHelper(context);
		try {
			db.openDataBase();

			ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();

			Cursor result = db.getResults("SELECT * FROM calendars");
			int urlColumnIndex = result.getColumnIndex("calendarURL");
			int nameColumnIndex = result.getColumnIndex("calendarName");
			int skuColumnIndex = result.getColumnIndex("calendarPurchaseSKU");
			int uidColumnIndex = result.getColumnIndex("calendarUID");
			int calendarIDColumnIndex = result.getColumnIndex("calendarID");
			int calendarLastSyncIndex = result.getColumnIndex("calendarLastSync");
			int calendarSyncIntervalIndex = result.getColumnIndex("calendarSyncInterval");
			int idColumnIndex = result.getColumnIndex("_id");
			
			// On an empty table the cursor is already after the last row, so the list stays empty
			// and _loadCalendar broadcasts at once.
			result.moveToFirst();
			Date now = new Date(); 
			int nowSeconds = (int) (now.getTime() / 1000);
			while (!result.isAfterLast()) {
				int lastSync = result.getInt(calendarLastSyncIndex);
				int syncInterval = result.getInt(calendarSyncIntervalIndex);
				if (lastSync + syncInterval < nowSeconds || !Environment.isSigned(_context) || Globals.TEST_ENVIRONMENT)
				{
					Log.w("calendarstore", "update calendar: " + result.getString(nameColumnIndex) + ", lastsync: " + lastSync + ", syncinterval: " + syncInterval);

					// Each due row is copied into a string map so the cursor and database can be
					// closed before the asynchronous loads finish.
					HashMap<String,String> map = new HashMap<String,String>();
					map.put("url",			result.getString(urlColumnIndex)		);
					map.put("name",			result.getString(nameColumnIndex)		);
					map.put("id",			result.getString(idColumnIndex)			);
					map.put("uid",			result.getString(uidColumnIndex)		);
					map.put("sku",			result.getString(skuColumnIndex)		);
					map.put("calendarID",	result.getString(calendarIDColumnIndex)	);
					list.add(map);
				}	
				result.moveToNext();
			}
			result.close();
			
			Log.i("calendarstore", "update calendars: " + list.toString());
			_loadCalendar(list);
		} catch (Exception e) {
			Log.e("calendarstore", "performSync Error: " + e.toString());
		}
		db.close();
	}
	
	private static void _loadCalendar(ArrayList<HashMap<String,String>> list) {
		try
		{
			
			// Fixed before the loop so that each map adds exactly one count, whether the load
			// finished, the loader failed or setup threw.
			final int totalSyncs = list.size();
			// No loader callbacks will fire when the list is empty, so the finish broadcast is
			// sent here.
			if (totalSyncs == 0) {
				Intent intent = new Intent(SYNC_FINISHED);
				_context.sendBroadcast(intent);
			}
			else {
				// One ESCalendars instance is shared by all callbacks of this run.
				final ESCalendars cals = new ESCalendars(_context);
				_syncsDone = 0;
	
				for (final HashMap<String,String> map : list) 
				{
					try {
					Log.d("calendarstore", "Load syncable calendar: '" + map.get("url") + "'");
					ArrayList<NameValuePair> nameValuePairs = null;
					CalendarStoreService.resetSubscriptionUrl(_context);
					// A missing URL, one shorter than 5 characters, or the subscription URL itself
					// is loaded from the subscription endpoint. The request carries the purchase,
					// calendar, client and subscriber ids as parameters. For any other URL,
					// nameValuePairs stays null.
					if (map.get("url") == null || (map.get("url").length() < 5 || map.get("url").equals(CalendarStoreService.SUBSCRIPTION_URL))) {
						nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("purchase_id", URLEncoder.encode(map.get("sku"), "UTF-8")));
						// Appending "" makes a null calendarID into the text "null".
						nameValuePairs.add(new BasicNameValuePair("calendar_id", map.get("calendarID")+""));
						nameValuePairs.add(new BasicNameValuePair("client_id", URLEncoder.encode(CalendarStoreService.SERVICE_CLIENT_ID, "UTF-8")));
						nameValuePairs.add(new BasicNameValuePair("subscriber_id", URLEncoder.encode(Environment.getUniqueIdentifier(_context), "UTF-8")));
						map.put("url", CalendarStoreService.SUBSCRIPTION_URL);
					}
	
					new ICSLoader(map.get("url"), nameValuePairs, new ICSLoaderEvent() {
						
						@Override
						public void onICSLoaderEventFinished(ICSLoader icsLoader,
								String ics) {
							sSyncAdapter.parseICS(cals, map, ics);
							_syncDone(totalSyncs);
						}
						
						@Override
						public void onICSLoaderException(ICSLoader icsLoader,
								Exception exception) {
							Log.e("calendarstore", "onICSLoaderException : " + exception);
							_syncDone(totalSyncs);
						}
					});
					} catch (Exception ex) {
						Log.e("calendarstore", "_loadCalendar calendar error : " + ex.toString());
						_syncDone(totalSyncs);
					}
				}
			}
		} catch (Exception e) {
			Log.e("calendarstore", "_loadCalendar error : " + e.toString());
		}
	}

	/**
	 * Synchronized on the class so the increments from separate callbacks run one at a time. With
	 * totalSyncs 3, only the third call broadcasts.
	 */
	private static synchronized void _syncDone(int totalSyncs) {
		_syncsDone++;
		if (_syncsDone == totalSyncs) {
			Log.i("calendarstore", ">>>>>>>>> SYNC DONE");
			Intent intent = new Intent(SYNC_FINISHED);
			_context.sendBroadcast(intent);
		}
	}
}
