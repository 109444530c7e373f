// Stand-in for Google Play Billing SkuDetails: a sku with a price made from it, a dollar per
// hundred of the number in the sku (else from its hash), e.g. "credits_500" costs "$5.00".
package com.android.billingclient.api;

import java.util.Locale;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku) {
        this.sku = sku;
        String digits = sku.replaceAll("[^0-9]", "");
        if (digits.length() > 6) {
            digits = digits.substring(digits.length() - 6);
        }
        long cents = digits.isEmpty() ? 99 + (sku.hashCode() & 0x3FF) : Long.parseLong(digits);
        this.price = String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
    }

    /** Sku. */
    public String a() {
        return sku;
    }

    /** Price text, currency sign first. */
    public String c() {
        return price;
    }
}
