/*
 * Wraps a BillingManager to connect to Google Play Billing, fetch prices and start purchases for
 * the items in avg.tBillingItem. create(), also reached through getPay(), builds the manager once
 * and counts as busy until the first purchases update arrives. getDetails() queries prices
 * asynchronously and counts as busy until its callback runs. Purchase updates are saved into
 * tBillingItem and passed to tBillingList when it exists. isBusy covers both pending operations,
 * and responseCode holds the last price query's result.
 */
package jp.garrerix.ayakashi;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import ext.billing.library.BillingManager;
import ext.billing.library.SkuRowData;

import java.util.List;

/**
 * Google Play Billingの実装をwrapper
 */
public class TBillingGoogle extends TBillingBase {
	private Avg avg;
	private BillingManager mBilling;
	int responseCode;
	private boolean isCreate;
	private boolean isDetails;

	TBillingGoogle(Avg avg) {
		this.avg = avg;
		this.isCreate = false;
        this.isDetails = false;
	}
	public void create(){
		// Only the first call builds a manager. clean() nulls it, so the next create() connects
		// again.
		if(mBilling == null)
		{
			isCreate = true;
			mBilling = new BillingManager(avg, avg.tBillingItem.getKey(), false, new BillingManager.BillingUpdatesListener() {
				@Override
				public void onBillingClientSetupFinished() {//セットアップが終わった
				}

				@Override
				public void onConsumeFinished(String token, int result) {//コンシュームの結果を受け取る
				}

				@Override
				public void onPurchasesUpdated(List<Purchase> purchases) {//購入情報が更新された
					boolean isPurchaseUpdate = false;
					for (Purchase purchase : purchases) {
						String sku = purchase.getSku();
						TBillingItem.Item item = avg.tBillingItem.getItemId(sku);
						// Each purchased SKU is mapped to its item and marked purchased. The OR
						// keeps isPurchaseUpdate true if any setPurchased call returned true.
						isPurchaseUpdate |= avg.tBillingItem.setPurchased(item.itemId);
						avg.tBillingItem.save();
					}
					// Ends the busy state that create() started.
					isCreate = false;

					if(avg.tBillingList != null){
						avg.tBillingList.update(isPurchaseUpdate);
					}
				}

				@Override
				public void onError() {//エラーを受け取る
					if(avg.tBillingList != null){
						avg.tBillingList.error();
					}
				}

				@Override
				public void onCancelled() {//課金がキャンセルされた
					if(avg.tBillingList != null){
						avg.tBillingList.cancelled();
					}
				}
			});
		}
	}

	public void clean(){
		mBilling = null;
	}

	@Override
	public void getDetails() {

		// Without a manager nothing is queried, and isDetails is left as it was.
		if(mBilling != null) {
            final TBillingGoogle aThis = this;
            isDetails = true;
			List<String> skuList = avg.tBillingItem.getContentsIdList();
			mBilling.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
					(int responseCode, List<SkuDetails> skuDetailsList) -> {
						aThis.responseCode = responseCode;

						if(responseCode == BillingClient.BillingResponseCode.OK) {
							if(skuDetailsList != null && skuDetailsList.size() > 0 ) {
								for (SkuDetails details : skuDetailsList) {
									SkuRowData row = new SkuRowData(details);

									String contentsId = row.getSku();

									TBillingItem.Item item = aThis.avg.tBillingItem.getItemId(contentsId);

									if(item != null){
										item.price = row.getPrice();
									}
								}
							}
							else {
								// An OK reply with a null or empty list is recorded as ERROR, so
								// isResponseOk() then returns false.
								aThis.responseCode = BillingClient.BillingResponseCode.ERROR;
							}
						}
                        // Cleared on every reply, whether it succeeded or failed, which ends the
                        // busy state.
                        isDetails = false;
					}
			);
		}
	}

	public void purchase(String itemId) {
		String contentsId = avg.tBillingItem.getContentsId(itemId);
		// The item id is mapped to its store SKU before the purchase flow starts.
		mBilling.initiatePurchaseFlow(contentsId, null, BillingClient.SkuType.INAPP);
	}

	public void getPay() {
		create();
	}

	public boolean isBusy(){
		return isCreate || isDetails;
	}

	public int getResponseCode(){
	    return responseCode;
	}

	public boolean isResponseOk(){
		return responseCode == BillingClient.BillingResponseCode.OK ? true : false;
	}

	public void destroy() {
	}
}
