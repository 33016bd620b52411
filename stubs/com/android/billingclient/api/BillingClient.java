// Stand-in for Google Play Billing's BillingClient (served only by Google's repository): the two
// constant holders the app reads.
package com.android.billingclient.api;

public class BillingClient {
	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int ERROR = 6;
	}
}
