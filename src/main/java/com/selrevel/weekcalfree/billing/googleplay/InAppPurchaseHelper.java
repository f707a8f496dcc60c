/*
 * Wraps the billing helper for one activity: the constructor starts setup with a key chosen by
 * build type, and a successful setup sets started, which gates inventory loading.
 * loadIABPurchaseInfo queries SKUs in blocks of 15; each query's callback merges its results into
 * inAppPurchases and then requests the next block, until the finished callback fires. purchaseItem
 * launches a subscription or one-time purchase flow and routes the outcome to the registered
 * listener. When the build is unsigned or in the test environment, the test SKU replaces the real
 * ones for both loading and buying. The inventory and purchase callbacks return early once
 * onDestroy has set iabHelper to null.
 */
package com.selrevel.weekcalfree.billing.googleplay;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.billing.googleplay.helpers.IabHelper;
import com.selrevel.weekcalfree.billing.googleplay.helpers.IabResult;
import com.selrevel.weekcalfree.billing.googleplay.helpers.Inventory;
import com.selrevel.weekcalfree.billing.googleplay.helpers.Purchase;
import com.selrevel.weekcalfree.billing.googleplay.helpers.SkuDetails;
import com.selrevel.weekcalfree.helpers.Globals;

import java.util.ArrayList;

public class InAppPurchaseHelper {
	private static final String _ANDROID_TEST_PURCHASE = "android.test.purchased";
	
	//Store in app purchases details
	public InAppPurchaseHelper currentActivity;
	public Activity activity;
	public boolean started = false;
	public ArrayList<InAppPurchase> inAppPurchases;

	// The helper object
	public IabHelper iabHelper;

	/**
	 * Every notification is skipped while this is null, so events raised before
	 * setOnInAppPurchaseListener is called are lost, including the end of setup if it finishes
	 * first.
	 */
	private OnInAppPurchaseListener _listener;
	
	public interface OnInAppPurchaseListener {
		public void onInAppPurchaseSetupFinished(boolean success);
		public void onInAppPurchaseItemPurchased(String sku);
		public void onInAppPurchaseItemPurchasedFailed(String sku);
		public void onInAppPurchaseItemError(Exception e);
		/**
		 * total is the full SKU count and count is the index of the first SKU in the block being
		 * queried.
		 */
		public void onInAppPurchaseInventoryProgress(int total, int count);
		public void onInAppPurchaseInventoryFinished(ArrayList<String> purchaseIDs);
		public void onInAppPurchaseInventoryError(Exception e);
	}

