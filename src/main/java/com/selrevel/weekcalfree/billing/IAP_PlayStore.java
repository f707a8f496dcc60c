/*
 * Adapts the billing interface to Google Play by passing every call on to the helper returned by
 * the store activity's getIapHelper(). The activity given to the constructor is cast to
 * CalendarStoreActivity on each call, so it must be one. Purchases and ownership checks go
 * straight to the helper. Subscription checks scan the subscription purchase bundle for the
 * requested SKU.
 */
package com.selrevel.weekcalfree.billing;

import android.app.Activity;
import android.os.Bundle;

import com.selrevel.weekcalfree.activities.CalendarStoreActivity;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.interfaces.BillingInterface;

import java.util.ArrayList;

public class IAP_PlayStore implements BillingInterface {

    private Activity _rootActivity;
    private com.selrevel.weekcalfree.billing.googleplay.InAppPurchaseHelper _iapHelper;

    public IAP_PlayStore(Activity calendarStoreActivity) {
        this._rootActivity = calendarStoreActivity;
    }

    @Override
    public void buyPurchase(String sku) {
        ((CalendarStoreActivity) _rootActivity).getIapHelper().purchaseItem(sku);
    }

    @Override
    public void buySubscription() {
        ((CalendarStoreActivity) _rootActivity).getIapHelper().purchaseItem(Globals.SUBSCRIPTION_ID);
    }

    @Override
    public boolean checkPurchased(String sku) {
        return ((CalendarStoreActivity) _rootActivity).getIapHelper().isItemPurchased(sku);
    }

    @Override
    public boolean checkSubscription(String sku) {
        // Obtain list of purchased items ID
        Bundle tmpBundle = ((CalendarStoreActivity) _rootActivity).getIapHelper().getAllSubscriptionPurchases();
        // These two lists are parallel: the SKU at index i belongs to the purchase data at the
        // same index.
        ArrayList<String> ownedSkus = tmpBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseDataList = tmpBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

        boolean isSubscribed = false;

        // Check each item ID to have the subscription item
        for (int i = 0; i < purchaseDataList.size(); ++i) {
            // Needs an exact SKU match; the first match ends the scan, and an empty list leaves
            // the result false.
            if (ownedSkus.get(i).toString().equals(sku)) {
                isSubscribed = true;
                break;
            }
        }

        return isSubscribed;
    }
}
