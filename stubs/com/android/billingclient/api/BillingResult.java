// Stand-in for Google Play Billing BillingResult: the response code of a billing call
// (0 OK, 1 cancelled by the user, 8 item not owned).
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
