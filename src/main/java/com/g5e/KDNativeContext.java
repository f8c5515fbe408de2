package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bridge between the game's Activity and the engine. The Activity creates it with itself and
 * hands its own onActivityResult on to it, so that store providers get their activity results.
 */
public class KDNativeContext {

	public interface OnResultListener {

		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * A listener may remove itself while results are handed out, so the list is copied on write.
	 */
	public final List<OnResultListener> onResultListeners = new CopyOnWriteArrayList<>();

	protected final Activity m_Activity;

	public KDNativeContext(Activity activity) {
		m_Activity = activity;

		KDUtils.init(activity.getApplicationContext());
	}

	public Activity getActivity() {
		return m_Activity;
	}

	public boolean checkPermission(String permission) {
		return m_Activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Called from the Activity's own onActivityResult: every listener gets every result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (OnResultListener listener : onResultListeners)
			listener.onActivityResult(requestCode, resultCode, data);
	}
}
