/*
 * Stand-in for the Google Play in-app billing v3 helper's SKU details (SkuDetails) that the app keeps
 * in this package: title, description and formatted price of a SKU from the stand-in's price list.
 */
package com.selrevel.weekcalfree.billing.googleplay.helpers;

public class SkuDetails {
	private final String _title;
	private final String _description;
	private final String _price;

	SkuDetails(String title, String description, String price) {
		_title = title;
		_description = description;
		_price = price;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _description;
	}

	public String getPrice() {
		return _price;
	}
}
