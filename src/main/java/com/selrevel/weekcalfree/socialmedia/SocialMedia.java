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

/**
 * Base for share providers. Each network has a flag column in the calendars table, matched by
 * calendarPurchaseSKU.
 */
public class SocialMedia {
	public Activity							rootActivity;
	/**
	 * Static, so the model from the most recently constructed instance applies to every instance.
	 */
	public static CalendarStoreCalendarModel  	calendar;

	public SocialMedia(Activity calendarStoreActivity, CalendarStoreCalendarModel calendarModel) {
		rootActivity = calendarStoreActivity;
		calendar = calendarModel;
	}

	// 3. checkIfShared
	
	public boolean checkIfShared(String database, String calendarPurchaseSKU) {
		DatabaseHelper db = new DatabaseHelper(Globals.calendarStoreActivity);
		db.openDataBase();

		boolean returnbool;

		try {
			boolean hasColumn = db.hasColumn("calendars",database);

			if (!hasColumn) {
				Log.i("weekcal","calendars.hasColumn: "+database+", does not exist");
			}

			// The column name is concatenated directly and only the SKU is escaped, so database
			// must be a column name.
			Cursor cur = db.getResults("SELECT "+database+" FROM calendars WHERE calendarPurchaseSKU="+DatabaseUtils.sqlEscapeString(String.valueOf(calendarPurchaseSKU)));
			cur.moveToFirst();

			if (cur.getString(cur.getColumnIndex(database)).equals("1")) {
				returnbool = true;
			}
			else {
				returnbool = false;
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

		return returnbool;
	}

	// 4. Download calendar

	@SuppressLint("NewApi")
	public void doneSharing() {
		Log.d("calendarstore","socialmedia rootactivity "+rootActivity);
		// rootActivity must be the store activity type that matches Globals.amazon, or the cast
		// throws.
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
	public void addToDatabase(String database) {
		DatabaseHelper db = new DatabaseHelper(Globals.calendarStoreActivity);
		db.openDataBase();

		try {
				// Uses the static calendar's SKU. Failures are ignored.
				db.query("UPDATE calendars SET "+database+" = 1 WHERE calendarPurchaseSKU="+DatabaseUtils.sqlEscapeString(String.valueOf(calendar.sku)));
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
