package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's native side in store tests: records every request state change that
 * OnRequestStateChanged would hand it, with the state it had then. Providers report from their
 * constructors too, so the record is static and starts empty with each context().
 */
public class TestStore extends KDNativeStore {

	public static final List<Request> requests = new ArrayList<>();
	public static final List<Integer> states = new ArrayList<>();
	static KeyPair keys;

	/** The game's Activity, with the store config (or none) in the app's meta-data. */
	public static KDNativeContext context(String config) {
		requests.clear();
		states.clear();
		Bundle metaData = new Bundle();
		metaData.putString("com.g5e.KD.STORE_CONFIG", config);
		android.content.Context app = RuntimeEnvironment.getApplication();
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		info.metaData = config != null ? metaData : null;
		return new KDNativeContext(Robolectric.buildActivity(Activity.class).setup().get());
	}

	public TestStore(KDNativeContext context, Class<?> providerClass) throws Exception {
		super(context, 1, providerClass);
	}

	public Provider provider() {
		return m_Provider;
	}

	/** The app's licence key (base64 X.509) of a key pair that the tests make once. */
	public static String publicKey() throws Exception {
		if (keys == null)
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	/** A store's signature of data, made with that key pair. */
	public static String sign(String algorithm, String data) throws Exception {
		Signature signer = Signature.getInstance(algorithm);
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signer.sign());
	}

	/** The KDNativeError code that the call throws, or 0. */
	public static int error(Runnable call) {
		try {
			call.run();
		} catch (KDNativeError e) {
			return e.code;
		}
		return 0;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	void OnRequestStateChanged(Request request) {
		requests.add(request);
		states.add(request.GetState());
	}
}
