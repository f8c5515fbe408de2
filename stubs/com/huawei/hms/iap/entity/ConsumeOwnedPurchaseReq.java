/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseReq {

	private String m_PurchaseToken;

	public String getPurchaseToken() {
		return m_PurchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		m_PurchaseToken = purchaseToken;
	}
}
