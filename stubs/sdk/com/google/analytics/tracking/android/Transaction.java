/*
 * Stand-in for Google Analytics v2's e-commerce transaction (com.google.analytics.tracking.android.Transaction).
 * The stand-in Tracker sends nothing, so a transaction keeps nothing either.
 */
package com.google.analytics.tracking.android;

public class Transaction {

	public static class Builder {
		public Builder(String transactionId, long totalCostInMicros) {
		}

		public Builder setAffiliation(String affiliation) {
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			return this;
		}

		public Transaction build() {
			return new Transaction();
		}
	}

	public static class Item {

		public static class Builder {
			public Builder(String sku, String name, long priceInMicros, long quantity) {
			}

			public Item build() {
				return new Item();
			}
		}
	}

	public void addItem(Item item) {
	}
}
