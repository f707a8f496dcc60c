/*
 * Lets the user browse a nested store of downloadable calendars, price each one through in-app
 * billing and unlock it by purchase, subscription or a social-media share. Each category level
 * runs in its own instance of this activity, and the static depth counter tracks how deep the
 * stack is. Loading is tied together by a Semaphore: the store service and the billing helper
 * acquire or release it, its lock shows a spinner, and its unlock applies billing prices to the
 * list. Tapping a calendar either offers a direct download dialog or lays an unlock overlay over
 * the list, and every path ends in downloadCalendar or a service subscription request.
 */
package com.selrevel.weekcalfree.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.adapters.CalendarStoreListViewAdapter;
import com.selrevel.weekcalfree.billing.IAP_AmazonStore;
import com.selrevel.weekcalfree.billing.IAP_PlayStore;
import com.selrevel.weekcalfree.billing.googleplay.InAppPurchase;
import com.selrevel.weekcalfree.billing.googleplay.InAppPurchaseHelper;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.DialogHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.interfaces.BillingInterface;
import com.selrevel.weekcalfree.interfaces.SocialMediaInterface;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreCalendarModel;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreCategoryModel;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreDefaultModel;
import com.selrevel.weekcalfree.services.CalendarStoreService;
import com.selrevel.weekcalfree.socialmedia.Facebook;
import com.selrevel.weekcalfree.socialmedia.GPlus;
import com.selrevel.weekcalfree.widgets.CalendarStoreOverlay;
import com.selrevel.weekcalfree.widgets.TextViewAutosize;
import com.telnetro.events.SemaphoreEvent;
import com.telnetro.system.Environment;
import com.telnetro.utils.Semaphore;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Shows one category level; items are categories (open a child instance) or calendars (go through
 * socialUnlock).
 */
