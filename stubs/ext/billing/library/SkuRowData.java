// Stand-in for the billing sample library's SkuRowData: the row the store list shows for a product.
package ext.billing.library;

import com.android.billingclient.api.SkuDetails;

public class SkuRowData {
	private final SkuDetails details;

	public SkuRowData(SkuDetails details) {
		this.details = details;
	}

	public String getSku() {
		return details.getSku();
	}

	public String getPrice() {
		return details.getPrice();
	}
}
