/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {

	private int m_PriceType;
	private String m_ContinuationToken;

	public int getPriceType() {
		return m_PriceType;
	}

	public void setPriceType(int priceType) {
		m_PriceType = priceType;
	}

	public void setContinuationToken(String continuationToken) {
		m_ContinuationToken = continuationToken;
	}
}
