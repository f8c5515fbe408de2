/*
 * Robolectric tests that drive the ONE store KDStore through TestStore against the in-memory
 * PurchaseClient. That client answers on the main looper and accepts a purchase only if its
 * SHA512withRSA signature verifies against the context's RSA_KEY. Setup lists gems as IN_APP and
 * vip as AUTO. The tests cover product lookup, purchase verification, consuming with an
 * unfinished-purchase record, and restoring.
 */
package com.g5e.onestore;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.TestStore;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest {

	/**
	 * A receipt's productId decides its catalogue entry and thus its product type in
	 * queryPurchasesAsync.
	 */
	static final String GEMS = "{\"orderId\":\"o1\",\"productId\":\"gems\",\"purchaseId\":\"p1\"}";
	static final String VIP = "{\"orderId\":\"o2\",\"productId\":\"vip\",\"purchaseId\":\"p2\"}";

	KDNativeContext context;
	TestStore store;

	@Before
	public void open() throws Exception {
		PurchaseClient.CATALOGUE.clear();
		PurchaseClient.OWNED.clear();
		PurchaseClient.CATALOGUE.put("gems", new ProductDetail("gems", IapEnum.ProductType.IN_APP.getType(), "Gems", "1,100"));
		PurchaseClient.CATALOGUE.put("vip", new ProductDetail("vip", IapEnum.ProductType.AUTO.getType(), "VIP", "4,900"));
		// RSA_KEY is TestStore's public key, so data signed by TestStore.sign verifies in the
		// stub.
		context = TestStore.context("{\"RSA_KEY\":\"" + TestStore.publicKey() + "\",\"PID\":\"0000712345\"}");
		store = new TestStore(context, KDStore.class);
	}

	static String sign(String data) throws Exception {
		return TestStore.sign("SHA512withRSA", data);
	}

	/**
	 * Only productId and purchaseData are set, which is all that consumeAsync and
	 * queryPurchasesAsync read.
	 */
	static PurchaseData owned(String data) {
		return PurchaseData.builder().productId(data.contains("vip") ? "vip" : "gems").purchaseData(data).build();
	}

	/**
	 * One idle lets the connection and billing-support answers run, and a second lets the product
	 * query's answer run.
	 */
	KDNativeStore.Product product(String id) {
		TestStore.idle();
		TestStore.error(() -> store.GetProduct(id));
		TestStore.idle();
		return store.GetProduct(id);
	}

	/**
	 * The purchase data is always GEMS. Only the signature varies, so a signature made for other
	 * data fails the stub's verify step.
	 */
	KDNativeStore.Request buy(int resultCode, String signature) {
		KDNativeStore.Request request = store.BeginPurchase(product("gems"));
		// launchPurchaseFlowAsync starts the payment screen at once, so unlike the Huawei test no
		// idle is needed first.
		int requestCode = shadowOf(context.getActivity()).getNextStartedActivityForResult().requestCode;
		context.onActivityResult(requestCode, resultCode,
			new Intent().putExtra(PurchaseClient.EXTRA_PURCHASE_DATA, GEMS).putExtra(PurchaseClient.EXTRA_PURCHASE_SIGNATURE, signature));
		return request;
	}

	SharedPreferences unfinished() {
		return context.getActivity().getSharedPreferences(KDStore.class.getName() + ".unfinished", 0);
	}

	@Test
	public void getProductWaitsForBillingThenForTheQuery() {
		// The first KD_EAGAIN comes while billing support is still pending. The second comes while
		// the product query is still pending.
		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gems")));
		TestStore.idle();
		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gems")));
		TestStore.idle();
		KDNativeStore.Product gems = store.GetProduct("gems");
		assertEquals("gems Gems 1,100", gems.GetID() + " " + gems.GetLocalizedTitle() + " " + gems.GetLocalizedPrice());

		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gold")));
		TestStore.idle();
		assertEquals(KDNativeError.KD_ENOENT, TestStore.error(() -> store.GetProduct("gold")));
	}

	@Test
	public void purchaseIsVerifiedWhenItsResultComesBack() throws Exception {
		KDNativeStore.Request bought = buy(Activity.RESULT_OK, sign(GEMS));
		KDNativeStore.Request forged = buy(Activity.RESULT_OK, sign(VIP));
		KDNativeStore.Request canceled = buy(Activity.RESULT_CANCELED, null);

		assertEquals(Arrays.asList(KD_STORE_PURCHASED, KD_STORE_FAILED, KD_STORE_CANCELED), TestStore.states);
		assertEquals(Arrays.asList(bought, forged, canceled), TestStore.requests);
		assertEquals(GEMS, bought.GetReceipt());
		assertEquals("o1", bought.GetOrderID());
		// A signature that fails to verify reaches onErrorSecurityException and is expected as
		// KD_STORE_FAILED with "Fatal error".
		assertEquals("Fatal error", forged.GetLocalizedError());
		assertEquals("The purchase was canceled.", canceled.GetLocalizedError());
		// Only the verified purchase was added to OWNED.
		assertEquals(1, PurchaseClient.OWNED.size());
	}

	@Test
	public void finishPurchaseConsumesAndAnUnfinishedOneIsRetried() throws Exception {
		KDNativeStore.Request bought = buy(Activity.RESULT_OK, sign(GEMS));
		store.FinishPurchase(bought, true);
		assertTrue(unfinished().contains(GEMS));
		TestStore.idle();
		assertTrue(unfinished().getAll().isEmpty());
		assertTrue(PurchaseClient.OWNED.isEmpty());

		PurchaseClient.OWNED.add(owned(VIP));
		unfinished().edit().putBoolean(VIP, true).commit();
		// Consuming the leftover VIP purchase waits on connect and on the consume answer, both
		// posted, hence the idle.
		new TestStore(context, KDStore.class);
		TestStore.idle();
		assertTrue(unfinished().getAll().isEmpty());
		assertTrue(PurchaseClient.OWNED.isEmpty());
	}

	@Test
	public void restoreAskedEarlyRunsOnceBillingIsSupported() {
		PurchaseClient.OWNED.addAll(Arrays.asList(owned(GEMS), owned(VIP)));
		KDNativeStore.Request restore = store.RestorePurchases();
		// A restore asked for before billing support is answered reports nothing yet. After idling
		// it yields GEMS, vip and then the restore request.
		assertTrue(TestStore.states.isEmpty());
		TestStore.idle();

		assertEquals(Arrays.asList(KD_STORE_RESTORED, KD_STORE_RESTORED, KD_STORE_RESTORED), TestStore.states);
		assertEquals(GEMS, TestStore.requests.get(0).GetReceipt());
		assertEquals("vip", TestStore.requests.get(1).GetProductID());
		assertEquals(restore, TestStore.requests.get(2));
	}
}
