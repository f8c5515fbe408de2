/* Stand-in for the HMS IAP SDK, which no registry serves: see README. */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
