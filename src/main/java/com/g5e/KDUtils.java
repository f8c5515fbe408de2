package com.g5e;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Static helpers. KDNativeContext hands init() the application's context.
 */
public class KDUtils {

	protected static Context m_Context;

	static void init(Context context) {
		m_Context = context;
	}

	/**
	 * The app's string resource of that name, or the name itself when there is none.
	 */
	public static String getLocalized(String key) {
		int id = m_Context.getResources().getIdentifier(key, "string", m_Context.getPackageName());

		return id != 0 ? m_Context.getString(id) : key;
	}

	/**
	 * The application's manifest meta-data string of that name, or null when there is none.
	 */
	public static String getMetaDataString(Context context, String name) {
		try {
			Bundle metaData = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;

			return metaData != null ? metaData.getString(name) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
