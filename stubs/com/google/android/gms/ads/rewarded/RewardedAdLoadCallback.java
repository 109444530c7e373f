// Stand-in for Google Mobile Ads (AdMob) RewardedAdLoadCallback: load events of a rewarded ad.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    /** Loaded. */
    public void onRewardedAdLoaded() {
    }

    /** Failed to load, with the error code. */
    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
