/* Stand-in for ONE store's IAP SDK, which no registry serves: see README. */
package com.onestore.iap.api;

/**
 * Holds a purchase's fields, which are set through Builder. Only the product id, order id and
 * purchase JSON can be read back, and build() returns the builder's own instance, so later builder
 * calls still change it.
 */
public class PurchaseData {

	private String m_OrderId;
	private String m_PackageName;
	private String m_ProductId;
	private long m_PurchaseTime;
	private int m_PurchaseState;
	private int m_RecurringState;
	private String m_PurchaseId;
	private String m_DeveloperPayload;
	private String m_Signature;
	private String m_PurchaseData;

	public String getProductId() {
		return m_ProductId;
	}

	public String getOrderId() {
		return m_OrderId;
	}

	/** The purchase JSON, as signed. */
	public String getPurchaseData() {
		return m_PurchaseData;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		private final PurchaseData m_Data = new PurchaseData();

		public Builder orderId(String orderId) {
			m_Data.m_OrderId = orderId;
			return this;
		}

		public Builder packageName(String packageName) {
			m_Data.m_PackageName = packageName;
			return this;
		}

		public Builder productId(String productId) {
			m_Data.m_ProductId = productId;
			return this;
		}

		public Builder purchaseTime(long purchaseTime) {
			m_Data.m_PurchaseTime = purchaseTime;
			return this;
		}

		public Builder purchaseState(int purchaseState) {
			m_Data.m_PurchaseState = purchaseState;
			return this;
		}

		public Builder recurringState(int recurringState) {
			m_Data.m_RecurringState = recurringState;
			return this;
		}

		public Builder purchaseId(String purchaseId) {
			m_Data.m_PurchaseId = purchaseId;
			return this;
		}

		public Builder developerPayload(String developerPayload) {
			m_Data.m_DeveloperPayload = developerPayload;
			return this;
		}

		public Builder signature(String signature) {
			m_Data.m_Signature = signature;
			return this;
		}

		public Builder purchaseData(String purchaseData) {
			m_Data.m_PurchaseData = purchaseData;
			return this;
		}

		public PurchaseData build() {
			return m_Data;
		}
	}
}
