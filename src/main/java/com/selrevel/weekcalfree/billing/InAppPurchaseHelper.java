/*
 * Wraps IabHelper for Google Play billing and reports each outcome to a single registered
 * listener. The constructor starts setup asynchronously and sets started only if setup succeeds.
 * loadIABPurchaseInfo then queries SKUs in blocks of 15. Each block is started from the previous
 * block's callback, and the results fill the inAppPurchases cache. purchaseItem checks that cache
 * first and otherwise launches a subscription or a one-time purchase flow. onDestroy disposes the
 * IabHelper, and pending callbacks check for the null reference it leaves.
 */
package com.selrevel.weekcalfree.billing;

import android.app.Activity;
import android.util.Log;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.billing.helpers.IabHelper;
import com.selrevel.weekcalfree.billing.helpers.IabResult;
import com.selrevel.weekcalfree.billing.helpers.Inventory;
import com.selrevel.weekcalfree.billing.helpers.Purchase;
import com.selrevel.weekcalfree.billing.helpers.SkuDetails;
import com.selrevel.weekcalfree.helpers.Globals;
import com.telnetro.system.Environment;

import java.util.ArrayList;

public class InAppPurchaseHelper {

    public interface OnInAppPurchaseListener {
        public void onInAppPurchaseSetupFinished(boolean success);
        public void onInAppPurchaseInventoryError(Exception e);
        public void onInAppPurchaseInventoryProgress(int total, int current);
        public void onInAppPurchaseInventoryFinished(ArrayList<String> skus);
        public void onInAppPurchaseItemPurchased(String sku);
        public void onInAppPurchaseItemPurchasedFailed(String sku);
        public void onInAppPurchaseItemError(Exception e);
    }

    public Activity activity;
    public IabHelper iabHelper;
    public ArrayList<InAppPurchase> inAppPurchases;
    public InAppPurchaseHelper currentActivity;
    /**
     * False until setup reports success; while it is false, loadIABPurchaseInfo does nothing.
     */
    public boolean started = false;
    private OnInAppPurchaseListener _listener;

    /**
     * The static test SKU that stands in for real SKUs when the app is unsigned or
     * Globals.TEST_ENVIRONMENT is set.
     */
    private static final String _ANDROID_TEST_PURCHASE = "android.test.purchased";

