/*
 * Tests the Amazon provider by calling its SDK listener methods directly with responses built by
 * the SDK's builders, and reads the states that TestStore records. The provider files each SDK
 * RequestId it issues in m_Requests, and respond() looks an engine request up there to answer it.
 * Outgoing SDK calls show up as started services, which some tests drain or inspect. The tests
 * cover product lookup, purchase outcomes, fulfilment and restore.
 */
package com.g5e.amzn;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.TestStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest {

	/**
	 * One user for every response; its id "u1" ends up in the receipt JSON.
	 */
	final UserData user = new UserDataBuilder().setUserId("u1").setMarketplace("US").build();
	TestStore store;
	KDStore provider;

	@Before
	public void open() throws Exception {
		// The SDK's sandbox mode hands each request to Amazon's App Tester, which is not here:
		// the test answers in its place.
		ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug");
		// This provider reads no store config, so none is put in the meta-data.
		KDNativeContext context = TestStore.context(null);
		// The flag is set before the TestStore is built, because the provider is created in that
		// constructor.
		context.getActivity().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		store = new TestStore(context, KDStore.class);
		provider = (KDStore) store.provider();
	}

	static Product product(String sku) {
		// The coin reward of 50 is what GetRewardAmount later returns.
		return new ProductBuilder().setSku(sku).setProductType(ProductType.CONSUMABLE).setTitle("Gems").setPrice("$0.99")
			.setDescription("A pile of gems").setSmallIconUrl("https://example.com/gems.png").setCoinsRewardAmount(50).build();
	}

	static Receipt receipt(String sku, String receiptId, Date cancelDate) {
		return new ReceiptBuilder().setSku(sku).setReceiptId(receiptId).setProductType(ProductType.CONSUMABLE)
			.setPurchaseDate(new Date()).setCancelDate(cancelDate).build();
	}

	void respond(KDNativeStore.Request request, PurchaseResponse.RequestStatus status, Receipt receipt) {
		RequestId id = null;
		// Finds the RequestId by identity. If the request is not filed, id stays null and the
		// response matches no request.
		for (Map.Entry<RequestId, KDStore.RequestImpl> entry : provider.m_Requests.entrySet()) {
			if (entry.getValue() == request)
				id = entry.getKey();
		}
		provider.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(id).setRequestStatus(status).setUserData(user).setReceipt(receipt).build());
	}

	@Test
	public void getProductWaitsForProductData() {
		// Before any product data arrives, every SKU gives KD_EAGAIN.
		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gems")));
		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gold")));

		// gems arrives as product data and gold as unavailable, so afterwards gems resolves and
		// gold gives KD_ENOENT.
		provider.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
			.setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(Collections.singletonMap("gems", product("gems")))
			.setUnavailableSkus(Collections.singleton("gold")).build());

		KDNativeStore.Product gems = store.GetProduct("gems");
		// Joined into one string so that every field of the mapping is checked in one assert.
		assertEquals("gems Gems $0.99 A pile of gems https://example.com/gems.png 50", gems.GetID() + " " + gems.GetLocalizedTitle() + " "
			+ gems.GetLocalizedPrice() + " " + gems.GetLocalizedDescription() + " " + gems.GetIconURL() + " " + gems.GetRewardAmount());
		assertEquals(KDNativeError.KD_ENOENT, TestStore.error(() -> store.GetProduct("gold")));
	}

	@Test
	public void getProductAsksAgainAfterAFailedQuery() {
		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gems")));
		// A KD_EAGAIN answer starts a product data query, seen as a service intent with
		// "itemDataInput". After a FAILED response the next lookup starts another.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().hasExtra("itemDataInput"));

		provider.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
			.setRequestStatus(ProductDataResponse.RequestStatus.FAILED).build());

		assertEquals(KDNativeError.KD_EAGAIN, TestStore.error(() -> store.GetProduct("gems")));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().hasExtra("itemDataInput"));
	}

	@Test
	public void purchaseReportsEachOutcomeOnce() throws Exception {
		// Wrapping the product directly skips the product data query.
		KDNativeStore.Product gems = new KDStore.ProductImpl(product("gems"));
		KDNativeStore.Request bought = store.BeginPurchase(gems);
		respond(bought, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("gems", "r1", null));
		// A second SUCCESSFUL response for the same request is not reported again; the states hold
		// a single PURCHASED for it.
		respond(bought, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("gems", "r1", null));
		KDNativeStore.Request owned = store.BeginPurchase(gems);
		// ALREADY_PURCHASED is reported as FAILED with no receipt, and FAILED as CANCELED. A
		// response with an unknown RequestId is still reported, as a fourth, new request.
		respond(owned, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
		KDNativeStore.Request failed = store.BeginPurchase(gems);
		respond(failed, PurchaseResponse.RequestStatus.FAILED, null);
		// e.g. the answer to a purchase asked before the app restarted
		provider.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(PurchaseResponse.RequestStatus.FAILED).build());

		assertEquals(Arrays.asList(KD_STORE_PURCHASED, KD_STORE_FAILED, KD_STORE_CANCELED, KD_STORE_CANCELED), TestStore.states);
		assertEquals(Arrays.asList(bought, owned, failed), TestStore.requests.subList(0, 3));
		// The receipt is built from the SDK's user and receipt fields, and the receipt id doubles
		// as the order id.
		assertEquals("{\"iapVersion\":\"2.0\",\"sandbox\":false,\"userId\":\"u1\",\"productId\":\"gems\",\"receiptId\":\"r1\"}", bought.GetReceipt());
		assertEquals("r1", bought.GetOrderID());
		assertNull(owned.GetReceipt());
		assertEquals("The purchase was canceled.", failed.GetLocalizedError());
	}

	@Test
	public void finishPurchaseFulfilsOnlyAReceipt() {
		KDNativeStore.Product gems = new KDStore.ProductImpl(product("gems"));
		KDNativeStore.Request waiting = store.BeginPurchase(gems);
		KDNativeStore.Request bought = store.BeginPurchase(gems);
		respond(bought, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("gems", "r7", null));
		// Drains the queued SDK calls, so the checks below see only what FinishPurchase starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// the App Tester requests of the two purchases
		}

		// A request with no receipt yet starts no fulfilment.
		store.FinishPurchase(waiting, true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		store.FinishPurchase(bought, true);
		Intent fulfilment = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Fulfilment names the receipt and reports FULFILLED.
		String input = fulfilment.getStringExtra("purchaseFulfilledInput");
		assertTrue(input, input.contains("\"receiptId\":\"r7\"") && input.contains("\"fulfillmentResult\":\"FULFILLED\""));
	}

	@Test
	public void restoreReportsEachLiveReceiptThenTheRestore() throws Exception {
		KDNativeStore.Request restore = store.RestorePurchases();
		// RestorePurchases files exactly one SDK request, so the first key is its id.
		RequestId id = provider.m_Requests.keySet().iterator().next();

		// The second receipt carries a cancel date, so only the gems receipt is reported, as a new
		// RESTORED request. The restore request is reported last, also as RESTORED, with no
		// receipt.
		provider.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(id)
			.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user).setHasMore(false)
			.setReceipts(Arrays.asList(receipt("gems", "r1", null), receipt("sword", "r2", new Date()))).build());

		assertEquals(Arrays.asList(KD_STORE_RESTORED, KD_STORE_RESTORED), TestStore.states);
		assertEquals("gems", TestStore.requests.get(0).GetProductID());
		assertEquals("r1", TestStore.requests.get(0).GetOrderID());
		assertSame(restore, TestStore.requests.get(1));
		assertNull(restore.GetReceipt());
	}
}
