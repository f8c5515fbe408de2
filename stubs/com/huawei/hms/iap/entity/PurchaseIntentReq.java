/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap.entity;

public class PurchaseIntentReq {

	private String m_ProductId;
	private int m_PriceType;

	public String getProductId() {
		return m_ProductId;
	}

	public void setProductId(String productId) {
		m_ProductId = productId;
	}

	public void setPriceType(int priceType) {
		m_PriceType = priceType;
	}
}
