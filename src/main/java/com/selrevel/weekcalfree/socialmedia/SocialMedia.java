/*
 * Base class for the sharing providers. It holds the store activity and the calendar model and
 * offers three steps that subclasses reuse: reading a per-provider flag column in the local
 * calendars table by purchase SKU, setting that flag to 1, and handing control back to the store
 * activity to download the calendar once sharing is done.
 */
package com.selrevel.weekcalfree.socialmedia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.selrevel.weekcalfree.activities.CalendarStoreActivity;
import com.selrevel.weekcalfree.activities.CalendarStoreActivityAmazon;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreCalendarModel;
import com.selrevel.weekcalfree.services.CalendarStoreService;
import com.telnetro.io.DatabaseHelper;

public class SocialMedia {
	public Activity							rootActivity;
	/**
	 * Static, so every construction overwrites it and all instances see the most recently passed
	 * model.
	 */
	public static CalendarStoreCalendarModel  	calendar;

	public SocialMedia(Activity calendarStoreActivity, CalendarStoreCalendarModel calendarModel) {
		rootActivity = calendarStoreActivity;
		calendar = calendarModel;
	}

	// 3. checkIfShared
	
	public boolean checkIfShared(String column, String calendarPurchaseSKU) {
		// The database is opened with Globals.calendarStoreActivity as context, not rootActivity.
		DatabaseHelper db = new DatabaseHelper(Globals.calendarStoreActivity);
		db.openDataBase();

		boolean shared;

		try {
			boolean hasColumn = db.hasColumn("calendars",column);

			// A missing column is only logged; the query then throws, and the catch returns false.
			if (!hasColumn) {
				Log.i("weekcal","calendars.hasColumn: "+column+", does not exist");
			}

			// The column name is concatenated directly and only the SKU is escaped, so column
			// must be a column name.
			Cursor cur = db.getResults("SELECT "+column+" FROM calendars WHERE calendarPurchaseSKU="+DatabaseUtils.sqlEscapeString(String.valueOf(calendarPurchaseSKU)));
			cur.moveToFirst();

			// Shared only when the first matching row holds the string "1". No row or a null value
			// throws, and the method returns false.
			if (cur.getString(cur.getColumnIndex(column)).equals("1")) {
				shared = true;
			}
			else {
				shared = false;
			}
			cur.close();
		}
		catch (Exception e) {
			Log.d("weekcal","Exception: "+e.toString());
			return false;
		}
		finally {
			db.close();
		}

		return shared;
	}

	// 4. Download calendar

	@SuppressLint("NewApi")
	public void doneSharing() {
		Log.d("calendarstore","socialmedia rootactivity "+rootActivity);
		// Globals.amazon decides which activity class rootActivity is cast to; both download with
		// the free-social purchase type and hide the overlay.
		if (Globals.amazon) {
			((CalendarStoreActivityAmazon)rootActivity).downloadCalendar(CalendarStoreService.PURCHASE_TYPE_FREE_SOCIAL);
			((CalendarStoreActivityAmazon)rootActivity).hideOverlay();
		}
		else {
			((CalendarStoreActivity)rootActivity).downloadCalendar(CalendarStoreService.PURCHASE_TYPE_FREE_SOCIAL);
			((CalendarStoreActivity)rootActivity).hideOverlay();
		}
	}

	@SuppressLint("NewApi")
	public void addToDatabase(String column) {
		DatabaseHelper db = new DatabaseHelper(Globals.calendarStoreActivity);
		db.openDataBase();

		try {
				// The SKU comes from the static calendar field; exceptions are dropped after the
				// database is closed in finally.
				db.query("UPDATE calendars SET "+column+" = 1 WHERE calendarPurchaseSKU="+DatabaseUtils.sqlEscapeString(String.valueOf(calendar.sku)));
		}
		catch (Exception ex)
		{
			return;
		}
		finally {
			db.close();
		}
	}	
}
