/*
 * Reads the store config once, in the constructor, into the licence key and the subscription
 * groups, and gives the Google Play provider the pieces that do not depend on a live billing
 * connection. guessSkuType uses the groups to choose between subscription and in-app queries.
 * getResponseErr and getResponseDesc turn one billing response code into the engine's error code
 * and the text shown to the player. verifyPurchase checks a purchase against m_PublicKey before
 * the purchase is reported.
 */
package com.g5e.google;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the Google Play provider shares with the other providers: the store config (the app's
 * licence key under "RSA_KEY", subscription groups under "SUBSCRIPTION_GROUPS"), the result codes
 * and texts, and the purchase signature check.
 */
public abstract class KDStoreBase implements KDNativeStore.Provider {

	/**
	 * Supplies the config, the localized texts and the native context that the app link reads the
	 * package name from.
	 */
	protected final KDNativeStore.Context m_Context;
	/**
	 * Stays null when there is no config or it has no "RSA_KEY", and verifyPurchase then rejects
	 * every purchase.
	 */
	protected String m_PublicKey;
	/**
	 * Each group holds subscription SKUs that replace each other.
	 */
	protected final ArrayList<ArrayList<String>> m_SubscriptionGroups = new ArrayList<>();

	protected KDStoreBase(KDNativeStore.Context context)
		throws JSONException {

		m_Context = context;

		JSONObject config = m_Context.getConfig();
		if (config == null)
			return;

		// With the null fallback, a missing key gives null rather than an empty string.
		m_PublicKey = config.optString("RSA_KEY", null);

		JSONArray groups = config.optJSONArray("SUBSCRIPTION_GROUPS");
		// A missing array leaves no groups. An element that is not an array makes getJSONArray
		// throw, and the JSONException leaves the constructor. For example,
		// [["vip.month","vip.year"]] gives one group of two SKUs.
		for (int i = 0; groups != null && i < groups.length(); ++i) {
			JSONArray skus = groups.getJSONArray(i);
			ArrayList<String> group = new ArrayList<>();
			for (int j = 0; j < skus.length(); ++j)
				group.add(skus.getString(j));

			m_SubscriptionGroups.add(group);
		}
	}

	@Override
	public void Close() {
	}

	@Override
	public String GetTitle() {
		return "Google Play";
	}

	@Override
	public String GetAppLink() {
		// The package name is read on each call, so the tests' package gives
		// "...details?id=com.g5e.KD".
		return "https://play.google.com/store/apps/details?id=" + m_Context.getNative().getActivity().getPackageName();
	}

	/**
	 * Scans in order and returns the first group holding the SKU, so a SKU listed twice belongs to
	 * its first group; null when no group lists it.
	 */
	protected static ArrayList<String> findStringGroup(List<ArrayList<String>> groups, String sku) {
		for (ArrayList<String> group : groups) {
			if (group.contains(sku))
				return group;
		}
		return null;
	}

	protected String guessSkuType(String sku) {
		// Only SKUs listed in some subscription group are queried as SUBS; any other SKU,
		// including an unknown one, is INAPP.
		return findStringGroup(m_SubscriptionGroups, sku) != null ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
	}

	/**
	 * 0 for OK, else the KDNativeError code: 5 while the service cannot be reached, so that the
	 * engine asks again.
	 */
	protected static int getResponseErr(int responseCode) {
		// Codes without their own case, such as USER_CANCELED, DEVELOPER_ERROR or
		// ITEM_ALREADY_OWNED, all fall to KD_ENO_DATA.
		switch (responseCode) {
			case BillingClient.BillingResponseCode.OK:
				return 0;

			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				return KDNativeError.KD_EAGAIN;

			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				return KDNativeError.KD_ENOSYS;

			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				return KDNativeError.KD_ENOENT;

			default:
				return KDNativeError.KD_ENO_DATA;
		}
	}

	protected String getResponseDesc(int responseCode) {
		switch (responseCode) {
			case BillingClient.BillingResponseCode.OK:
				// OK gives an empty string, not null.
				return "";

			case BillingClient.BillingResponseCode.USER_CANCELED:
				return m_Context.getString("purchase_canceled");

			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				return m_Context.getString("service_offline");

			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				return m_Context.getString("service_unavailable");

			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				return m_Context.getString("purchase_invalid");

			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			case BillingClient.BillingResponseCode.ERROR:
				return m_Context.getString("purchase_error");

			// These two texts are fixed English and are not looked up through the context.
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				return "Failure to purchase since item is already owned";
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				return "Failure to consume since item is not owned";

			default:
				// Keeps the raw code in the text, so 99 gives "Unknown error: 99".
				return "Unknown error: " + responseCode;
		}
	}

	/**
	 * Checks Play's SHA1withRSA signature of the purchase JSON against the app's base64 X.509
	 * public key. Throws when there is no key or the signature does not verify.
	 */
	protected static void verifyPurchase(String key, String signedData, String signature)
		throws GeneralSecurityException {

		// Null and empty keys are both rejected before any decoding.
		if (key == null || key.isEmpty())
			throw new GeneralSecurityException("No public key to verify the purchase with");

		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(publicKey);
		// The signed bytes are the UTF-8 encoding of the exact JSON text, so any change to it,
		// even one trailing space, fails verification.
		verifier.update(signedData.getBytes(StandardCharsets.UTF_8));

		// A missing signature counts as a failed check.
		if (signature == null || !verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
			throw new GeneralSecurityException("The purchase signature does not verify");
	}
}
