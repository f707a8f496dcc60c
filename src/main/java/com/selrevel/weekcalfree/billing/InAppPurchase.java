/*
 * Holds one store item's SKU, title, description, price and ownership flag, copied from a queried
 * Inventory.
 */
package com.selrevel.weekcalfree.billing;

import com.selrevel.weekcalfree.billing.helpers.Inventory;
import com.selrevel.weekcalfree.billing.helpers.SkuDetails;

public class InAppPurchase {

    public String sku = "";
    public String title = "";
    public String description = "";
    public String price = "";
    public boolean purchased = false;

    public InAppPurchase(Inventory inventory, String skuID) {
        SkuDetails details = inventory.getSkuDetails(skuID);
        // When the inventory has no details for the SKU, every field keeps its default, including
        // an empty sku. Lookups by the real SKU then never find this object.
        if(details != null) {
            sku = skuID;
            title = details.getTitle();
            description = details.getDescription();
            price = details.getPrice();
            purchased = inventory.hasPurchase(skuID);
        }
    }
}
