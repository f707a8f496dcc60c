/*
 * Stand-in for Amazon in-app purchasing v1's item data (com.amazon.inapp.purchasing.Item): the price
 * of a SKU, a bare amount such as "0.99" (the app puts the currency symbol in front).
 */
package com.amazon.inapp.purchasing;

public class Item {
	private final String _price;

	Item(String price) {
		_price = price;
	}

	public String getPrice() {
		return _price;
	}
}
