/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq {

	private int m_PriceType;
	private List<String> m_ProductIds;

	public int getPriceType() {
		return m_PriceType;
	}

	public void setPriceType(int priceType) {
		m_PriceType = priceType;
	}

	public List<String> getProductIds() {
		return m_ProductIds;
	}

	public void setProductIds(List<String> productIds) {
		m_ProductIds = productIds;
	}
}
