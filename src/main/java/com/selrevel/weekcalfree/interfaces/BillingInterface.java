/*
 * Contract for checking and buying subscriptions and one-time purchases by SKU.
 */
package com.selrevel.weekcalfree.interfaces;

public interface BillingInterface
{
	boolean checkSubscription(String subscriptionSKU);
	void buySubscription();
	
	void buyPurchase(String sku);
	boolean checkPurchased(String sku);
}
