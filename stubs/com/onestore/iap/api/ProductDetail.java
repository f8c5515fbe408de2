/* Stand-in for ONE store's IAP SDK, which no registry serves: see README. */
package com.onestore.iap.api;

public class ProductDetail {

	private final String m_ProductId;
	private final String m_Type;
	private final String m_Title;
	private final String m_Price;

	/**
	 * type is an IapEnum.ProductType's getType(): IN_APP or AUTO.
	 */
	public ProductDetail(String productId, String type, String title, String price) {
		m_ProductId = productId;
		m_Type = type;
		m_Title = title;
		m_Price = price;
	}

	public String getProductId() {
		return m_ProductId;
	}

	public String getType() {
		return m_Type;
	}

	public String getTitle() {
		return m_Title;
	}

	public String getPrice() {
		return m_Price;
	}
}
