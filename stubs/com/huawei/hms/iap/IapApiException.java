/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap;

public class IapApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int m_StatusCode;

	public IapApiException(int statusCode) {
		super("IAP status " + statusCode);
		m_StatusCode = statusCode;
	}

	public int getStatusCode() {
		return m_StatusCode;
	}
}
