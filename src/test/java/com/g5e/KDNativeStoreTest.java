/*
 * Opens the com.g5e.huawei provider through TestStore with a config in the app's meta-data. The
 * title and an app link built from "STORE_ID" are read, and after Close the next GetTitle throws a
 * NullPointerException. A null or unparsable config leaves m_Config null and the link without an
 * id.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDNativeStoreTest {

	@Test
	public void storeOpensWithItsConfigReadsTitleAndLinkAndCloses() throws Exception {
		TestStore store = new TestStore(TestStore.context("{\"STORE_ID\":\"104857\"}"), com.g5e.huawei.KDStore.class);
		assertEquals("HUAWEI AppGallery", store.GetTitle());
		assertEquals("https://appgallery.cloud.huawei.com/ag/n/app/C104857", store.GetAppLink());

		// Lets work posted to the main thread during opening run before Close.
		TestStore.idle();
		store.Close();
		try {
			store.GetTitle();
			throw new AssertionError();
		} catch (NullPointerException closed) {
		}

		for (String config : new String[] { null, "{not json" }) {
			store = new TestStore(TestStore.context(config), com.g5e.huawei.KDStore.class);
			assertNull(store.m_Config);
			assertEquals("https://appgallery.cloud.huawei.com/ag/n/app/C", store.GetAppLink());
		}
	}
}
