// Stand-in for Google Play Billing's Purchase: one owned product id.
package com.android.billingclient.api;

public class Purchase {
	private final String sku;

	/**
	 * Takes the id itself; the library's Purchase is built from purchase JSON and a signature.
	 */
	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
