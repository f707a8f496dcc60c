/*
 * Application subclass whose onCreate sets the freemium flag from the package name, loads the
 * default shared preferences and sets up the first search window. The rest is process-wide static
 * state that other classes read and write, plus static helpers for preferences, dip conversion,
 * analytics, store links and widget refresh. sharedPrefs stays null until onCreate runs, so the
 * preference helpers depend on it having run. launchMarket and updateAllWidgets dereference
 * mainActivity without a check, so they need it set, while trackPageView skips its work when it is
 * null.
 */
package com.selrevel.weekcalfree.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.billing.googleplay.InAppPurchase;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.layouts.ActionBar;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreCalendarModel;
import com.selrevel.weekcalfree.widgets.weekview.EventView;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.system.Environment;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;

public class Globals extends Application {

	public static final String WEEKCAL_UPLOAD_URL = "https://uploads.example/upload/";
	public static boolean TEST_ENVIRONMENT = false;

	/**
	 * Starts true and is recomputed in onCreate.
	 */
	public static boolean Freemium = true;

	// Flag for either amazon or android market
	public static boolean amazon = false;

	public static int[] appWidgetIds;
	public static AppWidgetManager appWidgetManager;
	
	public static String currentSpinnerView;
	public static String previousSpinnerView;
	public static String currentListView;
	
	/**
	 * Cache, DateFormatter and Localization fall back to this activity as their Context.
	 */
	public static WeekCalActivity mainActivity;
	public static Activity calendarStoreActivity;
	
	public static ActionBar actionBar;
	
	public static ESCalendarEvent intentCalendarEvent = null;

	public static int LONG_HOLD_TIMEOUT = 250;
	public static EventView draggedEventView = null;
	/**
	 * Stays 0 until setDaysInWeek is called.
	 */
	public static int daysInWeek = 0;
	
	public static void setDaysInWeek(int days){
		daysInWeek = days;
	}
		
	public static int FreemiumLaunchCount = 0;
	public static boolean appLaunchedForTheFirstTime = true;
	public static String appLaunchedForTheFirstTimeKey = "appLaunchedForTheFirstTime";
	public static String FreemiumLaunchCountKey = "freemium_launched_count";
	public static SharedPreferences sharedPrefs;
	
	/**
	 * Built with Calendar.getInstance directly, unlike rememberMeDate, which comes from
	 * DateFactory.
	 */
	public static Calendar currentCalendar = Calendar.getInstance();
	public static boolean hasClosedApplication = false;
	public static String hasClosedApplicationKey = "hasClosedApplication";
	public static int dateDifference = 0;
	public static int tmpDateDifference = 0;
	
	public static Calendar rememberMeDate = DateFactory.getCalendarInstance();
	public static boolean dontUpdateRememberCalendar = false;
	
	public static ArrayList<InAppPurchase> inAppPurchases;
	public static ArrayList<String> inAppPurchaseSkus;
	public static boolean hasBoughtSubscription;
	public static ArrayList<InAppPurchase> purchasedInAppPurchases;
	
	// Set Nag Screen details
	public static int showNagScreenInterval = 2;
	public static Calendar showNagScreenOn;
	public static Calendar dontShowNagScreenAfter;
	public static View freemiumSharePopupView;
	public static boolean socialUnlockEnabled = true;
	public static boolean didShowNagScreen = false;
	
	public static String showNogScreenOnDateKey = "showNogScreenOnDate";
	
	public static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	public static final int REQUEST_CODE_RESOLVE_ERR_FB = 64206;
	
	/**
	 * Localization.reloadLocale replaces this with a new DateFactory calendar that keeps the old
	 * day, month and year.
	 */
	public static Calendar viewPagerBeginCalendar;
	
	//store
	public static Calendar searchBeginCal;
	public static Calendar searchEndCal;
	public static String calendarStoreCurrentCategoryKey = "calendarStoreCurrentCategory";
	
	//inapp purchases
	public static String SUBSCRIPTION_ID = "all_calendars";
	public static String SUBSCRIPTION_ID_AMAZON_FREE = "all_calendars_freemium";
	public static String SUBSCRIPTION_PRICE = "";
	public static String APP_VERSION_KEY = "current_app_version";
	
	//screen measurements
	public static int screenWidth;
	public static int screenHeight;
	public static int orientation;
	public static float dpi;
	
	@Override
	public void onCreate() {
		// Any package name other than the one compared here makes the app freemium.
		Freemium = (getApplicationContext().getPackageName().equals("com.selrevel.weekcal") == false)? true : false;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Calendar beginCal = DateFactory.getCalendarInstance();
		
		// Each bound is a clone, so adding months moves neither beginCal nor the other bound;
		// launched mid-May, the window runs from mid-April to mid-July.
		Calendar firstSearchBegin = (Calendar) beginCal.clone();
		firstSearchBegin.add(Calendar.MONTH, -1);
		searchBeginCal = firstSearchBegin;
		
		Calendar firstSearchEnd = (Calendar) beginCal.clone();
		firstSearchEnd.add(Calendar.MONTH, 2);
		searchEndCal = firstSearchEnd;
		
		dontShowNagScreenAfter = DateFactory.getCalendarInstance();
		dontShowNagScreenAfter.set(2013, 8, 15);
	}
	
	public static void setStringToSharedPrefs(String key, String value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(key, value);
		// commit writes synchronously before returning, so a read right after sees the value.
		editor.commit();
	}
	
