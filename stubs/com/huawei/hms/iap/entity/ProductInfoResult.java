/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {

	private final List<ProductInfo> m_ProductInfoList;

	public ProductInfoResult(List<ProductInfo> productInfoList) {
		m_ProductInfoList = productInfoList;
	}

	public List<ProductInfo> getProductInfoList() {
		return m_ProductInfoList;
	}
}
