/*
 * Stand-in for the Google Play in-app billing v3 helper's inventory (Inventory) that the app keeps in
 * this package: the owned purchases and the details of the queried SKUs, filled by the stand-in IabHelper.
 */
package com.selrevel.weekcalfree.billing.googleplay.helpers;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
