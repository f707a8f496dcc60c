/*
 * Stand-in for Amazon in-app purchasing v1's observer (com.amazon.inapp.purchasing.PurchasingObserver):
 * the answers the stand-in PurchasingManager gives to the requests the app sends.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
	void onSdkAvailable(boolean isSandboxMode);
	void onGetUserIdResponse(GetUserIdResponse response);
	void onItemDataResponse(ItemDataResponse response);
	void onPurchaseResponse(PurchaseResponse response);
}