public class CalendarStoreActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Gets its adapter only after prices are known, either in _inAppPurchasesDetailsLoaded or
	 * directly in _loadData when no item has a SKU.
	 */
	public ListView listView;
	private FrameLayout _rootLayout;
	public WebView webView;

	private CalendarStoreActivity _currentActivity;

	private CalendarStoreService _calendarStoreService;
	private ProgressDialog _progressDialog;

	// depth
	private static int _depth = 0;
	/**
	 * Category whose content is requested from the service; stays 0 unless the launching intent
	 * supplies "categoryID".
	 */
	private int _currentCategory = 0;

	/**
	 * Its lock callback opens the loading spinner and its unlock callback closes it and, when
	 * _skus is set, fills in prices, so every acquire must be matched by a release from a service
	 * or billing callback.
	 */
	private Semaphore _semaphore;

	private AlertDialog downloadDialog;

	// IAB
	public InAppPurchaseHelper _iapHelper;
	/**
	 * Holds SKUs waiting for billing setup, then the list returned by the inventory; non-null at
	 * unlock means prices should be applied, and it is nulled afterwards.
	 */
	public ArrayList<String> _skus;
	private BillingInterface _inAppBilling;

	// Overlay
	public CalendarStoreOverlay overlayView;
	private Button _buyPurchaseButton;
	private Button _buySubscriptionButton;
	private Button _shareFacebookButton;
	private Button _shareGooglePlusButton;
	public FrameLayout containerView;
	/**
	 * Read by onKeyDown so Back closes the overlay instead of the activity.
	 */
	public boolean _overlayViewShown = false;
	// social media
	private SocialMediaInterface _socialMedia;

	// datamodels
	private CalendarStoreCalendarModel _purchaseModel;
	/**
	 * Model of the calendar the user last tapped; set in onItemClick and read by the overlay,
	 * billing callbacks and downloadCalendar.
	 */
	private CalendarStoreCalendarModel _currentCalendarModel;
	/**
	 * Items of the current level, indexed by list position in onItemClick.
	 */
	private ArrayList<CalendarStoreDefaultModel> _currentData;

	/**
	 * True once the spinner has been replaced by a horizontal inventory bar, so later progress
	 * calls only update it.
	 */
	private boolean _progressbar = false;

	// Amazon
	public String currentAmazonStoreSubscriptionPrice;
	public String currentAmazonStoreCategoryPrice;
	private ListView _calstoreListview;

	/**
	 * Built in _loadData; attached to the list only once prices are available.
	 */
	public CalendarStoreListViewAdapter _adapter;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers this instance in ActivityHelper.activities and Globals before any listener can
		// fire, so goHome and other screens can reach it.
		super.onCreate(savedInstanceState);

		_currentActivity = this;
		ActivityHelper.activities.add(_currentActivity);

		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.calendarstore_view);
		
		Globals.calendarStoreActivity = this;
		
		// Analytics only run for signed builds; onDestroy makes the matching activityStop call
		// under the same check.
		if (Environment.isSigned(this))
		{
			EasyTracker easyTracker = EasyTracker.getInstance();
			easyTracker.activityStart(this);
		}
		

		final Activity activity = this;

		// Acquire and release come from the service loading flag, _loadData and the inventory
		// callbacks; the unlocked callback is where pricing is finally applied.
		_semaphore = new Semaphore(new SemaphoreEvent() {

			@Override
			public void onSemaphoreUnlocked(Semaphore semaphore) {
				// Dismiss may throw if the window is gone, so it is caught and the dialog
				// reference dropped either way.
				if (_progressDialog != null) {
					try {
						_progressbar = false;
						_progressDialog.dismiss();
						_progressDialog = null;
					} catch (Exception e) {
					}
				}
				if (_skus != null) {
					_inAppPurchasesDetailsLoaded(_skus);
				}
			}

			@Override
			public void onSemaphoreLocked(Semaphore semaphore) {
				_progressDialog = ProgressDialog.show(activity, "",
						getResources().getString(R.string.loading), true);
			}
		});

		ImageButton homeButton = (ImageButton) this
				.findViewById(R.id.btnCloseWebview);
		// Home resets the shared depth to 0 because every level in between is left at once.
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_depth = 0;
				ActivityHelper.goHome();
			}
		});

		Intent intent = getIntent();

		if (intent.hasExtra("categoryID")) {
			_currentCategory = intent.getExtras().getInt("categoryID");
		}

		if (intent.hasExtra("categoryName")) {
			TextViewAutosize headerTitle = (TextViewAutosize) findViewById(R.id.calendarStore_headerTitle);
			headerTitle.setText(intent.getExtras().getString("categoryName"));
		}

		// Each child level is launched with its parent's depth plus one, e.g. a category opened
		// from the root gets depth 1 and shows the back button.
		if (intent.hasExtra("depth")) {
			_depth = intent.getExtras().getInt("depth");
		}

		listView = (ListView) this.findViewById(R.id.calendarStoreListView);
		listView.setOnItemClickListener(this);

		_rootLayout = (FrameLayout) this.findViewById(R.id.rootCalendarStore);

		// back button
		ImageButton backButton = (ImageButton) this
				.findViewById(R.id.btnBackCalendarStore);
		backButton.setVisibility((_depth == 0) ? View.GONE : View.VISIBLE);

		// finish() runs first and applies the slide-back animation itself while depth is still
		// above 0, then the shared counter is lowered for the parent level.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				if (_depth > 0) {
					_depth--;
					CalendarStoreActivity.this.overridePendingTransition(
							R.anim.slide_back_in, R.anim.slide_back_out);
				}
			}
		});
		findViewById(R.id.btnBackCalendarStoreDivider).setVisibility(
				backButton.getVisibility());

		// The service receives the current depth; its listener maps loading on/off to the
		// semaphore and its results to _loadData.
		_calendarStoreService = new CalendarStoreService(this, _depth);
		_calendarStoreService
				.setOnCalendarStoreServiceListener(new CalendarStoreService.OnCalendarStoreServiceListener() {

					@Override
					public void onCalendarStoreServiceListenerStatusChanged(
							boolean isLoading) {
						if (isLoading) {
							_semaphore.acquire();
						} else {
							_semaphore.release();
						}
					}

					@Override
					public void onCalendarStoreServiceListenerResult(
							ArrayList<CalendarStoreDefaultModel> result) {
						_loadData(result);
					}

					@Override
					public void onCalendarStoreServiceListenerError(
							Exception exception) {

						// Nulling _skus keeps the semaphore unlock below from pricing a list that
						// failed to load.
						if (_skus != null) {
							_skus.clear();
						}
						_skus = null;

						String err;
						// Only an UnknownHostException gets the no-internet message; any other
						// exception gets the generic error text.
						if (exception.getClass().equals(
								UnknownHostException.class)) {
							err = getString(R.string.no_internet_error);
						} else {
							err = getString(R.string.error_occured);
						}

						DialogHelper.showAlertDialog(activity,
								getString(R.string.error), err);

						_semaphore.release();

						if (_progressDialog != null) {
							_progressbar = false;
							_progressDialog.dismiss();
							_progressDialog = null;
						}
					}

					@Override
					public void onCalendarStoreServiceListenerSubscriptionFailed() {
					}

					@Override
					public void onCalendarStoreServiceListenerSubscriptionFinished() {
					}

					// A positive maxValue only sets the bar's maximum; progress 0 replaces any
					// open dialog with a non-cancelable horizontal bar; later positive values
					// advance it.
					@Override
					public void onCalendarStoreServiceListenerICSProgress(
							final int progress, int maxValue) {

						if (maxValue > 0) {
							_progressDialog.setMax(maxValue);
						} else if (progress == 0) {

							if (_progressDialog != null) {
								_progressDialog.dismiss();
							}

							_progressDialog = new ProgressDialog(activity);
							_progressDialog.setCancelable(false);
							_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							_progressDialog.setMessage(getResources().getString(R.string.adding_events));
							_progressDialog.show();
							
						} else if (progress > 0) {
							_progressDialog.setProgress(progress);
						}
					}

					@SuppressWarnings("deprecation")
					@Override
					public void onCalendarStoreServiceListenerICSParsingFinished() {
						
						if ( _progressDialog != null ) 
							_progressDialog.dismiss();
						
						
						// After events are added, OK recreates the activity on API 11 and above,
						// which reruns onCreate and reloads the category; older versions just
						// close the dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(CalendarStoreActivity.this);
						builder.setMessage(R.string.events_added);
						builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								 if (Build.VERSION.SDK_INT >= 11) {
									 ((Activity) activity).recreate();
								 }
							}
						});

						builder.create().show();
					}
				});
		// Starts the load chain: service result goes to _loadData, which may then start billing
		// lookups.
		_calendarStoreService.loadCategoryContent(_currentCategory);

		// Play Store billing is used for all ownership and purchase checks on this screen;
		// hasShared casts to the Amazon type only when Globals.amazon is set.
		_inAppBilling = new IAP_PlayStore(this);

		Log.d("current depth 1", _depth + "");
		Log.d("current depth 2", _currentCategory + "");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the first chance at every result; super is called only when a
		// helper exists and it did not consume the result.
		if (_iapHelper != null) {
			if (!getIapHelper().iabHelper.handleActivityResult(requestCode,
					resultCode, data)) {
				// not handled by in-app billing, so pass it on
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		// FREE SOCIAL UNLOCK
		if (requestCode == 9000 && resultCode == RESULT_OK) {
			// Request code 9000 with an OK result downloads the chosen calendar as a free social
			// unlock and closes the overlay.
			downloadCalendar(CalendarStoreService.PURCHASE_TYPE_FREE_SOCIAL);
			hideOverlay();
		}

		// FB share
		if (requestCode == 64206 && resultCode == RESULT_OK) {
			// Results for request code 64206 go to the active Facebook session; on cancel only the
			// Facebook object's progress dialog is closed.
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}
		if (requestCode == 64206 && resultCode == RESULT_CANCELED) {
			((Facebook) _socialMedia).progressDialog.dismiss();
		}
	}

	/**
	 * Runs from the semaphore unlock; needs _currentData and _skus to be non-null, and clears
	 * _skus at the end so the next unlock does not reprice.
	 */
	public void _inAppPurchasesDetailsLoaded(ArrayList<String> skus) {
		int i = 0;

		for (CalendarStoreDefaultModel m : _currentData) {
			i++;
			// Only calendar models get a price; category rows are skipped.
			if (m.getClass().equals(CalendarStoreCalendarModel.class)) {
				// check sku with sku list

				CalendarStoreCalendarModel mm = (CalendarStoreCalendarModel) m;
				InAppPurchase iap = getIapHelper().getInAppPurchaseFromSKU(
						mm.sku);

				// Label precedence per calendar: subscription owned gives the purchased label, a
				// share on either network gives the shared label, otherwise the store price when
				// the helper knows the SKU, else the model's price stays unchanged.
				if (_inAppBilling.checkSubscription(Globals.SUBSCRIPTION_ID)) {
					mm.price = getString(R.string.calendar_purchased)
							.toUpperCase();
				} else if (isShared("facebook", mm.sku)
						|| isShared("googleplus", mm.sku)) {
					mm.price = getString(R.string.shared).toUpperCase();
				} else {
					if (iap != null) {
						mm.price = iap.price;
					}
				}
			}

		}

		// First pricing attaches the adapter; later passes only refresh the rows already shown.
		if ( listView.getAdapter() == null )
			listView.setAdapter(_adapter);
		else
			_adapter.notifyDataSetChanged();
		
		_skus.clear();
		_skus = null;
	}

	/**
	 * Creates the helper lazily on first use and wires its listener once; later calls return the
	 * same instance.
	 */
	public InAppPurchaseHelper getIapHelper() {
		if (_iapHelper == null) {

			_iapHelper = new InAppPurchaseHelper(this);

			Log.d("calendarstore", "package name: " + this.getPackageName());

			final Activity activity = this;
			_iapHelper
					.setOnInAppPurchaseListener(new InAppPurchaseHelper.OnInAppPurchaseListener() {
						@Override
						public void onInAppPurchaseInventoryFinished(
								ArrayList<String> purchases) {
							// Keeps the returned list so the unlock triggered just below prices
							// the rows.
							_skus = purchases;

							try {
								// Subscription price is fetched here so the overlay's subscription
								// button can show it; failures are only logged and leave the
								// previous value.
								Globals.SUBSCRIPTION_PRICE = getIapHelper().iabHelper
										.getPriceForSubscription(_currentActivity
												.getPackageName());
							} catch (RemoteException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Releasing here is what ends the loading spinner started in
							// _loadData.
							_semaphore.release();
						}

						@Override
						public void onInAppPurchaseInventoryError(
								Exception exception) {
							DialogHelper.showAlertDialog(
									listView.getContext(),
									getString(R.string.error),
									getString(R.string.error_occured) + ":\n"
											+ exception.getLocalizedMessage());

							_semaphore.release();
						}

						@Override
						public void onInAppPurchaseSetupFinished(boolean success) {
							// SKUs stored by _loadData while setup was pending are looked up only
							// once setup succeeds.
							if (_skus.size() > 0) {
								if (success) {
									getIapHelper().loadIABPurchaseInfo(_skus);
								}
							}
						}

						@Override
						public void onInAppPurchaseItemPurchased(String sku) {
							Log.i("iab", "onInAppPurchaseItemPurchased: " + sku);
							try {
								Globals.trackPageView("successtrans_view");
								_progressDialog = ProgressDialog
										.show(activity, "", getResources()
												.getString(R.string.loading),
												true);

								// Buying the subscription SKU downloads with the free-all type;
								// any other SKU downloads as a paid item, always using the tapped
								// calendar's SKU and id.
								String type = CalendarStoreService.PURCHASE_TYPE_PAID;
								if (sku.equals(Globals.SUBSCRIPTION_ID)) {
									type = CalendarStoreService.PURCHASE_TYPE_FREE_ALL;
								}

								_calendarStoreService.getSubscription(
										_purchaseModel.sku, _purchaseModel.id,
										type);
								hideOverlay();
								
								Globals.trackPurchase(_purchaseModel);
								
							} catch (Exception e) {

							}
						}

						@Override
						public void onInAppPurchaseItemPurchasedFailed(
								String sku) {
							Globals.trackPageView("failedtrans_view");
							DialogHelper.showAlertDialog(activity,
									getString(R.string.error),
									"An error occured while buying: " + sku);
						}

						@Override
						public void onInAppPurchaseItemError(Exception exception) {
							_progressbar = false;
							if (_progressDialog != null) {
								_progressDialog.dismiss();
								_progressDialog = null;
							}
						}

						@SuppressLint("NewApi")
						@Override
						public void onInAppPurchaseInventoryProgress(int max,
								int progress) {
							Log.d("test", "progress");

							// On the first progress call the indeterminate spinner is swapped for
							// a horizontal bar; on API 11 and above the numeric count is hidden.
							if (!_progressbar) {
								_progressDialog.dismiss();

								_progressDialog = new ProgressDialog(activity);
								if (Build.VERSION.SDK_INT >= 11) {
									_progressDialog
											.setProgressNumberFormat(null);
								}
								_progressDialog.setCancelable(false);
								_progressDialog
										.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								_progressDialog.setMessage(getResources()
										.getString(R.string.loading));
								_progressDialog.show();
								_progressbar = true;
							}

							_progressDialog.setMax(max);
							_progressDialog.setProgress(progress);
						}
					});
		}

		return _iapHelper;
	}

	/**
	 * A null result is ignored, leaving the previous list and adapter in place.
	 */
	private void _loadData(ArrayList<CalendarStoreDefaultModel> data) {
		if (data != null) {
			
			_currentData = data;
			_adapter = new CalendarStoreListViewAdapter(this, _currentData);
			_adapter.service = _calendarStoreService;

			// get all calendar items
			ArrayList<String> skus = new ArrayList<String>();

			// Collects the SKU of each calendar row; e.g. three categories and two calendars yield
			// two SKUs.
			for (CalendarStoreDefaultModel m : data) {
				if (m.getClass().equals(CalendarStoreCalendarModel.class)) {
					skus.add(((CalendarStoreCalendarModel) m).sku);
				}
			}

			if (skus.size() > 0) {
				_adapter.iabHelper = getIapHelper();
					
					
					// If billing is already set up, prices are requested now; otherwise the SKUs
					// wait in _skus for onInAppPurchaseSetupFinished.
					if (getIapHelper().started) {
						getIapHelper().loadIABPurchaseInfo(skus);
					} else {
						_skus = skus;
					}

					// Shows the spinner until the inventory callback releases the semaphore.
					_semaphore.acquire();

					Log.d("weekcal", " play store");
			} else {
				Log.d("weekcal", "zonder play store");
					
				// With no calendars there is nothing to price, so the list is shown at once.
				listView.setAdapter(_adapter);
			}
				
		
		}
	}

	@Override
	public void finish() {
		super.finish();

		// The slide-back animation is used only for child levels; the root level closes with the
		// default transition.
		if (_depth > 0) {
			this.overridePendingTransition(R.anim.slide_back_in,
					R.anim.slide_back_out);
		}
	}

	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a registered main activity the store cannot run alone, so the main screen is
		// started and this one closed.
		if (Globals.mainActivity == null) {
			startActivity(new Intent(this, WeekCalActivity.class));
			finish();
		}
	}

	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Unregisters from ActivityHelper, ends analytics for signed builds and releases the
		// billing helper before the activity goes away.
		ActivityHelper.remove(this);
		
		if (Environment.isSigned(this))
		{
			EasyTracker easyTracker = EasyTracker.getInstance();
			easyTracker.activityStop(this);
		}

		if (_iapHelper != null) {
			_iapHelper.onDestroy();
		}

		_purchaseModel = null;

		super.onDestroy();
	}

	// implement onItemClick listview
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Category rows open a new instance of this activity one level deeper; anything else is
		// treated as a calendar.
		if (_currentData.get(position).getClass()
				.equals(CalendarStoreCategoryModel.class)) {
			Intent i = new Intent(getApplicationContext(),
					CalendarStoreActivity.class);

			CalendarStoreCategoryModel model = (CalendarStoreCategoryModel) _currentData
					.get(position);

			i.putExtra("categoryID", model.id);
			i.putExtra("categoryName", model.title);
			i.putExtra("depth", _depth + 1);
			startActivity(i);
			this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

			// The root category title is saved because the overlay text and share messages read
			// it, falling back to "Week Calendar" when unset.
			if (_depth == 0) {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(Globals.calendarStoreCurrentCategoryKey,
						model.title);
				editor.commit();
			}
		} else {
			
			// it's a calendar, so check if user has purchased or already shared it
			_purchaseModel = (CalendarStoreCalendarModel) _currentData.get(position);
			// Remembered model is what the overlay buttons, billing callbacks and download use
			// afterwards.
			socialUnlock();
		}
	}

	// everyone has possibility to share and unlock a calendar
	private void socialUnlock() {
		// check if user has subscription
		if (_inAppBilling.checkSubscription(Globals.SUBSCRIPTION_ID)) {
			// Checks run in order: subscription, then previous share, then ownership, and only
			// when all fail is the overlay drawn.
			showDownloadDialog(
					getString(R.string.calendar_store_already_owned_message),
					CalendarStoreService.PURCHASE_TYPE_FREE_ALL);
		}
		// if item has already been shared through facebook or googleplus
		else if (isShared("facebook", _purchaseModel.sku)
				|| isShared("googleplus", _purchaseModel.sku)) {
			showDownloadDialog(
					getString(R.string.calendar_store_already_shared_message),
					CalendarStoreService.PURCHASE_TYPE_FREE_SOCIAL);
		}
		// if user has already purchased item
		else if (!Environment.isSigned(this) && _inAppBilling.checkPurchased("android.test.purchased") && _inAppBilling.getClass().equals(IAP_PlayStore.class)
				|| _inAppBilling.checkPurchased(_purchaseModel.sku) && _inAppBilling.getClass().equals(IAP_AmazonStore.class)
				|| Environment.isSigned(this) && _inAppBilling.checkPurchased(_purchaseModel.sku)) {
			
			// showDownloadDialog( message : string, type : string )
			showDownloadDialog(getString(R.string.calendar_store_already_owned_message), CalendarStoreService.PURCHASE_TYPE_PAID);
		}
		// if none of the above, draw unlock overlay
		else {

			// The overlay is inflated without a parent and added on top of the root layout; the
			// list is disabled so taps reach only the overlay.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			containerView = (FrameLayout) findViewById(R.id.rootCalendarStore);
			overlayView = (CalendarStoreOverlay) inflater.inflate(
					R.layout.calendarstore_overlay, null, false);
			_calstoreListview = (ListView) containerView.findViewById(R.id.calendarStoreListView);

			containerView.addView(overlayView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			containerView.setClickable(false);
			_calstoreListview.setEnabled(false);

			_overlayViewShown = true;

			TextView description = (TextView) overlayView
					.findViewById(R.id.calendar_store_overlay_description);
			// Description reads as the calendar title followed by the saved root category in
			// parentheses, all in single quotes.
			description
					.setText(getResources()
							.getString(
									R.string.calendar_store_overlay_description,
									"'"
											+ _purchaseModel.title
											+ " ("
											+ PreferenceManager
													.getDefaultSharedPreferences(
															_currentActivity)
													.getString(
															Globals.calendarStoreCurrentCategoryKey,
															"Week Calendar")
											+ ")'"));

			_buyPurchaseButton = (Button) this
					.findViewById(R.id.calendar_store_overlay_once_button);
			// Icons and labels are applied after layout because icon size depends on the button's
			// measured height.
			setVTOGlobalLayoutListener(_buyPurchaseButton,
					R.drawable.calstore_overlay_playstore_button_icon_large,
					getResources().getString(
							R.string.calendar_store_overlay_once_button,
							_purchaseModel.price));

			_buySubscriptionButton = (Button) this
					.findViewById(R.id.calendar_store_overlay_abbo_button);
			setVTOGlobalLayoutListener(
					_buySubscriptionButton,
					R.drawable.calstore_overlay_playstore_button_icon_large,
					getResources().getString(
							R.string.calendar_store_overlay_abbo_button,
							Globals.SUBSCRIPTION_PRICE));

			_shareFacebookButton = (Button) this
					.findViewById(R.id.calendar_store_overlay_fb_button);
			setVTOGlobalLayoutListener(_shareFacebookButton,
					R.drawable.calstore_overlay_facebook_button_icon_large, "");

			_shareGooglePlusButton = (Button) this
					.findViewById(R.id.calendar_store_overlay_gplus_button);
			setVTOGlobalLayoutListener(_shareGooglePlusButton,
					R.drawable.calstore_overlay_googleplus_button_icon_large,
					"");

			onClickListeners();
		}

	}

	/*
	 * -Amazon-
	 */

	private void getSubscriptionPriceAmazon() {
		// Requests item data for the subscription SKU only; the Amazon request is asynchronous and
		// this method returns nothing.
		Set<String> skuSet = new HashSet<String>();
		skuSet.add(Globals.SUBSCRIPTION_ID);
		PurchasingManager.initiateItemDataRequest(skuSet);
	}

	public void setSubscriptionPriceAmazon(final String price) {
		// Runs on the UI thread so it can be called from any thread; the price gets the default
		// locale's currency symbol and a space in front.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_buySubscriptionButton.setText(getResources().getString(
						R.string.calendar_store_overlay_abbo_button,
						NumberFormat.getCurrencyInstance().getCurrency()
								.getSymbol() + " " + price));
				_buySubscriptionButton.invalidate();
				_buySubscriptionButton.refreshDrawableState();
			}
		});

	}

	/*
	 * -Button icons-
	 */

	// sets the scaled icon (and text) once the button has been laid out
	public void setVTOGlobalLayoutListener(final Button button,
			final int drawableID, final String text) {
		// The listener runs once: on its first layout pass it sets the scaled icon and removes
		// itself, and numTimes stops any further call from repeating the work.
		ViewTreeObserver vto = button.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			int numTimes = 0;
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				if (numTimes == 0) {
					Drawable d = getResources().getDrawable(drawableID);
					button.setCompoundDrawablesWithIntrinsicBounds(
							scaleImageButtonDrawable(d, button), null, null,
							null);

					// Text of four characters or fewer is not applied, so the share buttons,
					// passed "", keep their layout text.
					if (text.length() > 4) {
						button.setText(text);
					}
					button.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				numTimes++;
			}
		});
	}

	/**
	 * Makes the icon a square whose side is the button height minus top padding; e.g. a 100x80
	 * bitmap on a 60-high button with padding 10 becomes 50x50 (scales 0.5 and 0.625).
	 */
	public Drawable scaleImageButtonDrawable(Drawable d, Button button) {
		Bitmap bb = ((BitmapDrawable) d).getBitmap();

		int bitmapWidth = bb.getWidth();
		int bitmapHeight = bb.getHeight();

		// Called from the layout listener, after the button has a height.
		int newSize = button.getHeight() - button.getPaddingTop();

		float scaleWidth = ((float) newSize) / bitmapWidth;
		float scaleHeight = ((float) newSize) / bitmapHeight;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bb, 0, 0, bitmapWidth,
				bitmapHeight, matrix, true);

		return new BitmapDrawable(resizedBitmap);
	}

	/*
	 * -Listeners-
	 */

	private void onClickListeners() {
		// One time purchase button
		_buyPurchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Buys the tapped calendar's SKU; the result arrives in the billing helper's
				// purchase callbacks.
				_inAppBilling.buyPurchase(_purchaseModel.sku);
			}
		});

		// Subscription button
		_buySubscriptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				_inAppBilling.buyPurchase(Globals.SUBSCRIPTION_ID);
			}
		});

		_shareFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each tap makes a fresh share object and keeps it in _socialMedia so hasShared
				// can record the share later.
				_socialMedia = new Facebook(_currentActivity,
						_purchaseModel);
				_socialMedia
						.share(getString(R.string.calendar_store_social_media_share_title),
								getResources()
										.getString(
												R.string.calendar_store_social_media_share_message,
												"'"
														+ _purchaseModel.title
														+ " ("
														+ PreferenceManager
																.getDefaultSharedPreferences(
																		_currentActivity)
																.getString(
																		Globals.calendarStoreCurrentCategoryKey,
																		"Week Calendar")
														+ ")'"),
								Globals.getStoreUrl(
										"https://play.google.com/store/apps/details?id=com.selrevel.weekcalfree&referrer=utm_source%3DWeekCal%2520App%26utm_medium%3Dfbunlock%26utm_campaign%3Dfbunlock",
										"http://www.amazon.com/gp/mas/dl/android?p=com.selrevel.weekcalfree"));
			}
		});

		_shareGooglePlusButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						_socialMedia = new GPlus(_currentActivity,
								_purchaseModel);
						_socialMedia
								.share(getString(R.string.calendar_store_social_media_share_title),
										getResources()
												.getString(
														R.string.calendar_store_social_media_share_message,
														"'"
																+ _purchaseModel.title
																+ " ("
																+ PreferenceManager
																		.getDefaultSharedPreferences(
																				_currentActivity)
																		.getString(
																				Globals.calendarStoreCurrentCategoryKey,
																				"Week Calendar")
																+ ")'"),
										Globals.getStoreUrl(
												"https://play.google.com/store/apps/details?id=com.selrevel.weekcalfree&referrer=utm_source%3DWeekCal%2520App%26utm_medium%3DGoogleplusunlock%26utm_campaign%3DGoogleplusunlock",
												"http://www.amazon.com/gp/mas/dl/android?p=com.selrevel.weekcalfree"));
					}
				});
	}

	/**
	 * The dialog is kept in a field so both button handlers can dismiss it; the positive button
	 * downloads with the type chosen by socialUnlock.
	 */
	private void showDownloadDialog(String message, final String type) {

		// create alertDialog
		downloadDialog = new AlertDialog.Builder(this).create();

		// Setting Dialog Title
		downloadDialog.setTitle("Download "
				+ getString(R.string.event_agenda).toLowerCase());

		// Setting Dialog Message
		downloadDialog.setMessage(message);

		// OK button
		downloadDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.download),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadCalendar(type);
						downloadDialog.dismiss();
					}
				});

		// Cancelbutton button
		downloadDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadDialog.dismiss();
					}
				});

		// Showing Alert Message
		downloadDialog.show();
	}

	// downloads the selected calendar with the given purchase type
	public void downloadCalendar(String type) {
		// Requires _purchaseModel set by onItemClick; the spinner shown here is closed by the
		// service's loading and error callbacks.
		_progressDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.loading), true);
		_calendarStoreService.getSubscription(_purchaseModel.sku,
				_purchaseModel.id, type);
	}

	// is called when sharing finished
	public void hasShared(String parent) {
		// Records a share only for the "socialmedia" parent, on whichever share object was created
		// last; an Amazon purchase is recorded only when Globals.amazon is set.
		if (_socialMedia != null && parent.equals("socialmedia")) {
			_socialMedia.addToDatabase();
		}
		if (parent.equals("amazon_purchase") && Globals.amazon) {
			((IAP_AmazonStore) _inAppBilling).addPurchaseToDatabase();
		}
	}

	// returns true if selected item has already been shared
	private boolean isShared(String socialMedia, String sku) {
		// Builds a new share object for the network and stores it in _socialMedia as a side
		// effect; a name other than the two literals returns false.
		boolean bool = false;
		if (socialMedia == "facebook") {
			_socialMedia = new Facebook(_currentActivity, _purchaseModel);
			bool = _socialMedia.checkIfShared("fbShare", sku);
		} else if (socialMedia == "googleplus") {
			_socialMedia = new GPlus(_currentActivity, _purchaseModel);
			bool = _socialMedia.checkIfShared("gPlusShare", sku);
		}
		return bool;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = true;
		
		// press back button with overlay, only hide overlay
		if (keyCode == KeyEvent.KEYCODE_BACK && _overlayViewShown) {
			hideOverlay();
			back = false;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK && _depth > 0)
				_depth--;
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}
	
	/**
	 * Needs containerView, overlayView and _calstoreListview, which are set only when socialUnlock
	 * draws the overlay.
	 */
	public void hideOverlay() {
		containerView.removeView(overlayView);
		_overlayViewShown = false;
		_calstoreListview.setEnabled(true);
	}
	
}
