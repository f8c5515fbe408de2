/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap.entity;

public class ProductInfo {

	private final String m_ProductId;
	private final int m_PriceType;
	private final String m_ProductName;
	private final String m_ProductDesc;
	private final String m_Price;
	private final String m_Currency;

	public ProductInfo(String productId, int priceType, String productName, String productDesc, String price, String currency) {
		m_ProductId = productId;
		m_PriceType = priceType;
		m_ProductName = productName;
		m_ProductDesc = productDesc;
		m_Price = price;
		m_Currency = currency;
	}

	public String getProductId() {
		return m_ProductId;
	}

	public int getPriceType() {
		return m_PriceType;
	}

	/** Only subscriptions have a period; none of these products is one. */
	public String getSubPeriod() {
		return null;
	}

	public String getProductName() {
		return m_ProductName;
	}

	public String getProductDesc() {
		return m_ProductDesc;
	}

	public String getPrice() {
		return m_Price;
	}

	public String getCurrency() {
		return m_Currency;
	}
}
