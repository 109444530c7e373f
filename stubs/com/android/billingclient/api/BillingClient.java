// Stand-in for Google Play Billing BillingClient: answers unpaid. Setup finishes OK, sku details
// are made from the asked skus, a purchase flow ends as cancelled by the user, and the owned
// purchases are those in OWNED, which stays empty unless a test fills it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Owned purchases; only tests (same package) add to it. */
    static final List<Purchase> OWNED = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener l) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onBillingSetupFinished(new BillingResult(0));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onSkuDetailsResponse(new BillingResult(0), list);
            }
        });
    }

    /** Opens no store; the flow ends as cancelled by the user (1). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(1), null);
            }
        });
        return new BillingResult(0);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (OWNED) {
            return new Purchase.PurchasesResult(new BillingResult(0), new ArrayList<>(OWNED));
        }
    }

    /** Consumes an owned purchase (0), else answers item not owned (8). */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        int code = 8;
        synchronized (OWNED) {
            for (Purchase p : OWNED) {
                if (p.b().equals(params.purchaseToken)) {
                    OWNED.remove(p);
                    code = 0;
                    break;
                }
            }
        }
        final int result = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onConsumeResponse(new BillingResult(result), params.purchaseToken);
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener l) {
            listener = l;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
