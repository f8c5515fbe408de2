/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A finished task whose listeners run on the main looper, as the IAP service's answers would
 * arrive.
 */
public class Task<T> {

	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private final T m_Result;
	private final Exception m_Error;

	private Task(T result, Exception error) {
		m_Result = result;
		m_Error = error;
	}

	public static <T> Task<T> succeeded(T result) {
		return new Task<>(result, null);
	}

	public static <T> Task<T> failed(Exception error) {
		return new Task<>(null, error);
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
		if (m_Error == null)
			m_Handler.post(() -> listener.onSuccess(m_Result));
		return this;
	}

	public Task<T> addOnFailureListener(OnFailureListener listener) {
		if (m_Error != null)
			m_Handler.post(() -> listener.onFailure(m_Error));
		return this;
	}
}
