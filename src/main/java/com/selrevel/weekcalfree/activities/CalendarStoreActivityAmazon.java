/*
 * Shows one level of the calendar store. It asks CalendarStoreService for a category's content and
 * lists it. Tapping a subcategory opens a nested copy of this activity, and tapping a calendar
 * either offers a download of something already owned or shown, or opens an overlay with buy,
 * subscribe and share buttons. A Semaphore follows the service's busy status: it shows a loading
 * spinner while locked, and on unlock with SKUs pending it sends an Amazon item-data request.
 * Price and ownership labels are then written into the list models. The static _depth counter
 * tracks nesting across all instances and decides back-button visibility and slide animations.
 */
package com.selrevel.weekcalfree.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.adapters.CalendarStoreListViewAdapter;
import com.selrevel.weekcalfree.billing.IAP_AmazonStore;
import com.selrevel.weekcalfree.billing.amazonstore.PurchaseObserver;
import com.selrevel.weekcalfree.billing.amazonstore.UserData;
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

public class CalendarStoreActivityAmazon extends Activity implements
        OnItemClickListener {

	/**
	 * The calendar row last tapped. The buy, share, download and purchase-success paths all read
	 * its sku and id, so onItemClick must set it before any of them runs; onDestroy clears it.
	 */
	private CalendarStoreCalendarModel _purchaseModel;

	/**
	 * SKUs of the calendar rows in the loaded list. Non-null means an item-data request is still
	 * pending when the semaphore unlocks; it is cleared and nulled after prices are applied or
	 * when loading fails.
	 */
	public ArrayList<String> _skus;
	public InAppPurchaseHelper _iapHelper;

	private ArrayList<CalendarStoreDefaultModel> _currentData;
	public CalendarStoreListViewAdapter _adapter;

	private CalendarStoreService _calendarStoreService;

	/**
	 * Static, so all store screens share it: 0 is the store root, each pushed subcategory screen
	 * receives depth+1 through its intent, and the back paths decrement it.
	 */
	private static int _depth = 0;

	public ListView listView;
	private BillingInterface _inAppBilling;
	private SocialMediaInterface _socialMedia;
	private ProgressDialog _progressDialog;
	private Semaphore _semaphore;
	private int _currentCategory = 0;
	/**
	 * True while the horizontal inventory progress dialog is showing, so later progress callbacks
	 * update that dialog instead of replacing it.
	 */
	private boolean _progressbar = false;

	private CalendarStoreActivityAmazon _currentActivity;
	private CalendarStoreCalendarModel _currentCalendarModel;
	private Button _shareFacebookButton;
	private Button _shareGooglePlusButton;

	public WebView webView;
	private Button _buySubscriptionButton;
	private Button _buyPurchaseButton;

	private FrameLayout _rootLayout;

	private ListView _calstoreListview;

	public FrameLayout containerView;

	private AlertDialog downloadDialog;

	/**
	 * Read by onKeyDown so that Back closes the overlay rather than the screen.
	 */
	public boolean _overlayViewShown = false;

	public CalendarStoreOverlay overlayView;

	/**
	 * Category price text; _inAppPurchasesDetailsLoaded appends it after the local currency symbol
	 * for calendars not yet owned.
	 */
	public String currentAmazonStoreCategoryPrice;
	public String currentAmazonStoreSubscriptionPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_currentActivity = this;

		// Registers this instance globally and in ActivityHelper's list so other code can reach or
		// close it; onDestroy removes it from that list again.
		Globals.calendarStoreActivity = this;

		// Set true on every creation; the buy-button handlers read this flag to choose the
		// freemium product name and the free subscription ID.
		Globals.Freemium = true;

		ActivityHelper.activities.add(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.calendarstore_view);

		// Analytics starts only for a signed build, and onDestroy stops it under the same check,
		// so start and stop stay paired.
		if (Environment.isSigned(this)) {
			EasyTracker.getInstance().activityStart(this);
		}
		final Context amazon = this;
		// Locking shows a spinner. Unlocking dismisses it and, if SKUs are pending, requests
		// Amazon item data for one SKU: the stored top-level category name (default "Week
		// Calendar"), not the per-calendar SKUs.
		_semaphore = new Semaphore(new SemaphoreEvent() {

			@Override
			public void onSemaphoreUnlocked(Semaphore semaphore) {

				// Exceptions from dismissing are swallowed so the item-data request below still
				// runs.
				if (_progressDialog != null) {
					try {
						_progressbar = false;
						_progressDialog.dismiss();
						_progressDialog = null;
					} catch (Exception e) {

					}
				}

				if (_skus != null) {
					final Set<String> skus = new HashSet<String>();
					skus.add(PreferenceManager.getDefaultSharedPreferences(
							_currentActivity).getString(
							Globals.calendarStoreCurrentCategoryKey,
							"Week Calendar"));
					PurchasingManager.initiateItemDataRequest(skus);
				}

			}

			@Override
			public void onSemaphoreLocked(Semaphore semaphore) {

				_progressDialog = ProgressDialog.show(
						(Activity) amazon,
						"",
						getResources().getString(R.string.loading),
						true);

			}
		});

		final ImageButton btnCloseWebView = (ImageButton) findViewById(R.id.btnCloseWebview);
		btnCloseWebView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Leaving the whole store stack, so nesting restarts at the root.
				_depth = 0;
				ActivityHelper.goHome();

			}
		});

		// These are the three extras onItemClick puts when opening a subcategory: categoryID picks
		// the content (0 when absent), categoryName sets the header, and depth overrides the
		// shared counter.
		final Intent intent = getIntent();
		if (intent.hasExtra("categoryID")) {
			_currentCategory = intent.getExtras().getInt("categoryID");
		}

		if (intent.hasExtra("categoryName")) {
			final TextViewAutosize header = (TextViewAutosize) findViewById(R.id.calendarStore_headerTitle);
			header.setText(intent.getExtras().getString("categoryName"));
		}

		if (intent.hasExtra("depth")) {
			_depth = intent.getExtras().getInt("depth");
		}

		listView = (ListView) findViewById(R.id.calendarStoreListView);
		listView.setOnItemClickListener(this);

		_rootLayout = (FrameLayout) findViewById(R.id.rootCalendarStore);

		final ImageButton btnBack = (ImageButton) findViewById(R.id.btnBackCalendarStore);
		// The root screen has nowhere to go back to, so the button and its divider are hidden
		// there.
		btnBack.setVisibility(_depth == 0 ? View.GONE : View.VISIBLE);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish() runs first and plays the slide-back animation using the current depth;
				// only then is the shared counter lowered. For example, at depth 1 the animation
				// plays and depth becomes 0.
				finish();

				if (_depth > 0) {
					_depth--;
					overridePendingTransition(R.anim.slide_back_in,
							R.anim.slide_back_out);
				}
			}
		});

		final View btnBackDivider = findViewById(R.id.btnBackCalendarStoreDivider);
		btnBackDivider.setVisibility(btnBack.getVisibility());

		_calendarStoreService = new CalendarStoreService(this, _depth);

		_calendarStoreService
				.setOnCalendarStoreServiceListener(new CalendarStoreService.OnCalendarStoreServiceListener() {

					@Override
					public void onCalendarStoreServiceListenerStatusChanged(
							boolean status) {
						// A true status means the service is busy, so the semaphore locks and the
						// spinner appears; false unlocks it.
						if (status) {
							_semaphore.acquire();
						} else {
							_semaphore.release();
						}
					}

					@Override
					public void onCalendarStoreServiceListenerResult(
							ArrayList<CalendarStoreDefaultModel> data) {
						_loadData(data);
					}

					@Override
					public void onCalendarStoreServiceListenerError(Exception e) {

						// Dropping the pending SKUs stops the semaphore unlock from sending an
						// item-data request for a failed load. A missing host gets the no-internet
						// message; any other exception gets the generic one.
						if (_skus != null) {
							_skus.clear();
						}

						_skus = null;

						String err;
						if (e.getClass().equals(UnknownHostException.class)) {
							err = getString(R.string.no_internet_error);
						} else {
							err = getString(R.string.error_occured);
						}

						DialogHelper.showAlertDialog((Activity) amazon,
								getString(R.string.error), err);

						_semaphore.release();

						if (_progressDialog != null) {
							_progressbar = false;
							_progressDialog.dismiss();
							_progressDialog = null;
						}

					}

					@Override
					public void onCalendarStoreServiceListenerSubscriptionFinished() {

					}

					@Override
					public void onCalendarStoreServiceListenerSubscriptionFailed() {

					}

					@Override
					public void onCalendarStoreServiceListenerICSProgress(
							int progress, int max) {
						// Progress follows a small protocol. (0, 0) opens a fresh, non-cancelable
						// horizontal dialog; a positive max sets that dialog's maximum; a positive
						// progress moves the bar. For example, (0,0), (0,12), (5,0) gives a bar at
						// 5 of 12. The max branch assumes the dialog from the (0,0) call already
						// exists.
						if (max > 0) {
							_progressDialog.setMax(max);
						} else if (progress == 0) {

							if (_progressDialog != null) {
								_progressDialog.dismiss();
							}
							_progressDialog = new ProgressDialog(
									(Activity) amazon);
							_progressDialog.setCancelable(false);
							_progressDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							_progressDialog.setMessage(getResources()
									.getString(R.string.adding_events));
							_progressDialog.show();
						} else if (progress > 0) {
							_progressDialog.setProgress(progress);
						}

					}

					@Override
					public void onCalendarStoreServiceListenerICSParsingFinished() {
						// Once events are added, the user confirms, and on Honeycomb and later the
						// activity is recreated so the store reloads.
						if (_progressDialog != null) {
							_progressDialog.dismiss();
						}

						Log.d("weekcal", "ik kom hier");

						AlertDialog.Builder builder = new AlertDialog.Builder(
								CalendarStoreActivityAmazon.this);
						builder.setMessage(R.string.events_added);
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@SuppressLint("NewApi")
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
											((Activity) amazon).recreate();
										}
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}

				});

		// Results and errors for this request arrive through the listener registered above.
		_calendarStoreService.loadCategoryContent(_currentCategory);

		// Inapp purchaser
		UserData.init();

		// UserData.init() runs first, before the Amazon billing wrapper that the ownership checks
		// use.
		_inAppBilling = new IAP_AmazonStore();

		Log.d("current depth 1", String.valueOf(_depth));
		Log.d("current depth 2", String.valueOf(_currentCategory));

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// The Google Play helper gets the result first, and only if it already exists; super is
		// called only when the helper does not consume it.
		if (_iapHelper != null) {
			if (!getIapHelper().iabHelper.handleActivityResult(requestCode,
					resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		// A successful result for request 9000 unlocks the calendar as a free social download and
		// closes the overlay.
		if (requestCode == 9000) {

			if (resultCode == RESULT_OK) {

				downloadCalendar(CalendarStoreService.PURCHASE_TYPE_FREE_SOCIAL);
				hideOverlay();

			}
		}

		// For this request code, a successful result goes to the active Facebook session, and a
		// cancel dismisses the progress dialog of the current Facebook helper.
		if (requestCode == 64206 && resultCode == RESULT_OK) {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}

		if (requestCode == 64206 && resultCode == RESULT_CANCELED) {
			((Facebook) _socialMedia).progressDialog.dismiss();
		}
	}

	/**
	 * Labels each calendar row in this order: an active subscription shows purchased; a share on
	 * either network shows shared; a single purchase shows purchased; anything else shows the
	 * currency symbol, a space and the category price, for example "$ 0.99". Each isShared call
	 * also replaces _socialMedia. Expects _skus to be non-null, because it is cleared at the end.
	 */
	public void _inAppPurchasesDetailsLoaded(ArrayList<String> skus) {
		int iterator = 0;

		for (CalendarStoreDefaultModel model : _currentData) {

			iterator++;
			if (model.getClass().equals(CalendarStoreCalendarModel.class)) {

				final CalendarStoreCalendarModel calendarModel = (CalendarStoreCalendarModel) model;

				getIapHelper().getInAppPurchaseFromSKU(calendarModel.sku);
				if (_inAppBilling.checkSubscription(Globals.SUBSCRIPTION_ID)) {
					calendarModel.price = getString(R.string.calendar_purchased)
							.toUpperCase();
				} else if (isShared("facebook", calendarModel.sku)
						|| isShared("googleplus", calendarModel.sku)) {
					calendarModel.price = getString(R.string.shared)
							.toUpperCase();
				} else {
					if (_inAppBilling.checkPurchased(calendarModel.sku)) {
						calendarModel.price = getString(
								R.string.calendar_purchased).toUpperCase();
					} else {
						// The symbol comes from the device's default locale, while the amount
						// comes from the category price string.
						calendarModel.price = NumberFormat.getCurrencyInstance()
								.getCurrency().getSymbol()
								+ " "
								+ currentAmazonStoreCategoryPrice;
					}
				}
			}
		}

		// The first call installs the adapter; later calls only refresh the rows that were
		// relabelled.
		if (listView.getAdapter() == null) {
			listView.setAdapter(_adapter);
		} else {
			_adapter.notifyDataSetChanged();
		}

		_skus.clear();
		_skus = null;
	}

	/**
	 * Builds the Google Play helper once, on first use, and wires its callbacks. When inventory
	 * finishes, the SKUs are stored and the semaphore is unlocked, which triggers the item-data
	 * request in onCreate.
	 */
	public InAppPurchaseHelper getIapHelper() {
		if (_iapHelper == null) {
			_iapHelper = new InAppPurchaseHelper(this);
			Log.d("calendarstore", "package name: " + getPackageName());

			final Context amazon = this;

			_iapHelper
					.setOnInAppPurchaseListener(new InAppPurchaseHelper.OnInAppPurchaseListener() {
						@Override
						public void onInAppPurchaseInventoryFinished(
								ArrayList<String> skus) {

							_skus = skus;

							_semaphore.release();
						}

						@Override
						public void onInAppPurchaseInventoryError(Exception e) {

							DialogHelper
									.showAlertDialog(
											listView.getContext(),
											getString(R.string.error),
											getString(R.string.error_occured)
													+ ":\n"
													+ e.getLocalizedMessage());

							_semaphore.release();

						}

						@Override
						public void onInAppPurchaseSetupFinished(boolean result) {
							// Purchase info is loaded only when setup succeeded and SKUs are
							// pending.
							if (_skus != null && _skus.size() > 0 && result)
								getIapHelper().loadIABPurchaseInfo(_skus);
						}

						@Override
						public void onInAppPurchaseItemPurchased(String sku) {
							Log.i("iab", "onInAppPurchaseItemPurchased: " + sku);
							try {

								Globals.trackPageView("successtrans_view");

								_progressDialog = ProgressDialog.show(
									(Activity) amazon,
									"",
									getResources().getString(R.string.loading),
									true);

								// A plain purchase is PAID; buying the subscription ID unlocks as
								// FREE_ALL. The download always targets the tapped _purchaseModel.
								String type = CalendarStoreService.PURCHASE_TYPE_PAID;

								if (sku.equals(Globals.SUBSCRIPTION_ID)) {
									type = CalendarStoreService.PURCHASE_TYPE_FREE_ALL;
								}

								_calendarStoreService.getSubscription(_purchaseModel.sku, _purchaseModel.id, type);

								hideOverlay();

								Globals.trackPurchase(_purchaseModel);

							} catch (Exception e) {

							}

						}

						@Override
						public void onInAppPurchaseItemPurchasedFailed(
								String sku) {
							Globals.trackPageView("failedtrans_view");
							DialogHelper.showAlertDialog((Activity) amazon,
									getString(R.string.error),
									"An error occured while buying: " + sku);
						}

						@Override
						public void onInAppPurchaseItemError(Exception e) {
							_progressbar = false;
							if (_progressDialog != null) {
								_progressDialog.dismiss();
								_progressDialog = null;
							}
						}

						@SuppressLint("NewApi")
						@Override
						public void onInAppPurchaseInventoryProgress(int total,
								int progress) {

							Log.d("test", "progress");

							// The first progress callback swaps the spinner for a horizontal bar,
							// and setProgressNumberFormat(null) hides the count text on API 11 and
							// later. Every call then updates the bar, for example total 8 and
							// progress 3 shows 3 of 8.
							if (!_progressbar) {
								_progressDialog.dismiss();
								_progressDialog = new ProgressDialog(
										(Activity) amazon);

								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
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
							_progressDialog.setMax(total);
							_progressDialog.setProgress(progress);

						}
					});

		}

		return _iapHelper;
	}

	private void _loadData(final ArrayList<CalendarStoreDefaultModel> data) {

		// Null data is ignored and the current list stays. A new adapter is built for every result
		// and receives the service.
		if (data != null) {
			_currentData = data;
			_adapter = new CalendarStoreListViewAdapter(this, _currentData);

			_adapter.service = _calendarStoreService;

			ArrayList<String> skus = new ArrayList<String>();
			for (CalendarStoreDefaultModel model : data) {
				// Only rows whose class is exactly CalendarStoreCalendarModel contribute a SKU;
				// subclasses and category rows do not.
				if (model.getClass().equals(CalendarStoreCalendarModel.class)) {
					skus.add(((CalendarStoreCalendarModel) model).sku);
				}
			}

			// The adapter is set either way. Storing SKUs only when there are some is what arms
			// the item-data request on the next semaphore unlock.
			if (skus.size() > 0) {
				_skus = skus;
				listView.setAdapter(_adapter);
			} else {
				Log.d("weekcal", "zonder play store");
				listView.setAdapter(_adapter);
			}

		}

	}


	@Override
	public void finish() {
		super.finish();

		// Reads the shared depth at call time, so paths that lower it first change whether the
		// slide-back animation plays.
		if (_depth > 0) {
			overridePendingTransition(R.anim.slide_back_in,
					R.anim.slide_back_out);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new PurchaseObserver is registered with the Amazon PurchasingManager on every start.
		final PurchaseObserver purchaseObserver = new PurchaseObserver(this);
		PurchasingManager.registerObserver(purchaseObserver);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without the main activity, the store cannot stand alone, so it is started and this
		// screen closes.
		if (Globals.mainActivity == null) {
			startActivity(new Intent(this, WeekCalActivity.class));
			finish();
		}

		// Asked on every resume, so the Amazon user ID is refreshed whenever the screen returns.
		PurchasingManager.initiateGetUserIdRequest();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ActivityHelper.remove(this);

		if (Environment.isSigned(this)) {
			EasyTracker.getInstance().activityStop(this);
		}

		if (_iapHelper != null) {
			_iapHelper.onDestroy();
		}

		_purchaseModel = null;

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Category rows push a new store screen one level deeper. Every other row is cast to a
		// calendar model and goes on to the unlock logic.
		if (_currentData.get(position).getClass()
				.equals(CalendarStoreCategoryModel.class)) {

			final Intent i = new Intent(getApplicationContext(),
					CalendarStoreActivityAmazon.class);

			final CalendarStoreCategoryModel category = (CalendarStoreCategoryModel) _currentData
					.get(position);

			i.putExtra("categoryID", category.id);
			i.putExtra("categoryName", category.title);
			i.putExtra("depth", _depth + 1);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

			// Only a root-level choice is saved as the current category. That name later serves as
			// the Amazon product name, the item-data SKU and the text in the overlay and share
			// message.
			if (_depth == 0) {
				PreferenceManager
						.getDefaultSharedPreferences(this)
						.edit()
						.putString(Globals.calendarStoreCurrentCategoryKey,
								category.title).commit();
			}
		} else {

			_purchaseModel = (CalendarStoreCalendarModel) _currentData
					.get(position);

			this.socialUnlock();
		}
	}

	/**
	 * Checks run in order: the free Amazon subscription downloads as FREE_ALL, a share downloads
	 * as FREE_SOCIAL, a single purchase downloads as PAID, and otherwise the buy/share overlay
	 * opens.
	 */
	private void socialUnlock() {
		if (_inAppBilling
				.checkSubscription(Globals.SUBSCRIPTION_ID_AMAZON_FREE)) {
			showDownloadDialog(
					getString(R.string.calendar_store_already_owned_message),
					CalendarStoreService.PURCHASE_TYPE_FREE_ALL);
		} else if (isShared("facebook", _purchaseModel.sku)
				|| isShared("googleplus", _purchaseModel.sku)) {
			showDownloadDialog(
					getString(R.string.calendar_store_already_shared_message),
					CalendarStoreService.PURCHASE_TYPE_FREE_SOCIAL);
		} else if (_inAppBilling.checkPurchased(_purchaseModel.sku)) {
			showDownloadDialog(
					getString(R.string.calendar_store_already_owned_message),
					CalendarStoreService.PURCHASE_TYPE_PAID);
		} else {

			// Set overlay
			final LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			containerView = (FrameLayout) findViewById(R.id.rootCalendarStore);

			// Overlay view inflated from the calendarstore_overlay layout
			overlayView = (CalendarStoreOverlay) inflater.inflate(
					R.layout.calendarstore_overlay, null, false);
			_calstoreListview = (ListView) containerView
					.findViewById(R.id.calendarStoreListView);

			// The overlay fills the root layout. The list underneath is disabled so taps cannot
			// reach it; hideOverlay re-enables it.
			containerView.addView(overlayView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			containerView.setClickable(false);
			_calstoreListview.setEnabled(false);

			_overlayViewShown = true;

			// Set the description
			final TextView description = (TextView) overlayView
					.findViewById(R.id.calendar_store_overlay_description);

			// The placeholder receives the title and category in quotes, for example 'Holidays
			// (Week Calendar)'.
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

			_buyPurchaseButton = (Button) findViewById(R.id.calendar_store_overlay_once_button);
			int storeDrawable = R.drawable.calstore_overlay_amazonstore_button_icon_large;
			// The button label is the formatted string with colons removed. It is applied only if
			// it is longer than four characters, so the empty share texts keep the layout's own
			// labels.
			setVTOGlobalLayoutListener(
					_buyPurchaseButton,
					storeDrawable,
					getResources()
							.getString(
									R.string.calendar_store_overlay_once_button,
									" ").replace(":", ""));

			_buySubscriptionButton = (Button) findViewById(R.id.calendar_store_overlay_abbo_button);
			int subscriptionDrawable = R.drawable.calstore_overlay_amazonstore_button_icon_large;
			setVTOGlobalLayoutListener(
					_buySubscriptionButton,
					subscriptionDrawable,
					getResources()
							.getString(
									R.string.calendar_store_overlay_abbo_button,
									" ").replace(":", ""));

			_shareFacebookButton = (Button) findViewById(R.id.calendar_store_overlay_fb_button);
			int facebookDrawable = R.drawable.calstore_overlay_facebook_button_icon_large;
			setVTOGlobalLayoutListener(_shareFacebookButton, facebookDrawable,
					"");

			_shareGooglePlusButton = (Button) findViewById(R.id.calendar_store_overlay_gplus_button);
			int googlePlusDrawable = R.drawable.calstore_overlay_googleplus_button_icon_large;

			// Hide the Google+ button on Kindle Fire
			if (Globals.isKindleFire()) {
				_shareGooglePlusButton.setVisibility(View.GONE);
			} else {
				setVTOGlobalLayoutListener(_shareGooglePlusButton,
						googlePlusDrawable, "");
			}

			onClickListeners();
		}
	}


	public void setSubscriptionPriceAmazon(String subscriptionPrice) {
	}

	/**
	 * Icon scaling needs the button's measured height, which is zero before layout. The listener
	 * therefore waits for the first layout pass, applies the icon once and removes itself;
	 * numTimes guards against any pass that arrives before the removal takes effect.
	 */
	public void setVTOGlobalLayoutListener(final Button button,
			final int drawableID, final String text) {

		ViewTreeObserver vto = button.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
	        int numTimes = 0;
	    
	        @Override
	        public void onGlobalLayout() {
	            // Only apply the scaled icon on the first layout pass
	            if (numTimes == 0) {
	                final Drawable drawable = getResources().getDrawable(
	                        drawableID);
	                button.setCompoundDrawablesWithIntrinsicBounds(scaleImageButtonDrawable(drawable, button),null, null, null);

	                if (text.length() > 4) {
	                    button.setText(text);
	                }
	                button.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            }
	            ++numTimes;
	        }
	    });
	}

	/**
	 * Scales the bitmap to a square whose side is the button height minus its top padding. For
	 * example, a 96x64 bitmap in a button 60 high with 12 top padding uses a side of 48:
	 * scaleWidth is 0.5, scaleHeight is 0.75, and the result is 48x48. The drawable must be a
	 * BitmapDrawable for the cast to work.
	 */
	public Drawable scaleImageButtonDrawable(Drawable drawable, Button button) {
		Bitmap bb = (((BitmapDrawable) drawable).getBitmap());
		int width = bb.getWidth();
		int height = bb.getHeight();
		int finalHeight = button.getHeight() - button.getPaddingTop();
		float scaleWidth = ((float) finalHeight) / width;
		float scaleHeight = ((float) finalHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resultBitmap = Bitmap.createBitmap(bb, 0, 0, width, height,
				matrix, true);
		Drawable drawable2 = new BitmapDrawable(resultBitmap);

		return drawable2;
	}

	/**
	 * Wires the overlay buttons; it must run after socialUnlock has looked the buttons up. The
	 * Google+ button gets no listener here.
	 */
	private void onClickListeners() {

		_buyPurchaseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The static field tells the Amazon wrapper which calendar this purchase unlocks.
				// The product bought is the category name, with "_freemium" appended in freemium
				// mode, for example "Week Calendar_freemium".
				IAP_AmazonStore.sku = _purchaseModel.sku;

				if (Globals.Freemium) {
					Log.d("weekcal", "gratis");
					_inAppBilling
							.buyPurchase(PreferenceManager
									.getDefaultSharedPreferences(_currentActivity)
									.getString(
											Globals.calendarStoreCurrentCategoryKey,
											"Week Calendar")
									+ "_freemium");
				} else {
					Log.d("weekcal", "betaald");

					_inAppBilling
							.buyPurchase(PreferenceManager
									.getDefaultSharedPreferences(_currentActivity)
									.getString(
											Globals.calendarStoreCurrentCategoryKey,
											"Week Calendar"));
				}

			}
		});

		_buySubscriptionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Freemium mode buys the free Amazon subscription ID; otherwise it buys the
				// regular subscription ID.
				if (Globals.Freemium) {
					_inAppBilling
							.buyPurchase(Globals.SUBSCRIPTION_ID_AMAZON_FREE);
				} else {
					_inAppBilling.buyPurchase(Globals.SUBSCRIPTION_ID);
				}

			}
		});

		_shareFacebookButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh Facebook helper bound to the tapped calendar shares a message naming it.
				// Globals.getStoreUrl chooses which of the two store links goes into the post.
				_socialMedia = new Facebook(_currentActivity, _purchaseModel);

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
	}

	/**
	 * The dialog is kept in a field so both button handlers can dismiss it. Download passes the
	 * unlock type chosen by socialUnlock.
	 */
	private void showDownloadDialog(String subtitle, final String type) {

		downloadDialog = new AlertDialog.Builder(this).create();
		downloadDialog.setTitle("Download "
				+ getString(R.string.event_agenda).toLowerCase());
		downloadDialog.setMessage(subtitle);
		downloadDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.download),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadCalendar(type);
						downloadDialog.dismiss();
					}
				});
		downloadDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadDialog.dismiss();
					}
				});
		downloadDialog.show();
	}

	/**
	 * Shows a spinner and asks the service to deliver the tapped calendar under the given unlock
	 * type, so _purchaseModel must already be set.
	 */
	public void downloadCalendar(final String type) {
		_progressDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.loading), true);

		_calendarStoreService.getSubscription(_purchaseModel.sku,
				_purchaseModel.id, type);
	}

	public void hasShared(String parent) {
		Log.d("weekcal", "HAS SHARED");
		Log.d("weekcal", parent);

		// A "socialmedia" callback records the share through whichever helper was created last;
		// isShared also replaces that helper. An "amazon_purchase" callback records the purchase,
		// but only when Globals.amazon is set.
		if (_socialMedia != null && parent.equals("socialmedia")) {
			_socialMedia.addToDatabase();
		}

		if (parent.equals("amazon_purchase") && Globals.amazon == true) {
			((IAP_AmazonStore) _inAppBilling).addPurchaseToDatabase();
		}

	}

	/**
	 * Each call builds a new helper for the network, replacing _socialMedia, and checks the stored
	 * share flag under the key "fbShare" or "gPlusShare". Unknown network names return false.
	 */
	private boolean isShared(String socialMedia, String sku) {
		if (socialMedia == "facebook") {
			_socialMedia = new Facebook(_currentActivity, _purchaseModel);
			return _socialMedia.checkIfShared("fbShare", sku);
		} else if (socialMedia == "googleplus") {
			_socialMedia = new GPlus(_currentActivity, _purchaseModel);
			return _socialMedia.checkIfShared("gPlusShare", sku);
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// With the overlay open, Back only closes it, and super is not called, so the screen
		// stays.
		if (keyCode == KeyEvent.KEYCODE_BACK && _overlayViewShown) {
			hideOverlay();
			return false;
		} else {
			// The shared depth is lowered before super handles Back and calls finish(), so
			// finish() sees the already lowered value.
			if (keyCode == KeyEvent.KEYCODE_BACK && _depth > 0)
				_depth--;
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Undoes socialUnlock's overlay and relies on the container and list view that socialUnlock
	 * looked up.
	 */
	public void hideOverlay() {
		containerView.removeView(overlayView);
		_overlayViewShown = false;
		_calstoreListview.setEnabled(true);
	}
}
