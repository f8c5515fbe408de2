/*
 * Connects the game's store interface to the Amazon Appstore in-app purchasing SDK. The
 * constructor registers this object as the SDK listener. GetProduct, BeginPurchase and
 * RestorePurchases send asynchronous SDK requests, and the SDK answers through the on...Response
 * callbacks. Those callbacks fill the shared product and request maps and report each result
 * through context.onRequestStateChanged. Product lookup is polled: GetProduct keeps throwing
 * KD_EAGAIN until an answer for that SKU has been cached. Receipts are kept as JSON strings built
 * by receiptToString, and FinishPurchase reads their receiptId back to report fulfillment.
 */
package com.g5e.amzn;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.CoinsReward;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KDStore implements PurchasingListener, KDNativeStore.Provider {
	/**
	 * Result holder for one purchase or restore; SetState always replaces the state and the text
	 * together, and m_error holds either the receipt JSON or the error text, depending on the
	 * state.
	 */
	static class RequestImpl extends KDNativeStore.Request {
		// -1 until a result has been set
		private int m_state = KD_STORE_PURCHASING;
		// Holds the receipt JSON in states 0 and 2, otherwise the error text
		private String m_error = null;

		/**
		 * Null for restore requests and for unknown purchase responses that arrive without a
		 * receipt.
		 */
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
			// Gives back the same string as GetLocalizedError, so in purchased or restored states
			// this is the receipt JSON.
			return m_error;
		}

		@Override
		public String GetOrderID() throws JSONException {
			// Parses the JSON produced by receiptToString, so the order ID is the Amazon receipt
			// ID.
			return new JSONObject(GetReceipt()).getString("receiptId");
		}

		@Override
		public String GetProductID() {
			return m_productId;
		}

		@Override
		public String GetReceipt() {
			// Only the purchased and restored states expose m_error as a receipt, so error text is
			// never handed out as a receipt.
			switch (m_state)
			{
			case KD_STORE_PURCHASED:
			case KD_STORE_RESTORED:
				return m_error;

			default:
				return null;
			}
		}

		@Override
		public int GetState() {
			return m_state;
		}

		final void SetState(int state, String error_info) {
			m_state = state;
			m_error = error_info;
		}
	}

	static class ProductImpl extends KDNativeStore.Product {
		final Product m_item;

		ProductImpl(Product item) {
			m_item = item;
		}

		@Override
		public String GetCurrencyCode() {
			// The Amazon product only supplies a formatted price string here, so no currency code
			// is reported.
			return null;
		}

		@Override
		public String GetID() {
			return m_item.getSku();
		}

		@Override
		public String GetIconURL() {
			return m_item.getSmallIconUrl();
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
			CoinsReward model = m_item.getCoinsReward();
			// Products without a coins reward report an amount of 0.
			return model != null ? model.getAmount() : 0;
		}
	}

	private final KDNativeStore.Context context;
	/**
	 * SKUs whose product-data query has been sent but not yet answered, used so GetProduct sends
	 * at most one query per SKU.
	 */
	final Set<String> m_ProductRequests = new HashSet<>();
	/**
	 * A present key means the SDK answered for that SKU; a null value marks it unavailable.
	 */
	final Map<String, ProductImpl> m_Products = new HashMap<>();
	/**
	 * Lets the callbacks find the request object handed to the caller by the RequestId the SDK
	 * returned.
	 */
	final Map<RequestId, RequestImpl> m_Requests = new HashMap<>();

	public KDStore(KDNativeStore.Context ctx) {
		context = ctx;

		// Registration comes before any PurchasingService call so that the responses to those
		// calls reach this object.
		PurchasingService.registerListener(ctx.getNative().getActivity(), this);
	}
	@Override
	public void Close() {
	}

	@Override
	public String GetAppLink() {
		return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getNative().getActivity().getPackageName();
	}

	@Override
	public KDNativeStore.Product GetProduct(String productID) {
		// The first call for an unknown SKU sends a one-SKU query and throws 5. Later calls keep
		// throwing 5 without sending another query until the response arrives, or fails.
		if (!m_Products.containsKey(productID)) {
			if (!m_ProductRequests.contains(productID)) {
				Set<String> skus = new HashSet<>();
				skus.add(productID);
				PurchasingService.getProductData(skus);
				m_ProductRequests.add(productID);
			}
			throw new KDNativeError(KDNativeError.KD_EAGAIN);
		}

		// A null entry marks an unavailable SKU
		ProductImpl item = m_Products.get(productID);
		if (item == null) {
			throw new KDNativeError(KDNativeError.KD_ENOENT);
		}
		return item;
	}

	@Override
	public String GetTitle() {
		return "Amazon Appstore";
	}

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product_info) {
		// The request starts in the purchasing state and is updated in onPurchaseResponse once a
		// response with this RequestId arrives.
		RequestId requestId = PurchasingService.purchase(product_info.GetID());
		RequestImpl request = new RequestImpl(product_info.GetID());
		m_Requests.put(requestId, request);
		return request;
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request request, boolean consume) {
		// Only purchased or restored requests carry a receipt, so the others return silently; the
		// consume flag is not used and every receipt is reported as FULFILLED.
		String receipt = request.GetReceipt();
		if (receipt == null) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(receipt);
			PurchasingService.notifyFulfillment(obj.optString("receiptId", null), FulfillmentResult.FULFILLED);
		}
		catch (Throwable e) {
			e.printStackTrace();
			// Any JSON or SDK failure is printed and turned into KD_ENO_DATA.
			throw new KDNativeError(KDNativeError.KD_ENO_DATA);
		}
	}

	@Override
	public KDNativeStore.Request RestorePurchases() {
		// Passing true asks the SDK for the whole purchase history, not just the changes since the
		// last query.
		RequestId id = PurchasingService.getPurchaseUpdates(true);
		// This request stands for the restore as a whole; each restored receipt is reported
		// through a separate request in onPurchaseUpdatesResponse.
		RequestImpl request = new RequestImpl(null);
		m_Requests.put(id, request);
		return request;
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		// A failed answer names no SKU, so each pending SKU is asked again on its next GetProduct.
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
			// Clearing the pending set means the next GetProduct for any SKU sends a fresh query.
			m_ProductRequests.clear();
			return;
		}

		for (Map.Entry<String, Product> product : response.getProductData().entrySet()) {
			String sku = product.getKey();
			m_Products.put(sku, new ProductImpl(product.getValue()));
			m_ProductRequests.remove(sku);
		}

		for (String sku : response.getUnavailableSkus()) {
			// Unavailable SKUs are cached as null so GetProduct throws KD_ENOENT instead of
			// querying again.
			m_Products.put(sku, null);
			m_ProductRequests.remove(sku);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		RequestId requestId = response.getRequestId();
		// A response with an unknown RequestId gets a request built from the receipt's SKU, if it
		// has a receipt.
		if (!m_Requests.containsKey(requestId)) {
			m_Requests.put(requestId, new RequestImpl(response.getReceipt() != null ? response.getReceipt().getSku() : null));
		}

		RequestImpl request = m_Requests.get(requestId);
		// The listener is only notified when the state changes; for example, a second
		// ALREADY_PURCHASED response for a request already in the failed state triggers no new
		// notification.
		int old_state = request.GetState();

		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			// The receipt JSON goes into m_error, where GetReceipt finds it.
			request.SetState(KD_STORE_PURCHASED, receiptToString(response.getReceipt(), response.getUserData()));
			break;

		case ALREADY_PURCHASED:
			request.SetState(KD_STORE_FAILED, "Failure to purchase since item is already owned");
			break;

		default:
			// Every status other than SUCCESSFUL and ALREADY_PURCHASED is reported as a cancel
			// with the context's "purchase_canceled" text.
			request.SetState(KD_STORE_CANCELED, context.getString("purchase_canceled"));
			break;
		}

		if (old_state != request.GetState()) {
			context.onRequestStateChanged(request);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		RequestId requestId = response.getRequestId();
		if (!m_Requests.containsKey(requestId)) {
			m_Requests.put(requestId, new RequestImpl(null));
		}

		RequestImpl request = m_Requests.get(requestId);

		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			// Canceled receipts are skipped; each remaining receipt is reported as its own
			// restored request carrying the SKU, and these requests are not kept in m_Requests.
			for (Receipt receipt : response.getReceipts()) {
				if (receipt.isCanceled()) {
					continue;
				}

				RequestImpl local_request = new RequestImpl(receipt.getSku());
				local_request.SetState(KD_STORE_RESTORED, receiptToString(receipt, response.getUserData()));
				context.onRequestStateChanged(local_request);
			}

			if (response.hasMore()) {
				m_Requests.remove(requestId);
				// The next page comes back under a new RequestId, so the same restore request is
				// moved to that key, and its state stays unchanged until the last page.
				m_Requests.put(PurchasingService.getPurchaseUpdates(false), request);
			}
			else {
				// After the last page the restore request is marked restored with no receipt.
				request.SetState(KD_STORE_RESTORED, null);
			}
			break;

		default:
			request.SetState(KD_STORE_CANCELED, context.getString("purchase_canceled"));
			break;
		}

		// For a package name ending in ".amzn.full", for example "x.amzn.full", a restored request
		// for "x.amzn.full.unlock" is reported after every updates response, whatever its status.
		if (context.getNative().getActivity().getPackageName().endsWith(".amzn.full")) {
			RequestImpl full = new RequestImpl(context.getNative().getActivity().getPackageName() + ".unlock");
			full.SetState(KD_STORE_RESTORED, null);
			context.onRequestStateChanged(full);
		}

		// The restore request is reported on every page, including pages where its state has not
		// changed.
		context.onRequestStateChanged(request);
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {

	}

	/**
	 * Returns null without a receipt; otherwise user must be non-null, and the values are inserted
	 * as-is, giving for example
	 * {"iapVersion":"2.0","sandbox":false,"userId":"u1","productId":"coins100","receiptId":"r1"}.
	 */
	private String receiptToString(Receipt receipt, UserData user) {
		if (receipt == null) {
			return null;
		}
		return String.format("{\"iapVersion\":\"2.0\",\"sandbox\":%s,\"userId\":\"%s\",\"productId\":\"%s\",\"receiptId\":\"%s\"}",
				"SANDBOX".equals(LicensingService.getAppstoreSDKMode()), user.getUserId(), receipt.getSku(), receipt.getReceiptId());
	}
}
