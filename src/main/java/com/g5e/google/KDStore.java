/*
 * Connects the game's store interface to the Google Play Billing client, building on KDStoreBase
 * for the context, the public key, the subscription groups and the response-code helpers. The
 * constructor starts the billing connection, and once setup finishes, a restore of existing
 * purchases runs on the UI thread. Purchases reported by the billing client are moved to the UI
 * thread, checked against the public key and matched by SKU to the requests in m_Requests, and
 * each result is then reported through m_Context.onRequestStateChanged. GetProduct is polled: it
 * throws KD_EAGAIN until the asynchronous SKU-details query has answered.
 */
package com.g5e.google;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASING;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KDStore extends KDStoreBase implements BillingClientStateListener, PurchasesUpdatedListener {
	/**
	 * Holds either a Purchase or an error text; the two SetState overloads keep them apart by
	 * clearing the other one.
	 */
	static class RequestImpl extends KDNativeStore.Request {
		private Purchase m_data;
		// -1 until a result has been set
		private int m_state = KD_STORE_PURCHASING;
		private String m_error = null;

		final String m_productId;

		RequestImpl(String product_id) {
			m_productId = product_id;
		}

		@Override
		public String GetLocalizedError() {
			return m_error;
		}

		@Override
		public Object GetNativeObject() {
			return m_data;
		}

		@Override
		public String GetOrderID() {
			// GetOrderID, GetReceipt and GetQuantity read m_data, so they need a request that was
			// last set through the Purchase overload.
			return m_data.getOrderId();
		}

		@Override
		public String GetProductID() {
			return m_productId;
		}

		@Override
		public String GetReceipt() {
			return m_data.getOriginalJson();
		}

		@Override
		public int GetState() {
			return m_state;
		}

		final void SetState(int state, String error_info) {
			m_state = state;
			m_error = error_info;
			m_data = null;
		}

		final void SetState(int state, Purchase data) {
			m_state = state;
			m_error = null;
			m_data = data;
		}

		@Override
		public int GetQuantity() {
			return m_data.getQuantity();
		}
	}

	static class ProductImpl extends KDNativeStore.Product {
		final SkuDetails m_item;

		ProductImpl(SkuDetails item) {
			m_item = item;
		}

		@Override
		public String GetCurrencyCode() {
			return m_item.getPriceCurrencyCode();
		}

		@Override
		public String GetID() {
			return m_item.getSku();
		}

		@Override
		public String GetIconURL() {
			return m_item.getIconUrl();
		}

		@Override
		public String GetLocalizedDescription() {
			return m_item.getDescription();
		}

		@Override
		public String GetLocalizedPrice() {
			return m_item.getPrice();
		}

		@Override
		public String GetLocalizedTitle() {
			return m_item.getTitle();
		}

		@Override
		public Object GetNativeObject() {
			return m_item;
		}

		@Override
		public int GetRewardAmount() {
			// No reward amount is read from SkuDetails, so it is always 0.
			return 0;
		}
	}

	/**
	 * A key with a null value marks a query still in flight; a non-null value is the query's
	 * result, which GetProduct reads and removes once.
	 */
	final Map<String, BillingResult> m_ProductRequests = new HashMap<>();
	final Map<String, ProductImpl> m_Products = new HashMap<>();
	/**
	 * Keyed by SKU, so a new purchase of the same product replaces the earlier request; the
	 * restore request is kept under the null key.
	 */
	final Map<String, RequestImpl> m_Requests = new HashMap<>();

	private BillingClient m_BillingClient;

	public KDStore(KDNativeStore.Context context) throws JSONException {
		super(context);
		m_BillingClient = BillingClient.newBuilder(context.getNative().getActivity()).setListener(this).enablePendingPurchases().build();
		// setListener(this) routes purchase results to onPurchasesUpdated, and startConnection
		// reports to onBillingSetupFinished.
		m_BillingClient.startConnection(this);
	}
	@Override
	public void Close() {
		m_BillingClient.endConnection();
		// No other store call may follow Close, since the client is gone.
		m_BillingClient = null;
		super.Close();
	}

	@Override
	public KDNativeStore.Product GetProduct(String productID) {
		if (!m_Products.containsKey(productID)) {
			// A null value marks a query still in flight
			BillingResult result = m_ProductRequests.get(productID);
			if (result != null) {
				m_ProductRequests.remove(productID);

				// As the check shows, 0 means success; an OK answer that brought no details for
				// this SKU leaves it out of m_Products, so the call after this one sends a fresh
				// query.
				int error = getResponseErr(result.getResponseCode());
				if (error != 0) {
					System.err.println("[KDStore] GetProduct: " + result.getDebugMessage());
					throw new KDNativeError(error);
				}
			}
			else if (!m_ProductRequests.containsKey(productID)) {
				// guessSkuType picks the in-app or subscription type from the product ID alone.
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setType(guessSkuType(productID))
						.setSkusList(Collections.singletonList(productID));
				// The placeholder goes in before the async call, so repeated calls made while
				// waiting send no duplicate query.
				m_ProductRequests.put(productID, null);
				m_BillingClient.querySkuDetailsAsync(params.build(), (queryResult, skuDetailsList) -> {
					// The result is stored even when the list is null, so GetProduct can report
					// the error on its next call.
					m_ProductRequests.put(productID, queryResult);
					if (skuDetailsList == null) {
						return;
					}

					for (SkuDetails sku : skuDetailsList) {
						m_Products.put(sku.getSku(), new ProductImpl(sku));
					}
				});
			}

			throw new KDNativeError(KDNativeError.KD_EAGAIN);
		}

		ProductImpl item = m_Products.get(productID);
		if (item == null) {
			throw new KDNativeError(KDNativeError.KD_ENOENT);
		}
		return item;
	}

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product_info) {
		// The product must come from this provider, because its native object is cast to
		// SkuDetails.
		BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails((SkuDetails) product_info.GetNativeObject());

		// An owned subscription from the same group is replaced by the new one
		m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchaseList) -> {
			// With no group for this product, or no subscription list, no replacement is set up.
			ArrayList<String> group = findStringGroup(m_SubscriptionGroups, product_info.GetID());
			if (group != null && purchaseList != null) {
				for (Purchase purchase : purchaseList) {
					String purchased_sku = purchase.getSkus().get(0);

					// Only the first SKU of each purchase is compared; the product itself and SKUs
					// outside its group are skipped, and the first match found is replaced.
					if (purchased_sku.equals(product_info.GetID()) || !group.contains(purchased_sku)) {
						continue;
					}

					BillingFlowParams.SubscriptionUpdateParams.Builder opts = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
					opts.setOldSkuPurchaseToken(purchase.getPurchaseToken());

					params.setSubscriptionUpdateParams(opts.build());
					break;
				}
			}

			// The billing flow is launched inside this callback, after the subscription query,
			// whatever that query returned.
			result = m_BillingClient.launchBillingFlow(m_Context.getNative().getActivity(), params.build());

			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				// A launch failure goes through the normal update path with no purchases, which
				// marks every request still in the purchasing state as canceled or failed.
				onPurchasesUpdated(result, null);
			}
		});

		// The request is returned before the flow starts, and its result comes later through
		// onPurchasesUpdated.
		RequestImpl request = new RequestImpl(product_info.GetID());
		m_Requests.put(product_info.GetID(), request);
		return request;
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request request, boolean consume) {
		// Only requests set with a Purchase have a native object; the others are ignored.
		Purchase purchase = (Purchase) request.GetNativeObject();
		if (purchase == null) {
			return;
		}

		// Acknowledging keeps the item owned, while consuming lets it be bought again; failures of
		// either are only logged, and the caller is not told.
		if (!consume) {
			AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			m_BillingClient.acknowledgePurchase(ack, result -> {
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					System.err.println("[KDStore] onAcknowledgePurchaseResponse: " + result.getDebugMessage());
				}
			});
		}
		else {
			ConsumeParams consume_params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			m_BillingClient.consumeAsync(consume_params, (result, purchaseToken) -> {
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					System.err.println("[KDStore] onConsumeResponse: " + result.getDebugMessage());
				}
			});
		}
	}

	@Override
	public KDNativeStore.Request RestorePurchases() {
		RequestImpl request = new RequestImpl(null);

		// Subscriptions are queried first and in-app items second, chained so the request only
		// finishes after both queries.
		m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subsPurchases) -> {
			// A failed subscription query is ignored, and the in-app query still runs.
			if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				onPurchasesUpdated(subsResult, subsPurchases);
			}

			m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inAppResult, inAppPurchases) -> {
				int responseCode = inAppResult.getResponseCode();
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					onPurchasesUpdated(inAppResult, inAppPurchases);
					// The cast selects the String overload, which clears any purchase data.
					request.SetState(KD_STORE_RESTORED, (String) null);
				}
				else {
					request.SetState(KD_STORE_FAILED, getResponseDesc(responseCode));
				}

				m_Context.onRequestStateChanged(request);
			});
		});

		// Stored under the null key, so a later restore replaces this entry.
		m_Requests.put(null, request);

		return request;
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Runs after every setup result without inspecting it, and posts the restore to the UI
		// thread.
		m_Context.getNative().getActivity().runOnUiThread(() -> {
			RestorePurchases();
		});
	}

	@Override
	public void onBillingServiceDisconnected() {
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Results are posted to the UI thread, including the failures that BeginPurchase passes
		// from its billing callback.
		m_Context.getNative().getActivity().runOnUiThread(() -> {
			onPurchasesUpdatedImpl(billingResult, purchases);
		});
	}

	private void onPurchasesUpdatedImpl(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();

		if (responseCode == BillingClient.BillingResponseCode.OK) {
			if (purchases == null) {
				return;
			}

			for (Purchase purchase : purchases) {
				// The first SKU is the key used to match a waiting request.
				String sku = purchase.getSkus().get(0);
				// Pending purchases are skipped until they reach the PURCHASED state.
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					continue;
				}

				RequestImpl request = m_Requests.get(sku);
				// A purchase with no waiting request, such as one found by RestorePurchases, gets
				// a new restored request stored under its SKU.
				if (request == null) {
					request = new RequestImpl(sku);
					request.SetState(KD_STORE_RESTORED, purchase);
					m_Requests.put(sku, request);
				}

				try {
					// Any Throwable from verifyPurchase puts the request in state 1 with its
					// message. A BeginPurchase request still at -1 becomes 0, and a request
					// created just above, already at 2, stays 2.
					verifyPurchase(m_PublicKey, purchase.getOriginalJson(), purchase.getSignature());
					// A pending purchase becomes state 0, anything else is treated as restored (2)
					request.SetState(request.GetState() != -1 ? 2 : 0, purchase);
				}
				catch (Throwable x) {
					x.printStackTrace();
					request.SetState(1, x.getLocalizedMessage());
				}

				// Every purchased purchase is reported, even if its state did not change.
				m_Context.onRequestStateChanged(request);
			}
		}
		else {
			for (RequestImpl request : m_Requests.values()) {
				// One error result hits every request still waiting, including a restore request
				// under the null key.
				if (request.GetState() != KD_STORE_PURCHASING) {
					continue;
				}

				if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
					request.SetState(KD_STORE_CANCELED, getResponseDesc(responseCode));
				}
				else {
					request.SetState(KD_STORE_FAILED, getResponseDesc(responseCode));
				}

				m_Context.onRequestStateChanged(request);
			}
		}
	}
}
