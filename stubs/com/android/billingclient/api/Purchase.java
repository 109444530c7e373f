// Stand-in for Google Play Billing Purchase: a purchase read from its JSON. The stand-in client
// never makes one; only tests do.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /** Sku. */
    public String a() {
        return json.optString("productId");
    }

    /** Purchase token. */
    public String b() {
        return json.optString("purchaseToken");
    }

    /** Order id. */
    public String c() {
        return json.optString("orderId");
    }

    /** Purchase time. */
    public long d() {
        return json.optLong("purchaseTime");
    }

    /** Original JSON. */
    public String e() {
        return originalJson;
    }

    /** Signature. */
    public String f() {
        return signature;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
