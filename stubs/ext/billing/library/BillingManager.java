// Stand-in for the billing sample library's BillingManager, with no store behind it. It answers
// unpaid: it connects at once and reports the products owned (none, unless a test called own()),
// prices products from its own small catalogue, and answers a purchase of a product not owned
// with onCancelled(). Callbacks arrive on the main looper, as the real library's do.
// own() and clearOwned() are for tests only.
package ext.billing.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BillingManager {
	public interface BillingUpdatesListener {
		void onBillingClientSetupFinished();
		void onConsumeFinished(String token, int result);
		void onPurchasesUpdated(List<Purchase> purchases);
		void onError();
		void onCancelled();
	}

	public interface SkuDetailsResponseListener {
		void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
	}

	/** The products the store sells, with their price text. */
	private static final Map<String, String> catalogue = new TreeMap<>();
	static {
		catalogue.put("ayakashi_full", "¥1,200");
		catalogue.put("ayakashi_extra", "¥480");
	}
	private static final Set<String> owned = Collections.synchronizedSet(new HashSet<String>());

	/** Marks a product as owned; only tests call it. */
	public static void own(String sku) {
		owned.add(sku);
	}

	/** Forgets every product marked owned, so no other test sees it; only tests call it. */
	public static void clearOwned() {
		owned.clear();
	}

	private final BillingUpdatesListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BillingManager(Activity activity, String base64PublicKey, boolean debug, BillingUpdatesListener listener) {
		this.listener = listener;
		handler.post(() -> {
			listener.onBillingClientSetupFinished();
			listener.onPurchasesUpdated(ownedPurchases(null));
		});
	}

	private static List<Purchase> ownedPurchases(String only) {
		List<Purchase> list = new ArrayList<>();
		synchronized (owned) {
			for (String sku : owned) {
				if (only == null || only.equals(sku)) list.add(new Purchase(sku));
			}
		}
		return list;
	}

	/**
	 * itemType is ignored; Play Billing returns only products of the type asked.
	 */
	public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : skuList) {
			String price = catalogue.get(sku);
			if (price != null) details.add(new SkuDetails(sku, price));
		}
		handler.post(() -> listener.onSkuDetailsResponse(BillingClient.BillingResponseCode.OK, details));
	}

	/**
	 * No purchase screen opens, unlike the library's, which launches Play's; oldSkus and
	 * billingType are ignored.
	 */
	public void initiatePurchaseFlow(String skuId, ArrayList<String> oldSkus, String billingType) {
		handler.post(() -> {
			List<Purchase> bought = ownedPurchases(skuId);
			if (bought.isEmpty()) listener.onCancelled();
			else listener.onPurchasesUpdated(bought);
		});
	}
}
