// Stand-in for Google Mobile Ads (AdMob) AdListener: ad events, each a no-op until overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Loaded. */
    public void onAdLoaded() {
    }

    /** Failed to load, with the error code. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** Opened. */
    public void onAdOpened() {
    }

    /** Closed. */
    public void onAdClosed() {
    }

    /** Left the application. */
    public void onAdLeftApplication() {
    }

    /** Clicked. */
    public void onAdClicked() {
    }

    /** Impression. */
    public void onAdImpression() {
    }
}
