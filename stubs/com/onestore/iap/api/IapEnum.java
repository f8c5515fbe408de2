/* Stand-in for ONE store's IAP SDK, which no registry serves: see README. */
package com.onestore.iap.api;

public class IapEnum {

	public enum ProductType {
		ALL("all"),
		IN_APP("inapp"),
		AUTO("auto");

		private final String m_Type;

		ProductType(String type) {
			m_Type = type;
		}

		public String getType() {
			return m_Type;
		}
	}
}
