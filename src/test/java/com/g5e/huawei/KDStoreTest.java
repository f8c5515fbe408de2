/*
 * Robolectric tests that drive the Huawei KDStore through TestStore against the in-memory
 * IapClient, whose task answers are posted to the main looper. Setup refills the static catalogue
 * with three products of price types 0, 1 and 2. It then opens a store whose context marks "vip"
 * as SUBSCRIPTIONS and "noads" as NONCONSUMABLES. The tests check what TestStore records in its
 * states and requests lists, and what is left in the shared OWNED list and the unfinished
 * preferences.
 */
package com.g5e.huawei;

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
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest {

	/**
	 * The stub consumes a purchase by matching purchaseToken, so the two receipts need distinct
	 * tokens (t1, t2).
	 */
	static final String GEMS = "{\"productId\":\"gems\",\"purchaseToken\":\"t1\",\"orderId\":\"o1\"}";
	static final String VIP = "{\"productId\":\"vip.month\",\"purchaseToken\":\"t2\",\"orderId\":\"o2\"}";

	KDNativeContext context;
	TestStore store;

	@Before
	public void open() throws Exception {
		// CATALOGUE and OWNED are static, so they keep their contents from one test to the next
		// unless cleared here.
		IapClient.CATALOGUE.clear();
		IapClient.OWNED.clear();
		IapClient.CATALOGUE.put("gems", new ProductInfo("gems", 0, "Gems", "A pile of gems", "$0.99", "USD"));
		IapClient.CATALOGUE.put("noads", new ProductInfo("noads", 1, "No ads", "No more ads", "$2.99", "USD"));
		IapClient.CATALOGUE.put("vip.month", new ProductInfo("vip.month", 2, "VIP", "A month of VIP", "$4.99", "USD"));
		context = TestStore.context("{\"SUBSCRIPTIONS\":\"vip\",\"NONCONSUMABLES\":\"noads\"}");
		store = new TestStore(context, KDStore.class);
		TestStore.idle();
	}

	/**
	 * GetProduct keeps failing until the store's queued answers have run, so two idle-and-retry
	 * rounds come before the call that must succeed, and their errors are discarded.
	 */
	KDNativeStore.Product product(String id) {
		TestStore.idle();
		TestStore.error(() -> store.GetProduct(id));
		TestStore.idle();
		TestStore.error(() -> store.GetProduct(id));
		return store.GetProduct(id);
	}

	/**
	 * Idling before reading the started activity lets the posted purchase-intent answer start the
	 * pay screen. Its request code then routes the faked result back to this request.
	 */
	KDNativeStore.Request buy(int resultCode, int returnCode, String data) {
		KDNativeStore.Request request = store.BeginPurchase(product("gems"));
		TestStore.idle();
		int requestCode = shadowOf(context.getActivity()).getNextStartedActivityForResult().requestCode;
		context.onActivityResult(requestCode, resultCode, new Intent().putExtra(IapClient.EXTRA_RETURN_CODE, returnCode).putExtra(IapClient.EXTRA_PURCHASE_DATA, data));
		return request;
	}

	/**
	 * Unfinished purchases are kept as keys equal to the receipt JSON, in preferences named after
	 * the KDStore class.
	 */
	SharedPreferences unfinished() {
		return context.getActivity().getSharedPreferences(KDStore.class.getName() + ".unfinished", 0);
	}

	@Test
	public void getProductQueriesWithThePriceTypeOfItsId() {
		// Before any answer has run, the store reports KD_EAGAIN instead of a product.
		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gems")));
		KDNativeStore.Product gems = product("gems");
		assertEquals("gems Gems A pile of gems $0.99 USD", gems.GetID() + " " + gems.GetLocalizedTitle() + " "
			+ gems.GetLocalizedDescription() + " " + gems.GetLocalizedPrice() + " " + gems.GetCurrencyCode());
		assertEquals("noads", product("noads").GetID());
		assertEquals("vip.month", product("vip.month").GetID());

		// The stub fails an id missing from the catalogue with PRODUCT_INVALID, which the store
		// turns into KD_ENOENT once that answer has run.
		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gold")));
		TestStore.idle();
		assertEquals(KDNativeError.KD_ENOENT, TestStore.error(() -> store.GetProduct("gold")));
	}

	@Test
	public void purchaseResultsComeBackThroughTheActivity() throws Exception {
		KDNativeStore.Request bought = buy(Activity.RESULT_OK, 0, GEMS);
		// Return code 60000 with no purchase data is expected to end as canceled.
		KDNativeStore.Request canceled = buy(Activity.RESULT_OK, 60000, null);
		KDNativeStore.Request failed = buy(Activity.RESULT_CANCELED, 0, GEMS);

		assertEquals(Arrays.asList(KD_STORE_PURCHASED, KD_STORE_CANCELED, KD_STORE_FAILED), TestStore.states);
		assertEquals(Arrays.asList(bought, canceled, failed), TestStore.requests);
		assertEquals(GEMS, bought.GetReceipt());
		assertEquals("o1", bought.GetOrderID());
		assertEquals("The purchase was canceled.", canceled.GetLocalizedError());
		// OWNED holds GEMS once, although the stub's parse would add it for return code 0. So the
		// RESULT_CANCELED result must not reach the parse.
		assertEquals(Arrays.asList(GEMS), IapClient.OWNED);
	}

	@Test
	public void aStoreOpenedAfterAClosedOneGetsItsPurchaseResults() throws Exception {
		// A result that arrives after Close still has to reach the store opened in its place.
		store.Close();
		store = new TestStore(context, KDStore.class);
		KDNativeStore.Request bought = buy(Activity.RESULT_OK, 0, GEMS);

		assertEquals(Arrays.asList(KD_STORE_PURCHASED), TestStore.states);
		assertEquals(Arrays.asList(bought), TestStore.requests);
	}

	@Test
	public void finishPurchaseConsumesAndAnUnfinishedOneIsRetriedOnOpen() throws Exception {
		KDNativeStore.Request bought = buy(Activity.RESULT_OK, 0, GEMS);
		store.FinishPurchase(bought, true);
		// The receipt is recorded as unfinished before the posted consume answer runs. Idling then
		// removes it from both the preferences and OWNED.
		assertTrue(unfinished().contains(GEMS));
		TestStore.idle();
		assertTrue(unfinished().getAll().isEmpty());
		assertTrue(IapClient.OWNED.isEmpty());

		// These lines fake a purchase left unconsumed by an earlier run. The new store is expected
		// to report it as purchased at once, before any idle.
		IapClient.OWNED.add(VIP);
		unfinished().edit().putBoolean(VIP, true).commit();
		TestStore.requests.clear();
		TestStore.states.clear();
		new TestStore(context, KDStore.class);
		assertEquals(Arrays.asList(KD_STORE_PURCHASED), TestStore.states);
		assertEquals(VIP, TestStore.requests.get(0).GetReceipt());
		TestStore.idle();
		assertTrue(unfinished().getAll().isEmpty());
		assertTrue(IapClient.OWNED.isEmpty());
	}

	@Test
	public void restoreReportsOwnedPurchasesOfEveryPriceType() {
		IapClient.OWNED.addAll(Arrays.asList(GEMS, VIP));
		KDNativeStore.Request restore = store.RestorePurchases();
		TestStore.idle();

		// Three RESTORED states: gems (price type 0), then the VIP subscription (type 2), and last
		// the restore request itself.
		assertEquals(Arrays.asList(KD_STORE_RESTORED, KD_STORE_RESTORED, KD_STORE_RESTORED), TestStore.states);
		assertEquals("gems", TestStore.requests.get(0).GetProductID());
		assertEquals(VIP, TestStore.requests.get(1).GetReceipt());
		assertEquals(restore, TestStore.requests.get(2));
	}
}
