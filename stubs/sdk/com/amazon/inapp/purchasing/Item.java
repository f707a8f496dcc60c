/*
 * Stand-in for Amazon in-app purchasing v1's item data (com.amazon.inapp.purchasing.Item): a SKU and
 * its price, a bare amount such as "0.99" (the app puts the currency symbol in front).
 */
package com.amazon.inapp.purchasing;

public class Item {
	private final String _sku;
	private final String _price;

	Item(String sku, String price) {
		_sku = sku;
		_price = price;
	}

	public String getSku() {
		return _sku;
	}

	public String getPrice() {
		return _price;
	}
}
