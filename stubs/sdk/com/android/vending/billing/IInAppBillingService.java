/*
 * Stand-in for the Google Play in-app billing v3 service interface
 * (com.android.vending.billing.IInAppBillingService, generated from its AIDL file), with the member the
 * app calls. The billing stand-in IabHelper implements it.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {

	/** Owned SKUs of the type ("inapp" or "subs") in INAPP_PURCHASE_ITEM_LIST, their purchase data in INAPP_PURCHASE_DATA_LIST. */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
}
