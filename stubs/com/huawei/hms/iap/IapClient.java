/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The IAP service of the phone, plain and in memory. Nothing is for sale until the catalogue
 * holds it, and nothing is owned until a pay screen's result says so.
 */
public class IapClient {

	public static final String ACTION_PAY = "com.huawei.hms.iap.action.PAY";
	public static final String EXTRA_PRODUCT_ID = "productId";
	public static final String EXTRA_RETURN_CODE = "returnCode";
	public static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";

	public static final int PRODUCT_INVALID = 60003;
	public static final int PRODUCT_NOT_OWNED = 60052;

	/** Products for sale, by id. */
	public static final Map<String, ProductInfo> CATALOGUE = new LinkedHashMap<>();
	/** The purchase data of every owned purchase. */
	public static final List<String> OWNED = new ArrayList<>();

	public Task<IsEnvReadyResult> isEnvReady() {
		return Task.succeeded(new IsEnvReadyResult());
	}

	public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
		return Task.succeeded(new IsSandboxActivatedResult());
	}

	public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
		List<ProductInfo> products = new ArrayList<>();
		for (String id : req.getProductIds()) {
			ProductInfo product = CATALOGUE.get(id);
			if (product == null || product.getPriceType() != req.getPriceType())
				return Task.failed(new IapApiException(PRODUCT_INVALID));
			products.add(product);
		}
		return Task.succeeded(new ProductInfoResult(products));
	}

	public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
		Intent pay = new Intent(ACTION_PAY).putExtra(EXTRA_PRODUCT_ID, req.getProductId());
		return Task.succeeded(new PurchaseIntentResult(new Status(pay)));
	}

	/**
	 * Reads the pay screen's result; a purchase with return code 0 is owned from then on.
	 */
	public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
		PurchaseResultInfo info = new PurchaseResultInfo(data.getIntExtra(EXTRA_RETURN_CODE, -1), data.getStringExtra(EXTRA_PURCHASE_DATA));
		if (info.getReturnCode() == 0)
			OWNED.add(info.getInAppPurchaseData());
		return info;
	}

	/**
	 * The owned purchases of the catalogue products of that price type, all on one page.
	 */
	public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
		List<String> owned = new ArrayList<>();
		try {
			for (String data : OWNED) {
				ProductInfo product = CATALOGUE.get(new InAppPurchaseData(data).getProductId());
				if ((product != null ? product.getPriceType() : 0) == req.getPriceType())
					owned.add(data);
			}
		} catch (JSONException e) {
			return Task.failed(e);
		}
		return Task.succeeded(new OwnedPurchasesResult(owned));
	}

	public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
		for (String data : OWNED) {
			try {
				if (new InAppPurchaseData(data).getPurchaseToken().equals(req.getPurchaseToken())) {
					OWNED.remove(data);
					return Task.succeeded(new ConsumeOwnedPurchaseResult());
				}
			} catch (JSONException ignored) {
			}
		}
		return Task.failed(new IapApiException(PRODUCT_NOT_OWNED));
	}
}
