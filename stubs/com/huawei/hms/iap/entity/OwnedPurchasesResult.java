/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {

	private final List<String> m_InAppPurchaseDataList;

	public OwnedPurchasesResult(List<String> inAppPurchaseDataList) {
		m_InAppPurchaseDataList = inAppPurchaseDataList;
	}

	public List<String> getInAppPurchaseDataList() {
		return m_InAppPurchaseDataList;
	}

	public String getContinuationToken() {
		return null;
	}
}
