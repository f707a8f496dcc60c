/*
 * Stand-in for Amazon in-app purchasing v1 (com.amazon.inapp.purchasing.PurchasingManager). It reaches
 * no store and answers unpaid: the user id request names a local user, item data prices every SKU from
 * the stand-in's own rule (1.99 for an all-calendars subscription, else 0.99), and every purchase
 * request fails. Each request returns its id at once; the answer goes to the registered observer on
 * the main thread afterwards.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {
	private static PurchasingObserver _observer;
	private static int _requests;

	public static void registerObserver(PurchasingObserver observer) {
		_observer = observer;
		_answer(() -> observer.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		_answer(() -> _observer.onGetUserIdResponse(new GetUserIdResponse(
				GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "local-user")));
		return _nextRequestId();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> itemData = new HashMap<String, Item>();
		for (String sku : skus)
			itemData.put(sku, new Item(sku.startsWith("all_calendars") ? "1.99" : "0.99"));
		_answer(() -> _observer.onItemDataResponse(new ItemDataResponse(
				ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, itemData)));
		return _nextRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = _nextRequestId();
		_answer(() -> _observer.onPurchaseResponse(new PurchaseResponse(requestId,
				PurchaseResponse.PurchaseRequestStatus.FAILED)));
		return requestId;
	}

	private static synchronized String _nextRequestId() {
		return "request-" + (++_requests);
	}

	/** Answers later on the main thread, if an observer is registered by then. */
	private static void _answer(final Runnable answer) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (_observer != null)
				answer.run();
		});
	}
}
