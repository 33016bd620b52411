/*
 * Creates the platform helpers: billing type 1 gives a TBillingGoogle for the activity and any
 * other type gives null, while analytics is always a new TAnalyticsFirebase.
 */
package jp.garrerix.ayakashi;

import android.content.Context;

public class AvgBuilder {
	AvgBuilder() {
	}
	
	public static TBillingBase createBilling(Avg act, final int BILLING_TYPE) {
		TBillingBase billing = null;
		switch (BILLING_TYPE) {
		case 1: // Google Play
			billing = new TBillingGoogle(act);
			break;
		}
		
		return billing;
	}

	public static TAnalyticsBase createAnalytics(Context context) {
		return new TAnalyticsFirebase(context);
	}
}
