// Stand-in for Google Play Billing's SkuDetails: a product id and its price text.
package com.android.billingclient.api;

public class SkuDetails {
	final String sku;
	final String price;

	/**
	 * The library's SkuDetails is built from one JSON string instead.
	 */
	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
