/*
 * Stand-in for Amazon in-app purchasing v1's observer base class
 * (com.amazon.inapp.purchasing.BasePurchasingObserver): empty answers to override.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver implements PurchasingObserver {

	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}
}
