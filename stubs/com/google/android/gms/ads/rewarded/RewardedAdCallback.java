// Stand-in for Google Mobile Ads (AdMob) RewardedAdCallback: events of a shown rewarded ad.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    /** Opened. */
    public void a() {
    }

    /** Closed. */
    public void b() {
    }

    /** The user earned the reward. */
    public void a(RewardItem reward) {
    }

    /** Failed to show, with the error code. */
    public void a(int errorCode) {
    }
}
