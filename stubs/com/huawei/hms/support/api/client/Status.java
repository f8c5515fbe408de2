/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * A status whose resolution is the pay screen: an Intent that the activity starts for result.
 */
public class Status {

	private final Intent m_Resolution;

	public Status(Intent resolution) {
		m_Resolution = resolution;
	}

	public boolean hasResolution() {
		return m_Resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
		throws IntentSender.SendIntentException {

		activity.startActivityForResult(m_Resolution, requestCode);
	}
}
