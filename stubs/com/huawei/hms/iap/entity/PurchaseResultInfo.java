/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {

	private final int m_ReturnCode;
	private final String m_InAppPurchaseData;

	public PurchaseResultInfo(int returnCode, String inAppPurchaseData) {
		m_ReturnCode = returnCode;
		m_InAppPurchaseData = inAppPurchaseData;
	}

	public int getReturnCode() {
		return m_ReturnCode;
	}

	public String getInAppPurchaseData() {
		return m_InAppPurchaseData;
	}
}