	public InAppPurchaseHelper(Activity newactivity) {
		activity = newactivity;
		currentActivity = this;
		inAppPurchases = new ArrayList<InAppPurchase>();

		// Freemium picks which key string resource is handed to the helper.
		if (Globals.Freemium) {
			iabHelper = new IabHelper(activity, activity.getString(R.string.freePlayStoreBase64));
		} else {
			iabHelper = new IabHelper(activity, activity.getString(R.string.playStoreBase64));
		}
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.e("iab", "onIabSetupFinished failure");
				} else {
					Log.i("iab", "onIabSetupFinished successful");
				}
				// started stays false after a failed setup, so loadIABPurchaseInfo then returns
				// without querying or notifying.
				started = result.isSuccess();
				if(_listener != null)
					_listener.onInAppPurchaseSetupFinished(started);
			}
		});
	}

	public void setOnInAppPurchaseListener(OnInAppPurchaseListener listener) {
		_listener = listener;
	}

	public void loadIABPurchaseInfo(ArrayList<String> purchaseIDs) {
		if (!started) return;
		if (!com.telnetro.system.Environment.isSigned(activity.getBaseContext()) || Globals.TEST_ENVIRONMENT) {
			// This clears the caller's own list in place, so afterwards it holds only the test
			// SKU.
			purchaseIDs.clear();
			purchaseIDs.add(_ANDROID_TEST_PURCHASE);
		}
		// Emptying the list means every SKU in this load gets a fresh entry, not an update of one
		// from an earlier load.
		if (inAppPurchases == null)
			inAppPurchases = new ArrayList<InAppPurchase>();
		else
			inAppPurchases.clear();
		_loadIAPInfo(purchaseIDs, 0);
	}

	/**
	 * Handles one block of 15 SKUs, then recurses from the query callback. For example, with 32
	 * IDs blocks 0, 1 and 2 cover indexes 0-14, 15-29 and 30-31; block 3 starts at 45, which is at
	 * least 32, so the finished callback fires.
	 */
	private void _loadIAPInfo(final ArrayList<String> purchaseIDs, final int blockindex) {
		final ArrayList<String> skus = new ArrayList<String>();
		int startindex = blockindex * 15;
		if (startindex >= purchaseIDs.size()) {
			if (_listener != null)
				_listener.onInAppPurchaseInventoryFinished(purchaseIDs);
			return;
		} else {
			for (int n = blockindex * 15; n < (blockindex * 15) + 15 && n < purchaseIDs.size(); n++) {
				skus.add(purchaseIDs.get(n));
			}
			if(_listener != null)
				_listener.onInAppPurchaseInventoryProgress(purchaseIDs.size(), blockindex * 15);
		}
		// Any exception while starting the query is caught and dropped, which ends the chain
		// without a finished or error callback.
		try {
			iabHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					// Have we been disposed of in the meantime? If so, quit.

					if (iabHelper == null) return;
					// Clears the helper's in-progress flag so the consume or the next block's
					// query can start.
					iabHelper.flagEndAsync();

					// A failed block still falls through to the recursion below, so later blocks
					// are queried and the finished callback still fires after the error.
					if (result.isFailure()) {
						Log.e("iab", "onQueryInventoryFinished failure " + result.getMessage() + " > " + result.getResponse());
						if(_listener != null)
							_listener.onInAppPurchaseInventoryError(new Exception(result.getMessage()));
					} else if (result.isSuccess()) {
						//consume all android.test.purchased purchases
						if( (!com.telnetro.system.Environment.isSigned(activity.getBaseContext()) || Globals.TEST_ENVIRONMENT )
					&& inventory.hasPurchase(_ANDROID_TEST_PURCHASE)){
							Purchase purchase = inventory.getPurchase(_ANDROID_TEST_PURCHASE);
							// The consume is started without waiting; its callback only clears the
							// async flag, and the merge and the next block go ahead at once.
							iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener(){
								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result) {
				                    iabHelper.flagEndAsync();				
								}								
							});
						}

						/*
						 * check for each of our purchases if it's already
						 * owned by the user and add it to the purchase details
						 */
						for (String purchaseID : skus) {
							// An existing entry gets only its price and purchased state refreshed.
							// A new entry built without SKU details keeps an empty sku, so later
							// lookups by this SKU will not match it.
							InAppPurchase inapp = getInAppPurchaseFromSKU(purchaseID);
							if (inapp == null) {
								inapp = new InAppPurchase(inventory, purchaseID);
								inAppPurchases.add(inapp);
							} else {
							    SkuDetails skuDetails = inventory.getSkuDetails(purchaseID);
							    if (skuDetails != null) {
					                inapp.price = skuDetails.getPrice();
					                inapp.purchased = inventory.hasPurchase(purchaseID);
							    }				  
							}
						}
					}
					// Moves on to the next block whether this one succeeded or failed.
					_loadIAPInfo(purchaseIDs, blockindex + 1);
				}
			});
		} catch (Exception e) {
		}
	}
	
	@SuppressWarnings("unused")
	private void _testIAP(final ArrayList<String> purchaseIDs) {
	    final ArrayList<String> skus = new ArrayList<String>();
	    skus.add(purchaseIDs.get(0));
	    purchaseIDs.remove(0);
	    iabHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
	        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (iabHelper == null) return;
                iabHelper.flagEndAsync();
	            if (result.isFailure()) {
	                Log.e("iab", skus.get(0) + ": onQueryInventoryFinished failure " + result.getMessage() + " > " + result.getResponse());
	            }
	            
	            if (purchaseIDs.size() > 0) {
	                _testIAP(purchaseIDs);
	            }
	        }
	    });
	}

	@SuppressWarnings("unchecked")
	public InAppPurchase getInAppPurchaseFromSKU(String sku) {
		if (inAppPurchases != null) {
			// Iterates a shallow copy, so entries added to the list during the loop cannot cause a
			// concurrent-modification error; the first match wins, and sku must not be null.
			ArrayList<InAppPurchase> tmpArray = (ArrayList<InAppPurchase>) inAppPurchases.clone();
			for (InAppPurchase iab : tmpArray) {
				if (sku.equals(iab.sku)) {
					return iab;
				}
			}
		}
		return null;
	}
	
	public Bundle getAllPurchasedPurchases() {
		Bundle purchases = new Bundle();
		try {
			// Calls the service directly rather than through the helper; if the remote call
			// throws, the empty Bundle made above is returned.
			purchases = iabHelper.mService.getPurchases(3, activity.getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return purchases;
	}
	
	public Bundle getAllSubscriptionPurchases() {
		Bundle purchases = new Bundle();
		try {
			// Same as the in-app query but for the "subs" type, with the same empty-Bundle result
			// on a remote failure.
			purchases = iabHelper.mService.getPurchases(3, activity.getPackageName(), "subs", null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return purchases;
	}

	public boolean isItemPurchased(String sku) {
		InAppPurchase iab = getInAppPurchaseFromSKU(sku);
		// False both when the SKU is not owned and when no inventory load has produced an entry
		// for it.
		if(iab == null)
			return false;
		return iab.purchased;
	}

	public void purchaseItem(final String sku) {
		final String buySku;
		// Ownership comes from the last inventory load; an owned SKU is reported as purchased at
		// once and no flow is launched.
		if (isItemPurchased(sku)) {
			if(_listener != null)
				_listener.onInAppPurchaseItemPurchased(sku);
		} else {
			if (!com.telnetro.system.Environment.isSigned(activity.getBaseContext()) || Globals.TEST_ENVIRONMENT) {
				buySku = _ANDROID_TEST_PURCHASE;
			} else {
				buySku = sku;
			}
			
			
			//Check if we have a subscription purchase or a SKU purchase
			if(buySku != null && buySku.equals(Globals.SUBSCRIPTION_ID)){
				Log.d("test", "launch subscription flow");
				// The async flag is cleared before launching, whatever operation may still be
				// marked as running.
				iabHelper.flagEndAsync();
				iabHelper.launchSubscriptionPurchaseFlow(
						activity,
						buySku, 
						10001,
						new IabHelper.OnIabPurchaseFinishedListener() {
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase info) {
								// The listener always receives the requested sku rather than
								// buySku, so in test builds the real SKU is reported as bought.
								if (iabHelper == null) return;
								iabHelper.flagEndAsync();
								if (result.isFailure()) {
									Log.e("iab", "failure: " + result.getMessage());
									
									// The user cancelling produces no listener callback at all,
									// response 7 is reported as a success, and any other failure
									// is reported as failed.
									if(result.getResponse() == -1005) {
										//do nothing. User canceled purchase
									}
									else if(result.getResponse() == 7) {
										if(_listener != null) 
											_listener.onInAppPurchaseItemPurchased(sku);
									}
									else {
										if(_listener != null)
											_listener.onInAppPurchaseItemPurchasedFailed(sku);
									}
		
								}
								else {
									// On success, info is dereferenced for logging, so this relies
									// on the helper passing a non-null purchase.
									Log.v("iab", "onIabPurchaseFinished: " + result.getMessage() + ": " + info.toString());
									if(_listener != null)
										_listener.onInAppPurchaseItemPurchased(sku);
								}
							}
						});
			} else {
				iabHelper.flagEndAsync();
				//We have a regular purchase so launch our purchase flow
				iabHelper.launchPurchaseFlow(activity, buySku, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						if (iabHelper == null) return;
						iabHelper.flagEndAsync();
						if (result.isFailure()) {
							Log.d("test", "result is failure");
							Log.e("iab", "failure: " + result.getMessage());
							
							if(result.getResponse() == -1005) {
								//do nothing. User canceled purchase
							}
							else if(result.getResponse() == 7) {
								if(_listener != null) 
									_listener.onInAppPurchaseItemPurchased(sku);
							}
							else {
								if(_listener != null)
									_listener.onInAppPurchaseItemPurchasedFailed(sku);
							}
	
						}
						else {
							Log.v("iab", "onIabPurchaseFinished: " + result.getMessage() + ": " + info.toString());
							if(_listener != null)
								_listener.onInAppPurchaseItemPurchased(sku);
						}
					}
				});
			}

		}
	}

	public void onDestroy() {
		//Clean up in-app purchasing
		iabHelper.flagEndAsync();
		iabHelper.dispose();
		// Nulling the field makes pending callbacks return early, but any later call into this
		// object that uses iabHelper will fail.
		iabHelper = null;
	}
}
