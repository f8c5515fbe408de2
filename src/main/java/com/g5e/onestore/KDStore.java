/*
 * Adapts the ONEstore in-app billing client to the KDNativeStore provider interface: it looks up
 * products, runs purchase flows, consumes finished purchases and restores owned ones. The
 * constructor connects the client, and the connection listener then checks billing support; until
 * that answer arrives, lookups report KD_EAGAIN and restores are held back. Consume and
 * purchase-query calls run one at a time through a dependent queue, where each listener must call
 * OnDependentExecuteDone to start the next task. Receipts awaiting consumption are kept in shared
 * preferences, so a consume lost to a crash or an error is retried once billing is confirmed on
 * the next connection.
 */
package com.g5e.onestore;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener
{
	private static final String StoreLogID = "KDStore[ONEstore]";
	private static final int API_VERSION = 5;
	private static final int BILLING_STATE_NONE = 0;
	private static final int BILLING_STATE_AVAILABLE = 1;
	private static final int BILLING_STATE_UNAVAILABLE = 2;

	private final KDNativeStore.Context m_Context;
	private final PurchaseClient m_PurchaseClient;
	/**
	 * Stays NONE until KDBillingSupportedListener reports a result; a SERVICE_UNAVAILABLE answer
	 * keeps it NONE while the check is retried.
	 */
	private int m_BillingStatus = BILLING_STATE_NONE;
	/**
	 * Keys are raw receipt strings that were sent for consumption but not yet confirmed; the
	 * boolean values are never read.
	 */
	private final SharedPreferences m_UnfinishedPurchases;
	/**
	 * Holds a restore asked for before the billing check finished; it is started or failed once
	 * the check completes.
	 */
	private RequestImpl m_PendedRestore = null;
	/**
	 * The task at index 0 is the one running; it stays in the list until its listener calls
	 * OnDependentExecuteDone.
	 */
	private final ArrayList<Runnable> m_DependentQueue = new ArrayList<>();
	private boolean m_IsDependentQueueActive = false;
	/**
	 * Product IDs waiting for a query; a non-empty list means a query is in flight, so at most one
	 * runs at a time.
	 */
	private final ArrayList<String> m_ProductRequests = new ArrayList<>();
	/**
	 * A key mapped to null marks a product the store reported as unknown, which GetProduct turns
	 * into KD_ENOENT rather than a new query.
	 */
	private final Map<String, ProductImpl> m_Products = new HashMap<>();
	/**
	 * Maps activity request codes to purchases so onActivityResult can find the request; entries
	 * are never removed, so a reused code overwrites the older entry.
	 */
	private final Map<Integer, RequestImpl> m_Requests = new HashMap<>();
	private String m_PublicKey;
	private String m_AppID;

	private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
	private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
	/**
	 * Starts at the upper bound so the first generateRequestId call wraps to
	 * ACTIVITY_REQUEST_CODE_FIRST.
	 */
	private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

	public KDStore(KDNativeStore.Context context)
	{
		m_Context = context;
		// The file name is derived from the class name, so pending receipts survive app restarts
		// and are read back in KDBillingSupportedListener.onSuccess.
		m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", Context.MODE_PRIVATE);
		JSONObject config = m_Context.getConfig();
		if (config != null)
		{
			m_PublicKey = config.optString("RSA_KEY");
			m_AppID = config.optString("PID");
		}
		else
		{
			Log.e(StoreLogID, "No config for ONEstore service");
		}
		// If config was missing, the client is built with a null public key.
		m_PurchaseClient = new PurchaseClient(m_Context.getNative().getActivity(), m_PublicKey);
		// Registration must come before a purchase flow starts, or its activity result would not
		// reach onActivityResult.
		m_Context.getNative().onResultListeners.add(this);
		m_PurchaseClient.connect(new KDServiceConnectionListener(this));
	}

	@Override
	public void Close()
	{
		m_PurchaseClient.terminate();
		m_Context.getNative().onResultListeners.remove(this);
	}

	@Override
	public String GetTitle()
	{
		return "ONE Store";
	}

	@Override
	public String GetAppLink()
	{
		return "http://onesto.re/" + m_AppID;
	}

	@Override
	public KDNativeStore.Product GetProduct(String productID)
	{
		// Answers from the cache, or else queues a query and throws KD_EAGAIN so the caller
		// retries later. Before the billing check finishes it throws KD_EAGAIN, and when billing
		// is unavailable it throws KD_ENOSYS.
		if (!m_Products.containsKey(productID))
		{
			switch (m_BillingStatus)
			{
				case BILLING_STATE_NONE:
					throw new KDNativeError(KDNativeError.KD_EAGAIN);
				case BILLING_STATE_UNAVAILABLE:
					throw new KDNativeError(KDNativeError.KD_ENOSYS);
			}
			if (!m_ProductRequests.contains(productID))
			{
				m_ProductRequests.add(productID);
				// Only the first queued ID starts a query; later IDs wait until
				// KDQueryProductsListener.TryRequestNextProduct sends them one by one.
				if (m_ProductRequests.size() == 1)
				{
					ArrayList<String> productIDList = (ArrayList<String>)m_ProductRequests.clone();
					m_PurchaseClient.queryProductsAsync(API_VERSION, productIDList,
							IapEnum.ProductType.ALL.getType(), new KDQueryProductsListener(productID, this));
				}
			}
			// Thrown even on the call that started the query, because the answer arrives
			// asynchronously.
			throw new KDNativeError(KDNativeError.KD_EAGAIN);
		}
		KDNativeStore.Product product = m_Products.get(productID);
		if (product == null)
		{
			throw new KDNativeError(KDNativeError.KD_ENOENT);
		}
		return product;
	}

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product)
	{
		// The flow ID doubles as the activity request code, which is how onActivityResult maps the
		// result back to this request.
		int flowID = generateRequestId();
		RequestImpl request = new RequestImpl(product.GetID());
		m_Requests.put(flowID, request);
		m_PurchaseClient.launchPurchaseFlowAsync(API_VERSION, m_Context.getNative().getActivity(), flowID,
				product.GetID(), "", IapEnum.ProductType.ALL.getType(), "", "", false, new KDPurchaseFlowListener(request, this));
		return request;
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request request, boolean finalizeOnServer)
	{
		// A receipt exists only for PURCHASED or RESTORED requests that carry purchase data;
		// anything else is ignored.
		String receipt = request.GetReceipt();
		if (receipt == null)
		{
			return;
		}
		// The receipt is persisted with commit before the consume is queued, so a crash before
		// confirmation leaves it for retry on the next connection.
		m_UnfinishedPurchases.edit().putBoolean(receipt, true).commit();
		DependentExecute(() -> m_PurchaseClient.consumeAsync(API_VERSION, ((RequestImpl)request).GetPurchaseData(), new KDConsumeListener(receipt, this)));
	}

	@Override
	public KDNativeStore.Request RestorePurchases()
	{
		RequestImpl request = new RequestImpl(null);
		// While billing status is unknown, the request is parked, and a later call replaces the
		// parked one. In either known state the IN_APP query is queued.
		if (m_BillingStatus == BILLING_STATE_NONE)
		{
			m_PendedRestore = request;
		}
		else
		{
			DependentExecute(() -> m_PurchaseClient.queryPurchasesAsync(API_VERSION, IapEnum.ProductType.IN_APP.getType(), new KDQueryPurchaseListener(request, this)));
		}
		return request;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Accepts only codes from generateRequestId, in the range 2222 to 3332 inclusive; results
		// for other activities pass through untouched.
		if (requestCode < ACTIVITY_REQUEST_CODE_FIRST || requestCode >= ACTIVITY_REQUEST_CODE_LAST)
		{
			return;
		}

		RequestImpl request = m_Requests.get(requestCode);
		try
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// On success the intent goes to the purchase client, whose outcome reaches
				// KDPurchaseFlowListener; the notification below reports the request's state at
				// that point.
				m_PurchaseClient.handlePurchaseData(data);
			}
			else
			{
				request.SetState(KD_STORE_CANCELED, m_Context.getString("purchase_canceled"));
			}
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			request.SetState(KD_STORE_FAILED, throwable.getLocalizedMessage());
		}
		m_Context.onRequestStateChanged(request);
	}

	/**
	 * Tracks one purchase or restore. State starts as purchasing and is changed only through
	 * SetState by the listeners and onActivityResult.
	 */
	static class RequestImpl extends KDNativeStore.Request
	{
		final String m_ProductID;
		private int m_State = KD_STORE_PURCHASING;
		private PurchaseData m_PurchaseData = null;
		private String m_Error = null;

		@Override
		public Object GetNativeObject()
		{
			return m_PurchaseData;
		}

		RequestImpl(String productID)
		{
			m_ProductID = productID;
		}

		void SetPurchaseData(PurchaseData purchasedData)
		{
			m_PurchaseData = purchasedData;
		}

		PurchaseData GetPurchaseData()
		{
			return m_PurchaseData;
		}

		final void SetState(int state, String error)
		{
			m_State = state;
			m_Error = error;
		}

		@Override
		public String GetOrderID()
		{
			if (m_PurchaseData == null)
			{
				return null;
			}
			return m_PurchaseData.getOrderId();
		}

		@Override
		public String GetProductID()
		{
			return m_ProductID;
		}

		@Override
		public String GetReceipt()
		{
			// PURCHASED or RESTORED with null purchase data falls through to the default and
			// yields null.
			switch (m_State)
			{
				case KD_STORE_PURCHASED:
				case KD_STORE_RESTORED:
					if (m_PurchaseData != null)
					{
						return m_PurchaseData.getPurchaseData();
					}
				default:
					return null;
			}
		}

		@Override
		public int GetState()
		{
			return m_State;
		}

		@Override
		public String GetLocalizedError()
		{
			return m_Error;
		}
	}

	/**
	 * Wraps a store ProductDetail; the store supplies no currency code, icon, description or
	 * reward, so those getters return null or 0.
	 */
	static class ProductImpl extends KDNativeStore.Product
	{
		final ProductDetail m_Product;

		@Override
		public Object GetNativeObject()
		{
			return m_Product;
		}

		ProductImpl(ProductDetail product)
		{
			m_Product = product;
		}

		@Override
		public String GetID()
		{
			return m_Product.getProductId();
		}

		@Override
		public String GetLocalizedTitle()
		{
			return m_Product.getTitle();
		}

		@Override
		public String GetLocalizedPrice()
		{
			return m_Product.getPrice();
		}

		@Override
		public String GetCurrencyCode()
		{
			return null;
		}

		@Override
		public String GetIconURL()
		{
			return null;
		}

		@Override
		public String GetLocalizedDescription()
		{
			return null;
		}

		@Override
		public int GetRewardAmount()
		{
			return 0;
		}
	}

	/**
	 * Cycles through the request-code range: 3333 steps to 3334, which is at or above the bound,
	 * so it wraps to 2222; then 2223 and onward up to 3332 before wrapping again. The counter is
	 * static and shared by every instance.
	 */
	private static int generateRequestId()
	{
		++m_RequestSerialNo;
		if (m_RequestSerialNo >= ACTIVITY_REQUEST_CODE_LAST)
		{
			m_RequestSerialNo = ACTIVITY_REQUEST_CODE_FIRST;
		}
		return m_RequestSerialNo;
	}

	/**
	 * The two service errors map to localized strings from the context; any other result falls
	 * back to its toString text.
	 */
	private String GetErrorDescription(IapResult result)
	{
		if (result == IapResult.RESULT_SERVICE_UNAVAILABLE)
		{
			return m_Context.getString("service_offline");
		}
		if (result == IapResult.RESULT_BILLING_UNAVAILABLE)
		{
			return m_Context.getString("service_unavailable");
		}
		return result.toString();
	}

	/**
	 * Rebuilds PurchaseData from a stored receipt JSON so a consume can be retried without the
	 * original object. Missing fields default to empty or 0, the signature is left empty, and a
	 * parse failure returns null, which callers skip.
	 */
	private static PurchaseData CreatePurchaseDataFromReceipt(String receipt)
	{
		try
		{
			JSONObject json = new JSONObject(receipt);
			return PurchaseData.builder()
					.orderId(json.optString("orderId"))
					.packageName(json.optString("packageName"))
					.productId(json.optString("productId"))
					.purchaseTime(json.optLong("purchaseTime"))
					.purchaseState(json.optInt("purchaseState"))
					.recurringState(json.optInt("recurringState"))
					.purchaseId(json.optString("purchaseId"))
					.developerPayload(json.optString("developerPayload"))
					.signature("")
					.purchaseData(receipt)
					.build();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Must be called exactly once per task started from the queue; it drops the finished head and
	 * runs the next task directly, keeping the queue active until it drains.
	 */
	private void OnDependentExecuteDone()
	{
		m_DependentQueue.remove(0);
		if (m_DependentQueue.isEmpty())
		{
			m_IsDependentQueueActive = false;
		}
		else
		{
			Runnable next = m_DependentQueue.get(0);
			next.run();
		}
	}

	/**
	 * Runs the task at once only when the queue is idle; otherwise it waits for earlier tasks to
	 * signal completion.
	 */
	private void DependentExecute(Runnable task)
	{
		m_DependentQueue.add(task);
		// if DependentExecute was called within a dependent task execution, don't start a new execution yet
		if (m_IsDependentQueueActive)
		{
			return;
		}
		m_IsDependentQueueActive = true;
		task.run();
	}

	/**
	 * Records the outcome on the request only. The caller is notified by onActivityResult, not by
	 * this listener.
	 */
	private static class KDPurchaseFlowListener implements PurchaseClient.PurchaseFlowListener
	{
		private final RequestImpl m_Request;
		private final KDStore m_Store;

		KDPurchaseFlowListener(RequestImpl request, KDStore store)
		{
			m_Request = request;
			m_Store = store;
		}

		@Override
		public void onSuccess(PurchaseData purchaseData)
		{
			m_Request.SetPurchaseData(purchaseData);
			m_Request.SetState(KD_STORE_PURCHASED, null);
		}

		@Override
		public void onError(IapResult result)
		{
			if (result == IapResult.RESULT_USER_CANCELED)
			{
				m_Request.SetState(KD_STORE_CANCELED, m_Store.m_Context.getString("purchase_canceled"));
			}
			else
			{
				m_Request.SetState(KD_STORE_FAILED, m_Store.GetErrorDescription(result));
			}
		}

		@Override
		public void onErrorRemoteException()
		{
			m_Request.SetState(KD_STORE_FAILED, m_Store.m_Context.getString("service_unavailable"));
		}

		@Override
		public void onErrorSecurityException()
		{
			m_Request.SetState(1, "Fatal error");
		}

		@Override
		public void onErrorNeedUpdateException()
		{
			m_Request.SetState(KD_STORE_FAILED, "Need update or install ONEstore service");
			PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
		}
	}

	/**
	 * Runs a restore in two passes: first IN_APP, then AUTO on the same listener. Each found
	 * purchase is reported as a separate restored request, and the restore request itself is
	 * reported only after the second pass or on failure.
	 */
	private static class KDQueryPurchaseListener implements PurchaseClient.QueryPurchaseListener
	{
		private final RequestImpl m_Request;
		private final KDStore m_Store;
		private boolean m_InAppTypeChecked = false;

		KDQueryPurchaseListener(RequestImpl request, KDStore store)
		{
			m_Request = request;
			m_Store = store;
		}

		@Override
		public void onSuccess(List<PurchaseData> purchaseDataList, String continuationKey)
		{
			for (PurchaseData purchaseData : purchaseDataList)
			{
				RequestImpl request = new RequestImpl(purchaseData.getProductId());
				request.SetPurchaseData(purchaseData);
				request.SetState(KD_STORE_RESTORED, null);
				m_Store.m_Context.onRequestStateChanged(request);
			}
			if (m_InAppTypeChecked)
			{
				m_Request.SetState(KD_STORE_RESTORED, null);
				m_Store.m_Context.onRequestStateChanged(m_Request);
				m_Store.OnDependentExecuteDone();
				return;
			}
			m_InAppTypeChecked = true;
			// The AUTO query is queued before the current head is released, so any tasks queued
			// earlier still run first.
			m_Store.DependentExecute(() -> m_Store.m_PurchaseClient.queryPurchasesAsync(API_VERSION, IapEnum.ProductType.AUTO.getType(), this));
			m_Store.OnDependentExecuteDone();
		}

		private void OnFail(String error)
		{
			m_Request.SetState(KD_STORE_FAILED, error);
			m_Store.m_Context.onRequestStateChanged(m_Request);
			m_Store.OnDependentExecuteDone();
		}

		@Override
		public void onErrorRemoteException()
		{
			OnFail(m_Store.m_Context.getString("service_unavailable"));
		}

		@Override
		public void onErrorSecurityException()
		{
			OnFail("Fatal error");
		}

		@Override
		public void onErrorNeedUpdateException()
		{
			OnFail(m_Store.m_Context.getString("service_unavailable"));
			PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
		}

		@Override
		public void onError(IapResult result)
		{
			Log.e(StoreLogID, "QueryPurchaseListener onError, " + result.toString());
			OnFail(m_Store.GetErrorDescription(result));
		}
	}

	/**
	 * Queries one product ID at a time and reuses itself for the next queued ID, updating
	 * m_ProductID to match.
	 */
	private static class KDQueryProductsListener implements PurchaseClient.QueryProductsListener
	{
		private String m_ProductID;
		private final KDStore m_Store;

		KDQueryProductsListener(String productID, KDStore store)
		{
			m_ProductID = productID;
			m_Store = store;
		}

		@Override
		public void onSuccess(List<ProductDetail> productDetailList)
		{
			m_Store.m_ProductRequests.remove(m_ProductID);
			// An empty answer caches null for the requested ID, so later GetProduct calls get
			// KD_ENOENT instead of querying again.
			if (productDetailList.size() == 0)
			{
				m_Store.m_Products.put(m_ProductID, null);
			}
			for (ProductDetail productDetail : productDetailList)
			{
				m_Store.m_Products.put(productDetail.getProductId(),
						new ProductImpl(productDetail));
			}
			TryRequestNextProduct();
		}

		@Override
		public void onErrorRemoteException()
		{
			m_Store.m_ProductRequests.remove(m_ProductID);
			m_Store.m_Products.put(m_ProductID, null);
			TryRequestNextProduct();
		}

		@Override
		public void onErrorSecurityException()
		{
			Log.e(StoreLogID, "QueryProductsListener SecurityException");
			m_Store.m_ProductRequests.remove(m_ProductID);
			m_Store.m_Products.put(m_ProductID, null);
			TryRequestNextProduct();
		}

		@Override
		public void onErrorNeedUpdateException()
		{
			m_Store.m_ProductRequests.remove(m_ProductID);
			PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
		}

		@Override
		public void onError(IapResult result)
		{
			Log.e(StoreLogID, "QueryProductsListener " + m_ProductID + " onError: " + result.toString());
			m_Store.m_ProductRequests.remove(m_ProductID);
			// Only ITEM_UNAVAILABLE caches a negative answer; other errors leave the ID uncached,
			// so the next GetProduct queries it again.
			if (result == IapResult.RESULT_ITEM_UNAVAILABLE)
			{
				m_Store.m_Products.put(m_ProductID, null);
			}
			TryRequestNextProduct();
		}

		private void TryRequestNextProduct()
		{
			if (m_Store.m_ProductRequests.isEmpty())
			{
				return;
			}
			m_ProductID = m_Store.m_ProductRequests.get(0);
			ArrayList<String> productIDList = new ArrayList<>();
			productIDList.add(m_ProductID);
			m_Store.m_PurchaseClient.queryProductsAsync(API_VERSION, productIDList,
					IapEnum.ProductType.ALL.getType(), this);
		}
	}

	/**
	 * Clears the persisted receipt when the store confirms the consume, or when it reports a
	 * security error or that the item is not owned. Other failures keep it for retry on the next
	 * connection.
	 */
	private static class KDConsumeListener implements PurchaseClient.ConsumeListener
	{
		private final String m_Receipt;
		private final KDStore m_Store;

		KDConsumeListener(String receipt, KDStore store)
		{
			m_Receipt = receipt;
			m_Store = store;
		}

		@Override
		public void onSuccess(PurchaseData purchaseData)
		{
			m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();
			m_Store.OnDependentExecuteDone();
		}

		@Override
		public void onErrorRemoteException()
		{
			Log.e(StoreLogID, "ConsumeListener RemoteException");
			m_Store.OnDependentExecuteDone();
		}

		@Override
		public void onErrorSecurityException()
		{
			Log.e(StoreLogID, "ConsumeListener SecurityException");
			m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();
			m_Store.OnDependentExecuteDone();
		}

		@Override
		public void onErrorNeedUpdateException()
		{
			m_Store.OnDependentExecuteDone();
			PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
		}

		@Override
		public void onError(IapResult result)
		{
			Log.e(StoreLogID, "ConsumeListener onError, " + result.toString());
			// The queue is released before any retry; a retry re-enters through DependentExecute
			// after the delay.
			m_Store.OnDependentExecuteDone();
			if (result == IapResult.RESULT_ITEM_NOT_OWNED)
			{
				m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();
				return;
			}
			// Only SERVICE_UNAVAILABLE is retried within this session, every 1000 ms, until it
			// succeeds or fails another way.
			if (result != IapResult.RESULT_SERVICE_UNAVAILABLE)
			{
				return;
			}
			PurchaseData purchaseData = CreatePurchaseDataFromReceipt(m_Receipt);
			if (purchaseData == null)
			{
				return;
			}
			// Handler() binds to the calling thread's Looper, so the retry runs on the thread that
			// delivered this callback.
			new Handler().postDelayed(() ->
					m_Store.DependentExecute(() ->
							m_Store.m_PurchaseClient.consumeAsync(API_VERSION, purchaseData, this)), 1000);
		}
	}

	private static class KDServiceConnectionListener implements PurchaseClient.ServiceConnectionListener
	{
		KDStore m_Store;

		KDServiceConnectionListener(KDStore store)
		{
			m_Store = store;
		}

		/**
		 * A successful connection leads straight into the billing-support check that sets the
		 * store's billing status.
		 */
		@Override
		public void onConnected()
		{
			m_Store.m_PurchaseClient.isBillingSupportedAsync(API_VERSION, new KDBillingSupportedListener(m_Store));
		}

		@Override
		public void onDisconnected()
		{
		}

		@Override
		public void onErrorNeedUpdateException()
		{
			PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
		}
	}

	private static class KDBillingSupportedListener implements PurchaseClient.BillingSupportedListener
	{
		private final KDStore m_Store;

		KDBillingSupportedListener(KDStore store)
		{
			m_Store = store;
		}

		@Override
		public void onSuccess()
		{
			// Status is set first so GetProduct stops throwing KD_EAGAIN. Stored receipts are then
			// queued for consumption ahead of any parked restore.
			m_Store.m_BillingStatus = BILLING_STATE_AVAILABLE;

			for (String receipt : m_Store.m_UnfinishedPurchases.getAll().keySet())
			{
				// A receipt that cannot be parsed is skipped and stays in preferences.
				PurchaseData purchaseData = CreatePurchaseDataFromReceipt(receipt);
				if (purchaseData == null)
				{
					continue;
				}
				m_Store.DependentExecute(() -> m_Store.m_PurchaseClient.consumeAsync(API_VERSION, purchaseData, new KDConsumeListener(receipt, m_Store)));
			}

			if (m_Store.m_PendedRestore == null)
			{
				return;
			}

			RequestImpl request = m_Store.m_PendedRestore;
			m_Store.DependentExecute(() -> m_Store.m_PurchaseClient.queryPurchasesAsync(API_VERSION, IapEnum.ProductType.IN_APP.getType(), new KDQueryPurchaseListener(request, m_Store)));
			m_Store.m_PendedRestore = null;
		}

		/**
		 * Marks billing as unavailable, so GetProduct throws KD_ENOSYS, and fails any parked
		 * restore with the given message.
		 */
		private void OnBillingUnavailable(String error)
		{
			m_Store.m_BillingStatus = BILLING_STATE_UNAVAILABLE;
			if (m_Store.m_PendedRestore == null)
			{
				return;
			}

			m_Store.m_PendedRestore.SetState(KD_STORE_FAILED, error);
			m_Store.m_Context.onRequestStateChanged(m_Store.m_PendedRestore);
			m_Store.m_PendedRestore = null;
		}

		@Override
		public void onError(IapResult result)
		{
			Log.e(StoreLogID, "BillingSupportedListener - OnError: " + result.toString());
			// A temporary outage retries the check after 1000 ms, leaving status at NONE in the
			// meantime.
			if (result == IapResult.RESULT_SERVICE_UNAVAILABLE)
			{
				new Handler().postDelayed(() ->
						m_Store.m_PurchaseClient.isBillingSupportedAsync(API_VERSION, this), 1000);
			}
			else
			{
				OnBillingUnavailable(m_Store.GetErrorDescription(result));
			}
		}

		@Override
		public void onErrorRemoteException()
		{
			OnBillingUnavailable(m_Store.m_Context.getString("service_unavailable"));
			Log.e(StoreLogID, "BillingSupportedListener RemoteException");
		}

		@Override
		public void onErrorSecurityException()
		{
			OnBillingUnavailable("Fatal error");
			Log.e(StoreLogID, "BillingSupportedListener SecurityException");
		}

		@Override
		public void onErrorNeedUpdateException()
		{
			OnBillingUnavailable("Need update or install ONEstore service");
			PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
		}
	}
}
