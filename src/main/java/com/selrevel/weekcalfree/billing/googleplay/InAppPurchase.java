/*
 * Copies one SKU's title, description, price and purchase state out of a queried inventory; if the
 * inventory has no details for that SKU, every field, including sku itself, keeps its empty or
 * false default.
 */
package com.selrevel.weekcalfree.billing.googleplay;

import com.selrevel.weekcalfree.billing.googleplay.helpers.Inventory;
import com.selrevel.weekcalfree.billing.googleplay.helpers.SkuDetails;

public class InAppPurchase {
	public String sku = "";
	public String title = "";
	public String description = "";
	public String price = "";
	public boolean purchased = false;

	public InAppPurchase(Inventory iabInventory, String sku) {
		SkuDetails skuDetails = iabInventory.getSkuDetails(sku);
		if (skuDetails != null) {
			this.sku = sku;
			this.title = skuDetails.getTitle();
			this.description = skuDetails.getDescription();
			this.price = skuDetails.getPrice();
			this.purchased = iabInventory.hasPurchase(sku);
		}
	}
}
