/* Stand-in for ONE store's IAP SDK, which no registry serves: see README. */
package com.onestore.iap.api;

public enum IapResult {
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_ITEM_NOT_OWNED
}
