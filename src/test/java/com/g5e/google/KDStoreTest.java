/*
 * Opens the Google Play provider with a config that holds the tests' generated public key and one
 * subscription group. Robolectric has no Play service, so the billing client's calls fail. The
 * tests drive onPurchasesUpdated directly with purchases that TestStore signs, and check the
 * reported states, the signature check, the acknowledge and consume calls and the KDStoreBase
 * rules.
 */
package com.g5e.google;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.TestStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest {

	TestStore store;
	KDStore provider;

	@Before
	public void open() throws Exception {
		// The key comes from TestStore's key pair, so purchases signed by TestStore.sign verify.
		// vip.month and vip.year form one subscription group.
		store = new TestStore(TestStore.context("{\"RSA_KEY\":\"" + TestStore.publicKey() + "\",\"SUBSCRIPTION_GROUPS\":[[\"vip.month\",\"vip.year\"]]}"), KDStore.class);
		provider = (KDStore) store.provider();
	}

	static Purchase purchase(String sku, String order, boolean signed) throws Exception {
		// The quantity of 2 is what GetQuantity must return, and the token is derived from the
		// order id.
		String json = "{\"orderId\":\"" + order + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + order + "\",\"purchaseState\":0,\"quantity\":2}";
		// An unsigned purchase is signed over the JSON plus a trailing space, so its signature
		// does not match the JSON it carries.
		return new Purchase(json, TestStore.sign("SHA1withRSA", signed ? json : json + " "));
	}

	static BillingResult result(int code) {
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	KDNativeStore.Request begin(String sku) throws Exception {
		// Minimal SKU details, enough for BeginPurchase to file a request for that SKU.
		return store.BeginPurchase(new KDStore.ProductImpl(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\"}")));
	}

	@Test
	public void openingRestoresAndFailsWithoutThePlayService() {
		assertEquals("Google Play", store.GetTitle());
		assertEquals("https://play.google.com/store/apps/details?id=com.g5e.KD", store.GetAppLink());
		// Opening reports exactly one FAILED request, with no product id, because the billing
		// service cannot be reached.
		assertEquals(Arrays.asList(KD_STORE_FAILED), TestStore.states);
		assertNull(TestStore.requests.get(0).GetProductID());
		assertEquals("The store cannot be reached. Check your connection and try again.", TestStore.requests.get(0).GetLocalizedError());
	}

	@Test
	public void getProductAnswersEAGAINThenTheQueryResultOnce() {
		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gems")));
		// The first lookup files a pending query under the SKU. The second still gets KD_EAGAIN,
		// and by then the entry has been removed.
		assertNotNull(provider.m_ProductRequests.get("gems"));
		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gems")));
		assertFalse(provider.m_ProductRequests.containsKey("gems"));
	}

	@Test
	public void purchasesAreVerifiedAndReported() throws Exception {
		// Drops the FAILED record from opening, so the lists hold only this test's requests.
		TestStore.requests.clear();
		TestStore.states.clear();
		KDNativeStore.Request bought = begin("gems");
		provider.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("gems", "o1", true)));
		KDNativeStore.Request forged = begin("gold");
		provider.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("gold", "o2", false)));
		// A verified purchase with no begun request is reported as a new RESTORED request.
		provider.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("shield", "o3", true)));
		KDNativeStore.Request canceled = begin("sword");
		// USER_CANCELED with no purchases cancels the pending sword request.
		provider.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);

		assertEquals(Arrays.asList(KD_STORE_PURCHASED, KD_STORE_FAILED, KD_STORE_RESTORED, KD_STORE_CANCELED), TestStore.states);
		// The third request is created by the provider, so only its position is compared.
		assertEquals(Arrays.asList(bought, forged, TestStore.requests.get(2), canceled), TestStore.requests);
		assertEquals("o1", bought.GetOrderID());
		assertEquals(2, bought.GetQuantity());
		assertTrue(bought.GetReceipt().contains("\"orderId\":\"o1\""));
		// The error text is the message of the exception that verifyPurchase throws.
		assertEquals("The purchase signature does not verify", forged.GetLocalizedError());
		assertEquals("shield", TestStore.requests.get(2).GetProductID());
		assertEquals("The purchase was canceled.", canceled.GetLocalizedError());
	}

	@Test
	public void finishPurchaseAcknowledgesOrConsumes() throws Exception {
		KDNativeStore.Request bought = begin("gems");
		provider.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("gems", "o1", true)));
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Captures what the provider logs to System.err; the finally block puts the old stream
		// back even if a call throws.
		System.setErr(new PrintStream(log, true));
		try {
			// requests.get(0) is the FAILED request from opening. The log holds no line for this
			// call, one for acknowledging (false) and one for consuming (true).
			store.FinishPurchase(TestStore.requests.get(0), true);
			store.FinishPurchase(bought, false);
			store.FinishPurchase(bought, true);
		} finally {
			System.setErr(err);
		}
		// without a Play service, each call the billing client gets is answered with an error, which the provider logs
		assertEquals("[KDStore] onAcknowledgePurchaseResponse: Service connection is disconnected.\n"
			+ "[KDStore] onConsumeResponse: Service connection is disconnected.\n", log.toString());
	}

	@Test
	public void configAndResultRules() throws Exception {
		// Only SKUs listed in a subscription group map to SUBS.
		assertEquals(SkuType.SUBS, provider.guessSkuType("vip.year"));
		assertEquals(SkuType.INAPP, provider.guessSkuType("gems"));

		assertEquals(0, KDStoreBase.getResponseErr(BillingResponseCode.OK));
		assertEquals(KDNativeError.KD_EAGAIN, KDStoreBase.getResponseErr(BillingResponseCode.SERVICE_UNAVAILABLE));
		assertEquals(KDNativeError.KD_ENOSYS, KDStoreBase.getResponseErr(BillingResponseCode.BILLING_UNAVAILABLE));
		assertEquals(KDNativeError.KD_ENOENT, KDStoreBase.getResponseErr(BillingResponseCode.ITEM_UNAVAILABLE));
		assertEquals("Failure to consume since item is not owned", provider.getResponseDesc(BillingResponseCode.ITEM_NOT_OWNED));
		assertEquals("Unknown error: 99", provider.getResponseDesc(99));

		Purchase gems = purchase("gems", "o1", true);
		KDStoreBase.verifyPurchase(provider.m_PublicKey, gems.getOriginalJson(), gems.getSignature());
		// A null key and an empty key must each throw before any decoding.
		for (String key : new String[] { null, "" }) {
			try {
				KDStoreBase.verifyPurchase(key, gems.getOriginalJson(), gems.getSignature());
				throw new AssertionError();
			} catch (java.security.GeneralSecurityException expected) {
			}
		}
	}
}
