/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {

	void onSuccess(T result);
}
