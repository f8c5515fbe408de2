/* Stand-in for ONE store's IAP SDK, which no registry serves: see README. */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The ONE store service app, plain and in memory. Answers come on the main looper, as the
 * service's would. Nothing is for sale until the catalogue holds it, and nothing is owned until a
 * payment screen's result carries a purchase signed for the app's public key.
 */
public class PurchaseClient {

	public static final String ACTION_PAY = "com.onestore.iap.action.PAY";
	public static final String EXTRA_PRODUCT_ID = "productId";
	public static final String EXTRA_PURCHASE_DATA = "purchaseData";
	public static final String EXTRA_PURCHASE_SIGNATURE = "purchaseSignature";

	/** Products for sale, by id. */
	public static final Map<String, ProductDetail> CATALOGUE = new LinkedHashMap<>();
	/** Every owned purchase. */
	public static final List<PurchaseData> OWNED = new ArrayList<>();

	public interface BaseListener {

		void onError(IapResult result);

		void onErrorRemoteException();

		void onErrorSecurityException();

		void onErrorNeedUpdateException();
	}

	public interface ServiceConnectionListener {

		void onConnected();

		void onDisconnected();

		void onErrorNeedUpdateException();
	}

	public interface BillingSupportedListener extends BaseListener {

		void onSuccess();
	}

	public interface QueryProductsListener extends BaseListener {

		void onSuccess(List<ProductDetail> productDetailList);
	}

	public interface PurchaseFlowListener extends BaseListener {

		void onSuccess(PurchaseData purchaseData);
	}

	public interface ConsumeListener extends BaseListener {

		void onSuccess(PurchaseData purchaseData);
	}

	public interface QueryPurchaseListener extends BaseListener {

		void onSuccess(List<PurchaseData> purchaseDataList, String continuationKey);
	}

	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private final String m_PublicKey;
	private boolean m_Connected = false;
	private PurchaseFlowListener m_PurchaseFlowListener;

	public PurchaseClient(Context context, String publicKey) {
		m_PublicKey = publicKey;
	}

	public static void launchUpdateOrInstallFlow(Activity activity) {
		// the service is always installed and current here
	}

	public void connect(ServiceConnectionListener listener) {
		m_Connected = true;
		m_Handler.post(listener::onConnected);
	}

	public void terminate() {
		m_Connected = false;
	}

	/**
	 * Runs the answer on the main looper while connected; after terminate the service is gone.
	 */
	private void answer(BaseListener listener, Runnable answer) {
		m_Handler.post(m_Connected ? answer : listener::onErrorRemoteException);
	}

	public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
		answer(listener, listener::onSuccess);
	}

	public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType, QueryProductsListener listener) {
		List<ProductDetail> products = new ArrayList<>();
		for (String id : productIds) {
			if (CATALOGUE.containsKey(id))
				products.add(CATALOGUE.get(id));
		}
		answer(listener, () -> listener.onSuccess(products));
	}

	public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName,
			String productType, String developerPayload, String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener) {
		m_PurchaseFlowListener = listener;
		activity.startActivityForResult(new Intent(ACTION_PAY).putExtra(EXTRA_PRODUCT_ID, productId), requestCode);
	}

	/**
	 * Checks the payment screen's purchase against the public key and answers the purchase flow's
	 * listener before it returns.
	 */
	public void handlePurchaseData(Intent data) {
		String json = data.getStringExtra(EXTRA_PURCHASE_DATA);
		String signature = data.getStringExtra(EXTRA_PURCHASE_SIGNATURE);
		PurchaseData purchase;
		try {
			Signature verifier = Signature.getInstance("SHA512withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_PublicKey, Base64.DEFAULT))));
			verifier.update(json.getBytes(StandardCharsets.UTF_8));
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
				throw new SecurityException("signature does not verify");

			JSONObject fields = new JSONObject(json);
			purchase = PurchaseData.builder().productId(fields.getString("productId")).orderId(fields.optString("orderId"))
				.signature(signature).purchaseData(json).build();
		} catch (Exception e) {
			m_PurchaseFlowListener.onErrorSecurityException();
			return;
		}
		OWNED.add(purchase);
		m_PurchaseFlowListener.onSuccess(purchase);
	}

	public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
		answer(listener, () -> {
			if (OWNED.removeIf(owned -> owned.getPurchaseData().equals(purchaseData.getPurchaseData())))
				listener.onSuccess(purchaseData);
			else
				listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
		});
	}

	/**
	 * The owned purchases of catalogue products of that type (IN_APP when the catalogue lacks
	 * the product), all on one page.
	 */
	public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
		List<PurchaseData> owned = new ArrayList<>();
		for (PurchaseData purchase : OWNED) {
			ProductDetail product = CATALOGUE.get(purchase.getProductId());
			if ((product != null ? product.getType() : IapEnum.ProductType.IN_APP.getType()).equals(productType))
				owned.add(purchase);
		}
		answer(listener, () -> listener.onSuccess(owned, null));
	}
}
