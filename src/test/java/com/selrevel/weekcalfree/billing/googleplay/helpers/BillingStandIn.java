package com.selrevel.weekcalfree.billing.googleplay.helpers;

/**
 * Test-only: sets the billing stand-in to paid for a SKU, as only tests may (IabHelper.owned).
 */
public class BillingStandIn {

	public static void own(String sku) {
		IabHelper.owned.add(sku);
	}

	public static void reset() {
		IabHelper.owned.clear();
	}
}
