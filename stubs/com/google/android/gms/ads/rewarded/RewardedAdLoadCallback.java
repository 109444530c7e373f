// Stand-in for Google Mobile Ads (AdMob) RewardedAdLoadCallback: load events of a rewarded ad.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    /** Loaded. */
    public void a() {
    }

    /** Failed to load, with the error code. */
    public void a(int errorCode) {
    }
}
