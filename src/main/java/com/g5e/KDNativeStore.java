/*
 * Store facade for native code: it builds a provider class by reflection, hands it a callback
 * context, and forwards every public call to that provider. Request and Product are base classes
 * whose methods return neutral defaults until a provider overrides them. A provider reports
 * purchase progress through the context's onRequestStateChanged, which reaches the native
 * OnRequestStateChanged. Close closes the provider and clears it and the native handle, so any
 * later forwarded call throws NullPointerException.
 */
package com.g5e;

import org.json.JSONException;
import org.json.JSONObject;

public class KDNativeStore {

	public static abstract class Request {

		/**
		 * KD_STORE_PURCHASING is the base default; the other states are what providers return from
		 * their overrides.
		 */
		public static final int KD_STORE_PURCHASING = -1;
		public static final int KD_STORE_PURCHASED = 0;
		public static final int KD_STORE_FAILED = 1;
		public static final int KD_STORE_RESTORED = 2;
		public static final int KD_STORE_CANCELED = 3;

		/* package */ long m_NativeHandle;

		public int GetState() {
			return KD_STORE_PURCHASING;
		}

		public String GetProductID() {
			return null;
		}

		public int GetQuantity() {
			return 1;
		}

		public String GetOrderID()
			throws JSONException {

			return null;
		}

		public String GetReceipt() {
			return null;
		}

		public String GetLocalizedError() {
			return null;
		}

		public Object GetNativeObject() {
			return null;
		}
	}

	public static abstract class Product {

		/* package */ long m_NativeHandle;

		public String GetID() {
			return null;
		}

		public String GetLocalizedTitle() {
			return null;
		}

		public String GetLocalizedDescription() {
			return null;
		}

		public String GetLocalizedPrice() {
			return null;
		}

		public String GetCurrencyCode() {
			return null;
		}

		public int GetRewardAmount() {
			return 0;
		}

		public String GetIconURL() {
			return null;
		}

		public Object GetNativeObject() {
			return null;
		}
	}

	public interface Provider {

		public void Close();

		public String GetAppLink();

		public String GetTitle();

		public Product GetProduct(String productId);

		public Request BeginPurchase(Product product);

		public void FinishPurchase(Request request, boolean success);

		public Request RestorePurchases();
	}

	public interface Context {

		public KDNativeContext getNative();

		public String getString(String key);

		public JSONObject getConfig();

		public void onRequestStateChanged(Request request);
	}

	protected KDNativeContext m_NativeContext;
	protected long m_NativeHandle;
	protected JSONObject m_Config;
	protected Provider m_Provider;

	/**
	 * The anonymous class reads the store's fields at call time, so getConfig gives the config
	 * parsed in the constructor, or null when none was found or it was not valid JSON.
	 */
	final protected Context m_ProviderContext = new Context () {

		@Override
		public KDNativeContext getNative() {
			return m_NativeContext;
		}

		@Override
		public String getString(String key) {
			return KDUtils.getLocalized(key);
		}

		@Override
		public JSONObject getConfig() {
			return m_Config;
		}

		@Override
		public void onRequestStateChanged(Request request) {
			OnRequestStateChanged(request);
		}
	};

	KDNativeStore(KDNativeContext context, long handle, Class<?> providerClass)
		throws Exception {

		m_NativeContext = context;
		m_NativeHandle = handle;

		System.out.println("[KDStoreImpl] creating provider: " + providerClass);

		// check for config data
		String configName = m_NativeContext.getActivity().getPackageName() + ".STORE_CONFIG";
		// The config is read from metadata named after the package, e.g.
		// "com.example.app.STORE_CONFIG"; invalid JSON is ignored, leaving m_Config null.
		String configData = KDUtils.getMetaDataString(m_NativeContext.getActivity(), configName);
		if (configData != null) {
			try {
				m_Config = new JSONObject(configData);
				System.out.println("[KDStoreImpl] found config: " + m_Config);
			} catch (JSONException ignored) {
			}
		}

		// The provider class needs a public constructor taking KDNativeStore.Context; any
		// reflection failure propagates out of this constructor.
		m_Provider = (Provider) providerClass
			.getConstructor(Context.class).newInstance(m_ProviderContext);
	}

	public void Close() {
		m_Provider.Close();
		m_Provider = null;

		m_NativeHandle = 0;
	}

	public String GetAppLink() {
		return m_Provider.GetAppLink();
	}

	public String GetTitle() {
		return m_Provider.GetTitle();
	}

	public Product GetProduct(String productId) {
		return m_Provider.GetProduct(productId);
	}

	public Request BeginPurchase(Product product) {
		return m_Provider.BeginPurchase(product);
	}

	public void FinishPurchase(Request request, boolean success) {
		m_Provider.FinishPurchase(request, success);
	}

	public Request RestorePurchases() {
		return m_Provider.RestorePurchases();
	}

	/**
	 * Implemented in native code, which receives every request state change reported by the
	 * provider.
	 */
	native void OnRequestStateChanged(final Request request);
}