	public static String getStringFromSharedPrefsByKey(String key) {
		// A missing key yields an empty string, not null.
		return sharedPrefs.getString(key, "");
	}
	
	public static int calculateDipsToInts(Context context, float dips) {
		float DENSITY = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dips at
		// density 2.0 give 20.5, cast to 20.
		return (int) (dips * DENSITY + 0.5f);
	}
	
	public static int calculateIntsToDips(Context context, float ints) {
		float DENSITY = context.getResources().getDisplayMetrics().density;
		// Example: 100 pixels at density 1.5 give 66.67 plus 0.5, cast to 67.
		return (int) (ints / DENSITY + 0.5f);
	}
	
	/**
	 * Returns an array based on the display metrics
	 * The array has the following structure:
	 * INT - Width
	 * INT - Height
	 * @param context
	 * @return [Width, Height]
	 */
	public static int[] getViewSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int[] ret = new int[2];
		ret[0] = metrics.widthPixels;
		ret[1] = metrics.heightPixels - 120;
		return ret;
	}

	public static void trackPageView(String viewName) {
		trackPageView(viewName, true);
	}

	/**
	 * With pageView false the Flurry event is still logged, but no page view is counted; nothing
	 * happens unless mainActivity is set and Environment.isSigned accepts it.
	 */
	public static void trackPageView(String viewName, boolean pageView) {
		if (Globals.mainActivity != null) {
			if (Environment.isSigned(mainActivity)) {
				if (pageView)
					FlurryAgent.onPageView();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("view", viewName);
				FlurryAgent.logEvent("open_view", map);		

				// If sending fails, hand the tracker a context
					try {
						EasyTracker.getTracker().sendEvent("ui_action", "open_view", viewName, 0L);
					} catch(Exception e) {
						// The event from the failing call is not resent; only later calls use the
						// context given here.
						EasyTracker.getInstance().setContext(Globals.mainActivity);
					}
			}
		}
	}
	
	public static void trackPurchase(CalendarStoreCalendarModel model) {
		if(Environment.isSigned(Globals.mainActivity) == false) return;
		try {
			Date d = new Date();
			// The ID joins the model id with epoch seconds, for example id 42 at 1,700,000,000 s
			// gives "42_1700000000".
			String transactionID = model.id + "_" + (d.getTime() / 1000L);
			// Log transaction
			 Transaction myTrans = new Transaction.Builder(transactionID, 
			                                               (long)(model.getPrice() * 1000000.0)) // price * one million
		        .setAffiliation("Calendar Store") 
		        .setShippingCostInMicros(0L) // no tax or shipping
		        .setCurrencyCode(Currency.getInstance(Localization.getLocale()).getCurrencyCode())
		        .build();
			 
			 myTrans.addItem(new Transaction.Item.Builder(model.sku, 	// SKU/product-id
			                                              model.title, // product name
			                                              (long)(model.getPrice() * 1000000.0), // price * one million
			                                              1L) // quantity
		        .build());
			 
			 EasyTracker.getTracker().sendTransaction(myTrans);
		} catch(Exception e) {
			Log.e("iab", "trackPurchase error: " + e.toString());
		}
		
	}
	
	public static void launchMarket() {
		// The amazon flag picks a string resource; otherwise a fixed store link is opened in a
		// VIEW intent.
		String url = (Globals.amazon)?
				mainActivity.getString(R.string.amazon_url) :
				"https://play.google.com/store/apps/details?id=com.selrevel.weekcal&referrer=utm_source%3DWeekcal%2520app%26utm_medium%3Dnag%2520screen%26utm_campaign%3DUpgrade%2520now%2520screen";
		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		mainActivity.startActivity(browserIntent);
	}
	
	@SuppressLint("NewApi")
	public static void updateAllWidgets(ArrayList<Integer>widgetIds){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(Globals.mainActivity.getApplicationContext());
		// The Integer list is unboxed into the int array that notifyAppWidgetViewDataChanged
		// needs; a null element would throw here.
		int ids[] = new int [widgetIds.size()];
		for(int i = 0; i < widgetIds.size(); i++ ){
			ids[i] = widgetIds.get(i);
		}
		// Only the collection with id widgetListView in the listed widgets is told its data
		// changed.
		appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widgetListView);
	}
	
	public static int[] convertStringArraytoIntArray(String[] sarray)
	        throws Exception {
	    // Null input returns null, and a non-numeric entry throws NumberFormatException out of the
	    // method.
	    if (sarray != null) {
	        int intarray[] = new int[sarray.length];
	        for (int i = 0; i < sarray.length; i++) {
	            intarray[i] = Integer.parseInt(sarray[i]);
	        }
	        return intarray;
	    }
	    return null;
	}
	
	public static void showDeveloperErrorDialog(Activity parent) {
	final AlertDialog alertDialog = new AlertDialog.Builder(parent).create();
	alertDialog.setTitle("Error. You are not logged in with a developers account.");
	// The only button just dismisses the dialog.
	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	alertDialog.dismiss();
	}
	});
	alertDialog.show();
	}
	
	public static String getStoreUrl(String googleplay, String amazon) {
		return (Globals.amazon == false)? googleplay : amazon;
	}
	
	public static boolean isKindleFire(){
		// The match is exact and case-sensitive.
		return Build.MANUFACTURER.equals("Amazon");		
	}
	
}