    public InAppPurchaseHelper(Activity newactivity) {//constructor
        activity = newactivity;
        currentActivity = this;
        inAppPurchases = new ArrayList<InAppPurchase>();

        // Globals.Freemium chooses which base64 public-key string resource is given to IabHelper.
        if(Globals.Freemium){
            iabHelper = new IabHelper(activity, activity.getString(R.string.freePlayStoreBase64));

        } else{
            iabHelper = new IabHelper(activity, activity.getString(R.string.playStoreBase64));
        }

        // Setup finishes asynchronously, so the constructor returns before started is known.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {//anonymous inner class on setup
            @Override
            public void onIabSetupFinished(IabResult result)//after setup
            {
                if (!result.isSuccess()) {
                    Log.e("iab","onIabSetupFinished failure");
                }
                else{
                    Log.i("iab","onIabSetupFinished successful");
                }
                started = result.isSuccess();

                // A listener registered after setup completes never receives this call and has to
                // read started instead.
                if(_listener != null){
                    _listener.onInAppPurchaseSetupFinished(started);
                }
            }
        });
    }

    public void setOnInAppPurchaseListener(OnInAppPurchaseListener listener) {
        _listener = listener;
    }


    public void loadIABPurchaseInfo(ArrayList<String> skus) {

        if(started) {
            Log.d("skusize", "" + skus.size());

            // This changes the caller's own list: its contents are replaced by the single test
            // SKU.
            if (!Environment.isSigned(activity.getBaseContext()) || Globals.TEST_ENVIRONMENT) {
                skus.clear();
                skus.add(_ANDROID_TEST_PURCHASE);
            }

            // Load IAB information in block and notify of progress
            if(inAppPurchases == null) {
                inAppPurchases = new ArrayList<InAppPurchase>();
            } else {
                inAppPurchases.clear();
            }

            _loadIAPInfo(skus, 0);
        }
    }

    private void _loadIAPInfo(final ArrayList<String> skus, final int blockindex) {

        // Load information of SKUs in Blocks of 15 and notify on progress
        final ArrayList<String> blockSkus = new ArrayList<String>();
        // Example with 40 SKUs: blocks 0, 1 and 2 cover indexes 0–14, 15–29 and 30–39. Block 3
        // starts at 45, which is at least 40, so the finish callback fires.
        int startindex = blockindex*15;
        if(startindex >= skus.size()) {
            if(_listener != null) {
                _listener.onInAppPurchaseInventoryFinished(skus);
            }
            return;
        }
        for (int i = blockindex*15; i < (blockindex*15+15) && i < skus.size(); i++) {
            blockSkus.add(skus.get(i));
        }

        if(_listener != null) {
            // Reports the total and the index of the block's first SKU; with 40 SKUs, block 1
            // reports (40, 15).
            _listener.onInAppPurchaseInventoryProgress(skus.size(), blockindex*15);
        }

        // If queryInventoryAsync throws, the empty catch swallows the exception, the chain stops,
        // and no finish callback is sent.
        try {
            iabHelper.queryInventoryAsync(true, blockSkus, new IabHelper.QueryInventoryFinishedListener() {//anonymous inner class to query inventory
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // After onDestroy, iabHelper is null, so a late callback does nothing and the
                    // block chain ends silently.
                    if (iabHelper != null) {
                        // Clears IabHelper's async-in-progress flag so that the next block's query
                        // can start.
                        iabHelper.flagEndAsync();
                        // A failed block reports an error but does not stop the chain; the next
                        // block is still loaded below.
                        if (result.isFailure()) {
                            Log.e("iab", "onQueryInventoryFinished failure " + result.getMessage() + " > " + result.getResponse());

                            if(_listener != null){

                                _listener.onInAppPurchaseInventoryError(new Exception(result.getMessage()));
                            }
                        } else if (result.isSuccess()) {
                            Log.d("test", "BOUGHT SUCCESFULLY");
                            // Consume the TEST_PURCHASE
                            if(!Environment.isSigned(activity.getBaseContext()) || Globals.TEST_ENVIRONMENT) {
                                // Consuming the test purchase lets the test SKU be bought again on
                                // the next try.
                                if (inventory.hasPurchase(_ANDROID_TEST_PURCHASE)) {
                                    iabHelper.consumeAsync(inventory.getPurchase(_ANDROID_TEST_PURCHASE), new IabHelper.OnConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                                            iabHelper.flagEndAsync();
                                        }
                                    });
                                }
                            }

                            for (String skuID : blockSkus) {
                                // Obtain the InAppPurchase object
                                InAppPurchase inAppPurchase = getInAppPurchaseFromSKU(skuID);

                                // Create InAppPurchase object if it is a new one
                                if (inAppPurchase == null) {

                                    // Create new instance
                                    inAppPurchase = new InAppPurchase(inventory, skuID);
                                    // Items already in the cache get only their price and
                                    // ownership refreshed below; their title and description stay
                                    // as first loaded.
                                    inAppPurchases.add(inAppPurchase);

                                } else {
                                    // Update attributes
                                    SkuDetails details = inventory.getSkuDetails(skuID);
                                    if (details != null) {
                                        inAppPurchase.price = details.getPrice();
                                        inAppPurchase.purchased = inventory.hasPurchase(skuID);
                                    }
                                }

                            }
                        }

                        // Load next block
                        _loadIAPInfo(skus, blockindex + 1);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Queries SKUs one at a time from the front of the caller's list, removing each one as it
     * goes. Each failure is logged and the next query starts from the callback; an empty list
     * throws at get(0).
     */
    private void _testIAP(final ArrayList<String> skus) {

        final ArrayList<String> skus2 = new ArrayList<String>();
        skus2.add(skus.get(0));
        skus.remove(0);

        iabHelper.queryInventoryAsync(true, skus2, new IabHelper.QueryInventoryFinishedListener() {//anonymous inner class to query inventory
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (iabHelper != null) {
                    iabHelper.flagEndAsync();
                    if (result.isFailure()) {
                        Log.e("iab", skus2.get(0) + ": onQueryInventoryFinished failure " + result.getMessage() + " > " + result.getResponse());
                    }

                    if (skus.size() > 0) {
                        _testIAP(skus);
                    }
                }
            }
        });
    }

    /**
     * Returns the first cached item whose sku equals the argument, or null if there is none or the
     * cache is null. The argument must not be null, because equals is called on it.
     */
    public InAppPurchase getInAppPurchaseFromSKU(String sku) {

        if(inAppPurchases != null) {

            // iterate over a copy of the array list
            ArrayList<InAppPurchase> tmpArray = (ArrayList<InAppPurchase>)inAppPurchases.clone();
            for (InAppPurchase iab : tmpArray) {
                if (sku.equals(iab.sku)) {
                    return iab;
                }
            }
        }
        return null;
    }

    public boolean isItemPurchased(String sku) {
        InAppPurchase iab = getInAppPurchaseFromSKU(sku);
        // An SKU missing from the cache counts as not purchased.
        return iab != null && iab.purchased;
    }

    public void purchaseItem(String sku) {

        // Keeps the requested SKU for the listener callbacks, even when sku is swapped for the
        // test SKU below.
        final String buySku = sku;

        // Ownership already in the cache reports success at once without opening the store flow.
        if(isItemPurchased(buySku)) {
            if(_listener != null){
                _listener.onInAppPurchaseItemPurchased(buySku);
            }
        }
        else {

            if (!Environment.isSigned(activity.getBaseContext()) || Globals.TEST_ENVIRONMENT) {
                sku = _ANDROID_TEST_PURCHASE;
            }

            // Only all_calendars opens the subscription flow. Because sku is swapped first in test
            // mode, test builds always use the one-time flow.
            if("all_calendars".equals(sku)){
                // Clears any leftover async flag so that IabHelper does not refuse the launch as
                // an operation already in progress.
                iabHelper.flagEndAsync();
                // 10001 is the request code that this flow's activity result comes back under.
                iabHelper.launchSubscriptionPurchaseFlow(activity, sku, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (iabHelper != null) {

                            iabHelper.flagEndAsync();

                            if (result.isFailure()) {
                                Log.e("iab", "failure: " + result.getMessage());

                                // -1005: user cancelled
                                if (result.getResponse() != -1005) {

                                    // 7: item already owned
                                    if (result.getResponse() == 7) {
                                        if (_listener != null) {
                                            _listener.onInAppPurchaseItemPurchased(buySku);
                                        }
                                    } else {
                                        if (_listener != null) {
                                            _listener.onInAppPurchaseItemPurchasedFailed(buySku);
                                        }
                                    }

                                }
                            } else {
                                Log.v("iab", "onIabPurchaseFinished: " + result.getMessage() + ": " + purchase.toString());

                                Log.d("test", "purchased sub");
                                if (_listener != null) {
                                    _listener.onInAppPurchaseItemPurchased(buySku);
                                }
                            }
                        }
                    }
                });
            }
            else {

                iabHelper.flagEndAsync();
                // The one-time purchase flow uses the same result handling as the subscription
                // branch: cancellation is silent, and already-owned counts as success.
                iabHelper.launchPurchaseFlow(activity, sku, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (iabHelper != null) {

                            iabHelper.flagEndAsync();

                            if (result.isFailure()) {
                                Log.e("iab", "failure: " + result.getMessage());

                                // -1005: user cancelled
                                if (result.getResponse() != -1005) {

                                    // 7: item already owned
                                    if (result.getResponse() == 7) {
                                        if (_listener != null) {
                                            _listener.onInAppPurchaseItemPurchased(buySku);
                                        }
                                    } else {
                                        if (_listener != null) {
                                            _listener.onInAppPurchaseItemPurchasedFailed(buySku);
                                        }
                                    }

                                }
                            } else {
                                Log.v("iab", "onIabPurchaseFinished: " + result.getMessage() + ": " + purchase.toString());

                                if (_listener != null) {
                                    _listener.onInAppPurchaseItemPurchased(buySku);
                                    Log.d("test", "purchased");
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the async flag, disposes the helper, then nulls it, so callbacks still pending find
     * iabHelper null and return.
     */
    public void onDestroy() {
        iabHelper.flagEndAsync();
        iabHelper.dispose();
        iabHelper = null;
    }
}
