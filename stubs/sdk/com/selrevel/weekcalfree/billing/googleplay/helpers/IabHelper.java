/*
 * Stand-in for the Google Play in-app billing v3 helper (IabHelper) that the app keeps in this
 * package. It reaches no store and answers unpaid: setup succeeds, the inventory owns nothing, a
 * purchase flow ends without a purchase, and prices come from PRICES below. Answers arrive on the
 * main thread after the call returns, as the real helper's do.
 */
package com.selrevel.weekcalfree.billing.googleplay.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
	/** The stand-in's price list: SKU, type ("inapp" or "subs"), title, description, price. */
	static final String[][] PRICES = {
		{"android.test.purchased", "inapp", "Test purchase", "The item an unsigned build buys", "€ 0.99"},
		{"all_calendars", "subs", "All calendars", "A subscription to every calendar in the store", "€ 1.99"},
	};

	/**
	 * The SKUs the user owns: none. Only a test in this package may add one; consuming a purchase
	 * removes it again, as in the real store.
	 */
	static final Set<String> owned = new HashSet<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IInAppBillingService mService;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mService = new IInAppBillingService() {
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> skus = new ArrayList<String>();
				ArrayList<String> data = new ArrayList<String>();
				for (String sku : owned) {
					if (_type(sku).equals(type)) {
						skus.add(sku);
						data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}");
					}
				}
				Bundle purchases = new Bundle();
				purchases.putInt("RESPONSE_CODE", 0);
				purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				return purchases;
			}
		};
		_handler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for (String sku : owned)
			inventory.purchases.put(sku, new Purchase(sku));
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				String[] row = _row(sku);
				if (row != null)
					inventory.skuDetails.put(sku, new SkuDetails(row[2], row[3], row[4]));
			}
		}
		_handler.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory));
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		owned.remove(purchase.sku);
		_handler.post(() -> listener.onConsumeFinished(purchase, new IabResult(0, "Consumed " + purchase.sku)));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		_purchase(sku, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		_purchase(sku, listener);
	}

	/** No purchase screen is started, so no activity result belongs to a purchase flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** The price of the all-calendars subscription (Globals.SUBSCRIPTION_ID). */
	public String getPriceForSubscription(String packageName) throws RemoteException, JSONException {
		return _row("all_calendars")[4];
	}

	/** Every answer comes on its own turn of the main loop, so no operation is left in progress to end. */
	public void flagEndAsync() {
	}

	public void dispose() {
		_handler.removeCallbacksAndMessages(null);
		mService = null;
	}

	/** An owned item answers 7 (already owned); anything else ends unbought. */
	private void _purchase(String sku, final OnIabPurchaseFinishedListener listener) {
		final IabResult result = owned.contains(sku) ? new IabResult(7, "Item already owned: " + sku)
				: new IabResult(6, "Not bought: the billing stand-in sells nothing (" + sku + ")");
		_handler.post(() -> listener.onIabPurchaseFinished(result, null));
	}

	private static String[] _row(String sku) {
		for (String[] row : PRICES) {
			if (row[0].equals(sku))
				return row;
		}
		return null;
	}

	private static String _type(String sku) {
		String[] row = _row(sku);
		return row == null ? "inapp" : row[1];
	}
}
