/*
 * Browses a remote calendar store and installs purchased calendars. loadRoot and
 * loadCategoryContent go through _load, which either parses a cached JSON reply at once or fetches
 * it with JSONLoader; on success the loader's callback writes the cache and calls _parse, which
 * turns the feed into category and calendar models for the listener. getSubscription posts a
 * purchase through ICSLoader, _icsLoaded builds a device calendar from the returned ICS on a
 * worker thread, and _eventsAddedDone then records it in the local database on the UI thread. The
 * endpoint fields are static and shared by every instance, and one listener receives all results,
 * progress and errors.
 */
package com.selrevel.weekcalfree.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.CalendarStoreActivity;
import com.selrevel.weekcalfree.activities.CalendarStoreActivityAmazon;
import com.selrevel.weekcalfree.events.ICSLoaderEvent;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.CacheHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreCalendarModel;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreCategoryModel;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreDefaultModel;
import com.telnetro.events.ESCalendarEventListener;
import com.telnetro.events.JSONLoaderEvent;
import com.telnetro.io.DatabaseHelper;
import com.telnetro.loaders.JSONLoader;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendars;
import com.telnetro.system.Environment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarStoreService {

	public static final String TAG 				= "calendarstore";
	public static String URL					= "https://api.storefront.example";
	public static String SERVICE_ADDRESS 		= CalendarStoreService.URL + "/calendar_service.json";
	public static String SUBSCRIPTION_URL 		= CalendarStoreService.URL + "/subscribe";
	public static String SERVICE_CLIENT_ID 		= "YOUR_CLIENT_ID";
	
	public static String PURCHASE_TYPE_FREE_ALL = "free_all";
	public static String PURCHASE_TYPE_FREE_SOCIAL = "free_social";
	public static String PURCHASE_TYPE_PAID		= "paid";
	
	/**
	 * Switches the static endpoints and client id to the test host when the app is not signed or
	 * the test flag is set. The derived addresses are rebuilt here because they were joined from
	 * URL only once, when the class loaded. Nothing switches them back, so the test values stay
	 * for the rest of the process.
	 */
	public static void resetSubscriptionUrl(Context context) {
		if (!Environment.isSigned(context) || Globals.TEST_ENVIRONMENT) {
			CalendarStoreService.URL = "https://test.storefront.example";
			CalendarStoreService.SERVICE_ADDRESS 		= CalendarStoreService.URL + "/calendar_service.json";
			CalendarStoreService.SUBSCRIPTION_URL 		= CalendarStoreService.URL + "/subscribe";
			CalendarStoreService.SERVICE_CLIENT_ID 		= "YOUR_DEV_CLIENT_ID";
		}
	}
	
	private JSONLoader 	_jsonLoader;
	/**
	 * Sets how long fetched pages stay cached; see getExpirationFromDepth.
	 */
	private int 		_depth;
	/**
	 * True only while a network fetch is pending; _load turns away new requests during that time.
	 */
	private boolean 	_loading = false;
	/**
	 * Counts the events inserted into the calendar being built in _icsLoaded, and is reset at the
	 * start of each build.
	 */
	private int			_totalAdded = 0;
	private CacheHelper _cacheHelper;
	private Context		_context;
	
	/**
	 * Settles the endpoints before any load and purges expired cache files up front.
	 */
	public CalendarStoreService(Context context, int depth) {
		_cacheHelper = new CacheHelper(context);
		CalendarStoreService.resetSubscriptionUrl(context);
		_depth = depth;
		_context = context;
		_cacheHelper.checkExpiredCachedFiles();
		
		JSONLoaderEvent event = new JSONLoaderEvent() {
			@Override
			public void onJSONLoaded(JSONObject json) {				
				// The busy flag is cleared before parsing, so a listener that reacts to the result
				// can start the next load without being turned away.
				_loading = false;				
				_parse(json, true);				
				
				if (_onCalendarStoreServiceListener != null)
					_onCalendarStoreServiceListener.onCalendarStoreServiceListenerStatusChanged(false);
			}
			
			@Override
			public void onJSONError(Exception e) {
				_loading = false;
				Log.e(CalendarStoreService.TAG, "onJSONError: "+e.toString());
				// Any failed request empties the whole cache, not only the entry for this URL.
				_cacheHelper.clearCache();
				
				if (_onCalendarStoreServiceListener != null) {
					_onCalendarStoreServiceListener.onCalendarStoreServiceListenerStatusChanged(false);	
					_onCalendarStoreServiceListener.onCalendarStoreServiceListenerError(e);
				}
			}
		};
		
		_jsonLoader = new JSONLoader(event);
	}
	
	//interface:
	public interface OnCalendarStoreServiceListener {
		public void onCalendarStoreServiceListenerResult(ArrayList<CalendarStoreDefaultModel> results);
		public void onCalendarStoreServiceListenerError(Exception e);
		public void onCalendarStoreServiceListenerStatusChanged(boolean loading);
		public void onCalendarStoreServiceListenerICSProgress(int added, int total);		
		public void onCalendarStoreServiceListenerICSParsingFinished();		
		public void onCalendarStoreServiceListenerSubscriptionFinished();
		public void onCalendarStoreServiceListenerSubscriptionFailed();
	}
	private OnCalendarStoreServiceListener _onCalendarStoreServiceListener;
	public void setOnCalendarStoreServiceListener(OnCalendarStoreServiceListener listener) {
		_onCalendarStoreServiceListener = listener;
	}
	
	//PROPS
	public int getDepth() {
		return _depth;
	}
	
	public void setDepth(int d) {
		_depth = d;
	}
	
	public void clearCache() {
		_cacheHelper.clearCache();
	}
	
	public CacheHelper getCacheHelper() {
		return _cacheHelper;
	}
	
	
	//PUBLIC
	public void loadRoot() {
		_load(CalendarStoreService.SERVICE_ADDRESS);
	}
	
	public void loadCategoryContent(int categoryID) {
		// Category 0 stands for the root listing, which is fetched without a catid parameter.
		if (categoryID == 0) {
			this.loadRoot();
			Log.d("weekcal", "load category content");
		} 
		else {
			_load(CalendarStoreService.SERVICE_ADDRESS + "?catid=" + categoryID);
		}
	}
	
	/**
	 * URL of the pending network fetch, kept so that _parse can store the reply under it. It is
	 * set just before the loader starts and cleared in _parse.
	 */
	private String _loadURL;
	private void _load(String urlString) {
		Log.i(CalendarStoreService.TAG, "_load string: " + urlString);
		
		// A request made while a fetch is pending is only logged; the listener is not told.
		if (_loading)
			Log.e(CalendarStoreService.TAG, "Already loading, please wait...");
		else {			
			//cached?
			if (_cacheHelper.isCached(urlString)) {
				JSONObject json = null;
				// A cache hit is parsed at once, without touching _loading or the status callback.
				// Cached text that cannot be read as JSON is reported as an error, and nothing is
				// parsed.
				try {
					Log.v(CalendarStoreService.TAG, "[cached] Load contents of JSON: " + urlString);
					json = new JSONObject(_cacheHelper.getCachedFileContents(urlString));										
				} 
				catch (Exception e) {					
					if (_onCalendarStoreServiceListener != null)
						_onCalendarStoreServiceListener.onCalendarStoreServiceListenerError(e);					
					return;
				}
				_parse(json, false);
			}
			else {			
				Log.v(CalendarStoreService.TAG, "[not-cached] Load contents of JSON: " + urlString);
				_loading = true;
				if (_onCalendarStoreServiceListener != null)
					_onCalendarStoreServiceListener.onCalendarStoreServiceListenerStatusChanged(true);
				// Must be set before load starts, because the success callback's _parse reads it
				// to write the cache.
				_loadURL = urlString;				
				_jsonLoader.load(urlString, false);				
			}
		}
	}
	
	public int getExpirationFromDepth() {
		// Starts at 86400 (60*60*24) and halves it with integer division once per depth level.
		// Depth 0 gives 86400, depth 2 gives 21600, and depth 17 or more gives 0; a negative depth
		// skips the loop and keeps 86400.
		int exp = 1*60*60*24;
		
		for (int i=0;i<_depth;i++) {
			exp = exp / 2;
		}
		return exp;
	}
	
	
	//PRIVATE
	private void _parse(JSONObject json, boolean writeCache) {
		
		// Only network replies are written, so a reply that came from the cache is not written
		// back.
		if (writeCache) {			
			int exp = this.getExpirationFromDepth();
			_cacheHelper.writeCache(_loadURL, json.toString(), exp);
		}		
		_loadURL = null;
		
		// Without a listener nothing is parsed, although a network reply has already been cached
		// above.
		if (_onCalendarStoreServiceListener != null) {
			
			try {
			
				ArrayList<CalendarStoreDefaultModel> response = new ArrayList<CalendarStoreDefaultModel>();
										
				//categories
				Object obj;
				// Sub-categories sit at current_category.sub_categories.category; if any level is
				// missing, this section adds nothing.
				if (!json.has("current_category") || !json.getJSONObject("current_category").has("sub_categories") || !json.getJSONObject("current_category").getJSONObject("sub_categories").has("category")) {					
				} 
				else {
					obj = json.getJSONObject("current_category").getJSONObject("sub_categories").get("category");
					
					JSONArray categories;
					// A single entry arrives as a lone object rather than an array, so it is
					// wrapped in a one-element array and goes through the same loop.
					if (obj.getClass().equals(JSONArray.class)) {
						categories = json.getJSONObject("current_category").getJSONObject("sub_categories").getJSONArray("category");
					} else {
						categories = new JSONArray();
						categories.put(obj);
					}
												
					int total = categories.length();
					JSONObject category;
					CalendarStoreCategoryModel model;
					
					for (int i=0;i<total;i++) {
						category = categories.getJSONObject(i);
						model = CalendarStoreCategoryModel.createModelWithJSONObject(category);
						response.add(model);
					}					
				}
							
				//CALENDARS
				if (!json.has("current_category") || !json.getJSONObject("current_category").has("calendars") || !json.getJSONObject("current_category").getJSONObject("calendars").has("calendar")) {
					
				} 
				else {
					
					Log.i(CalendarStoreService.TAG, "JSONfeed: " + json);
					
					// Calendars have the same shape under current_category.calendars.calendar and
					// are appended after every category, so the listener receives categories
					// first.
					obj = json.getJSONObject("current_category").getJSONObject("calendars").get("calendar");
					
					JSONArray calendars;
					if (obj.getClass().equals(JSONArray.class)) {
						calendars = json.getJSONObject("current_category").getJSONObject("calendars").getJSONArray("calendar");
					} else {
						calendars = new JSONArray();
						calendars.put(obj);
					}
					
					int total = calendars.length();
					JSONObject calendar;
					CalendarStoreCalendarModel model;
					
					for (int i=0;i<total;i++) {
						calendar = calendars.getJSONObject(i);
						model = CalendarStoreCalendarModel.createModelWithJSONObject(calendar);
						response.add(model);					
					}
				}
				
				// A JSONException anywhere above means the listener gets only the error and none
				// of the models built so far.
				_onCalendarStoreServiceListener.onCalendarStoreServiceListenerResult(response);
			}
			catch (JSONException e) {
				if (_onCalendarStoreServiceListener != null)
					_onCalendarStoreServiceListener.onCalendarStoreServiceListenerError(e);
			}
		}
	}
	
	/**
	 * Does nothing when no listener is set. Otherwise it posts the purchase to the subscription
	 * endpoint. The reply arrives on the loader's background thread, and for any SKU other than
	 * Globals.SUBSCRIPTION_ID it is taken as ICS text and turned into a calendar.
	 */
	public void getSubscription(final String sku, final int calendarID, final String type) {
		
		if (_onCalendarStoreServiceListener != null) {
			
			Log.i(CalendarStoreService.TAG, "get subscription for: " + sku + " (" + calendarID + ")");
			
			// Add your data
		    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    // If encoding throws, the pairs added up to that point are still sent.
		    try {
		    	Log.i(CalendarStoreService.TAG, "Sending away purchase_type with  nameValuePairs: "+type);
			    nameValuePairs.add(new BasicNameValuePair("purchase_id", URLEncoder.encode(sku, "UTF-8")));
			    nameValuePairs.add(new BasicNameValuePair("calendar_id", ""+calendarID));			    
			    nameValuePairs.add(new BasicNameValuePair("client_id", URLEncoder.encode(CalendarStoreService.SERVICE_CLIENT_ID, "UTF-8")));
			    nameValuePairs.add(new BasicNameValuePair("subscriber_id", URLEncoder.encode(Environment.getUniqueIdentifier(_context), "UTF-8")));
			    nameValuePairs.add(new BasicNameValuePair("purchase_type", type));
		    } 
		    catch (Exception e) {
		    	Log.e(CalendarStoreService.TAG, "getSubscription : " + e);
		    }	
		    		    		    
		    new ICSLoader(CalendarStoreService.SUBSCRIPTION_URL, nameValuePairs, new ICSLoaderEvent() {
				@Override
				public void onICSLoaderEventFinished(ICSLoader loader, String response) {					
					// The all-calendars subscription reply is only logged, and no calendar is
					// built from it.
					if (!sku.equals(Globals.SUBSCRIPTION_ID)) {
						Log.d(CalendarStoreService.TAG, "onICSLoaderEventFinished.normalCalendar response: " + response);	
						CalendarStoreService.this._icsLoaded(response, sku, calendarID, type);
					} else {
						Log.d(CalendarStoreService.TAG, "onICSLoaderEventFinished.SUBSCRIPTION.all_calendars response: " + response);					
					}					
				}
				
				@Override
				public void onICSLoaderException(ICSLoader loader, final Exception exception) {
					Log.e(CalendarStoreService.TAG, "onICSLoaderException : " + exception);
					
					if (_onCalendarStoreServiceListener != null) {
						// The loader calls back on its own thread, so the error is handed to the
						// UI thread.
						Globals.mainActivity.runOnUiThread(new Runnable() {
							public void run() {
								_onCalendarStoreServiceListener.onCalendarStoreServiceListenerError(exception);
							}
						});
					}
				}
			});
		}
	}
		
	/**
	 * Runs on a new thread because creating the calendar and adding each event from the ICS takes
	 * time. Every listener call is posted to the UI thread through Globals.mainActivity.
	 */
	private void _icsLoaded(final String ics, final String sku, final int calendarID, final String type) {
						
		//threaded creating of ics so UI won't lock:
		new Thread() {
			
			public void run() {
				ESCalendar cal;
				String ownerAccount = CalendarStoreService.getOwnerAccountFromSKU(sku);		
				
				if (Cache.calendars == null) Cache.calendars = new ESCalendars(_context);
				// A calendar already bound to this SKU's owner account is reused as it is: the ICS
				// import is skipped and the flow goes straight to the database step.
				cal = Cache.calendars.getCalendarWithOwnerAccount(ownerAccount);
																		
				_totalAdded = 0;
					
				if (cal == null) {

					// Progress (0, 0) tells the listener that an import has started before the
					// event count is known.
					if (_onCalendarStoreServiceListener != null) {
						Globals.mainActivity.runOnUiThread(new Runnable() {
							public void run() {
								_onCalendarStoreServiceListener.onCalendarStoreServiceListenerICSProgress(0, 0);
							}
						});
					}
				
					//no calendar with this ownerAccount exists
					//create new one
					cal = ESCalendar.createCalendarFromIcs(_context, ics, ownerAccount);
					// A calendar with no name from the ICS ends the import with a generic error,
					// and _eventsAddedDone is never reached, so nothing is stored.
					if (cal.name == null) {
						if (_onCalendarStoreServiceListener != null) {
							Globals.mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									_onCalendarStoreServiceListener.onCalendarStoreServiceListenerError(new Exception("unknown error"));
								}
							});
						}
						return;
					}
									
					// calendarEventsFound reports the total as (0, total) and calendarEventAdded
					// reports the running count as (added, 0), so the two numbers reach the
					// listener in separate calls.
					cal.listener = new ESCalendarEventListener() {
						@Override
						public void calendarEventsFound(ESCalendar calendar, final int events) {
							if (_onCalendarStoreServiceListener != null) {
								Globals.mainActivity.runOnUiThread(new Runnable() {
									public void run() {
										_onCalendarStoreServiceListener.onCalendarStoreServiceListenerICSProgress(0, events);
									}
								});
							}
						}
						@Override
						public void calendarEventAdded(ESCalendar calendar,	ESCalendarEvent event) {
							_totalAdded++;
							if (_onCalendarStoreServiceListener != null) {
								Globals.mainActivity.runOnUiThread(new Runnable() {
									public void run() {
										// _totalAdded is read only when the runnable runs on the
										// UI thread, so it may already include later additions.
										_onCalendarStoreServiceListener.onCalendarStoreServiceListenerICSProgress(_totalAdded, 0);
									}
								});
							}
						}						
					};
					
					cal.account								= _context.getString(R.string.calendar_ics_account_name);
					// A color is picked before createCalendar so the stored calendar has one; -1
					// is treated the same as NO_COLOR.
					if (cal.color == ESCalendarEvent.NO_COLOR || cal.color == -1) {
						ColorFactory fac = new ColorFactory(_context);
						cal.color = fac.getRandomColor(true).color;
					}
					
					Cache.calendars.createCalendar(cal, 200, true);
					
					if (cal.color == ESCalendarEvent.NO_COLOR) {
						ColorFactory fac = new ColorFactory(_context);
						cal.color = fac.getRandomColor(true).color;
					}
					//create the events from the ics
					cal.addEventsByIcs(ics, DateFactory.getCalendarInstance());
					// The listener is detached after the import, so later activity on this
					// calendar produces no progress callbacks.
					cal.listener = null;
					Log.v(CalendarStoreService.TAG, "Calendar added: " + cal.toString());
					
				} 
				else {
					Log.i(CalendarStoreService.TAG, "Found calendar: " + cal.toString());
				}		
				
				_eventsAddedDone(cal, calendarID, sku, type);
			
			}
		}.start();		
	}
		
	/**
	 * For example, SKU "abc" gives "com.selrevel.weekcalfree#abc"; the same key is looked up in the
	 * calendar provider and stored as calendarUID.
	 */
	public static String getOwnerAccountFromSKU(String sku) {
		return "com.selrevel.weekcalfree" + "#" + sku;
	}
	
	// quotes a value as a double-quoted SQL literal, escaping embedded quotes
	private static String _quoteSql(String value) {
		// For example, ab"c becomes "ab""c", and a null value becomes the quoted text null,
		// because String.valueOf turns null into "null".
		return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Runs on the UI thread. A calendar counts as stored when a row matches its owner account, or
	 * matches both its URL and this SKU. Only when neither matches is a row inserted, with the
	 * last sync time in whole seconds since the epoch and both share flags set to 0. Database
	 * errors are only logged, and the listener still receives ICSParsingFinished.
	 */
	private void _eventsAddedDone(final ESCalendar calendar, final int calendarID, final String sku, final String type) {
		
		Globals.mainActivity.runOnUiThread(new Runnable() {
			public void run() {				
				Cursor cr = null;
				// Store in database:
				try {
					DatabaseHelper iabDB = new DatabaseHelper(_context);
					iabDB.openDataBase();
					cr = iabDB.getResults("SELECT _id FROM calendars WHERE calendarUID="+_quoteSql(calendar.ownerAccount)+" OR (calendarURL="+_quoteSql(calendar.url)+" AND calendarPurchaseSKU="+_quoteSql(sku)+")");
					int exists = cr.getCount();
					cr.close();
					if (exists == 0) {
						Date d = new Date();
						ContentValues vals = new ContentValues();
						vals.put("calendarUID",				calendar.ownerAccount);
						vals.put("calendarPurchaseSKU",		sku);
						vals.put("calendarID",				calendarID);
						vals.put("calendarURL",				calendar.url);
						vals.put("calendarName",			calendar.name);
						vals.put("calendarLastSync",		""+(d.getTime()/1000));
						vals.put("calendarSyncInterval",	""+calendar.syncInterval);
						vals.put("fbShare",					0);
						vals.put("gPlusShare",				0);						
						iabDB.insert("calendars", vals);
					}
					else {
						Log.i("iab", "Already added to database: " + calendar.ownerAccount + " / "+sku);
					}
					iabDB.close(); 
				}
				catch (Exception ex) {
					if (cr != null) cr.close();
					Log.e("iab", "_eventsAddedDone SQL error: "+ex.toString());		
				}
									
				if (_onCalendarStoreServiceListener != null)
					_onCalendarStoreServiceListener.onCalendarStoreServiceListenerICSParsingFinished();
				
				// For free-with-sharing installs, the current store activity is told that a social
				// share happened. The Amazon and regular store activities are separate classes, so
				// the cast depends on Globals.amazon.
				if (type.equals(PURCHASE_TYPE_FREE_SOCIAL)) {
					if (Globals.amazon) {
						((CalendarStoreActivityAmazon)Globals.calendarStoreActivity).hasShared("socialmedia");
					} else {
						((CalendarStoreActivity)Globals.calendarStoreActivity).hasShared("socialmedia");
					}
				}
				// Paid installs report amazon_purchase only when Globals.amazon is set.
				if (Globals.amazon && type.equals(PURCHASE_TYPE_PAID)) {
					if (Globals.amazon) {
						((CalendarStoreActivityAmazon)Globals.calendarStoreActivity).hasShared("amazon_purchase");
					} else {
						((CalendarStoreActivity)Globals.calendarStoreActivity).hasShared("amazon_purchase");
					}
				}
				
				// Cached calendars are cleared before the panel and the view reload, so both read
				// the calendar list afresh.
				Cache.clearCalendarsCache();
				Globals.mainActivity.sliderPanel.loadCalendars();
				
				//reload current view settings:
				Globals.mainActivity.reloadView();
			}
		});						
	}
}
