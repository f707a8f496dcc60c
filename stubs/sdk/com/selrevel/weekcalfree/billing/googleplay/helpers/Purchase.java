/*
 * Stand-in for the Google Play in-app billing v3 helper's purchase (Purchase) that the app keeps in
 * this package: an owned SKU.
 */
package com.selrevel.weekcalfree.billing.googleplay.helpers;

public class Purchase {
	final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku;
	}
}
