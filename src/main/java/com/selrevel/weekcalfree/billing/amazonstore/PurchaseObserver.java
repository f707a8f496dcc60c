package com.selrevel.weekcalfree.billing.amazonstore;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.CalendarStoreActivityAmazon;
import com.selrevel.weekcalfree.helpers.DialogHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.services.CalendarStoreService;

/**
 * Takes the Amazon store's answers to the store activity's requests: who is signed in, the price
 * of the category's calendars, and whether a purchase went through.
 */
public class PurchaseObserver extends BasePurchasingObserver {

	private final CalendarStoreActivityAmazon _activity;

	public PurchaseObserver(CalendarStoreActivityAmazon activity) {
		super(activity);
		_activity = activity;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
			UserData.setCurrentUser(response.getUserId());
	}

	/**
	 * The activity asks for the price of the current category; the list then shows it on each
	 * calendar not bought yet.
	 */
	@Override
	public void onItemDataResponse(final ItemDataResponse response) {
		if (response.getItemDataRequestStatus() != ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL) return;
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				for (Item item : response.getItemData().values()) _activity.currentAmazonStoreCategoryPrice = item.getPrice();
				// The activity drops its sku list once the prices are shown.
				if (_activity._skus != null) _activity._inAppPurchasesDetailsLoaded(_activity._skus);
			}
		});
	}

	/**
	 * A bought subscription is remembered for the signed-in user and unlocks every calendar; a
	 * bought calendar is downloaded as paid.
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		final String sku = UserData.removeRequestId(response.getRequestId());
		final PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (status == PurchaseResponse.PurchaseRequestStatus.FAILED) {
					DialogHelper.showAlertDialog(_activity, _activity.getString(R.string.error), "An error occured while buying: " + sku);
					return;
				}
				if (Globals.SUBSCRIPTION_ID.equals(sku) || Globals.SUBSCRIPTION_ID_AMAZON_FREE.equals(sku)) {
					_activity.getSharedPreferences(UserData.getCurrentUser(), Context.MODE_PRIVATE).edit().putBoolean("hasSubscription", true).commit();
					_activity.downloadCalendar(CalendarStoreService.PURCHASE_TYPE_FREE_ALL);
				} else {
					_activity.downloadCalendar(CalendarStoreService.PURCHASE_TYPE_PAID);
				}
				_activity.hideOverlay();
			}
		});
	}
}
