/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {

	private final JSONObject m_Json;

	public InAppPurchaseData(String json)
		throws JSONException {

		m_Json = new JSONObject(json);
	}

	public String getProductId() {
		return m_Json.optString("productId");
	}

	public String getPurchaseToken() {
		return m_Json.optString("purchaseToken");
	}

	public String getOrderID() {
		return m_Json.optString("orderId");
	}
}
