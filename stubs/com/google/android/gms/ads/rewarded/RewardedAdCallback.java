// Stand-in for Google Mobile Ads (AdMob) RewardedAdCallback: events of a shown rewarded ad.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    /** Opened. */
    public void onRewardedAdOpened() {
    }

    /** Closed. */
    public void onRewardedAdClosed() {
    }

    /** The user earned the reward. */
    public void onUserEarnedReward(RewardItem reward) {
    }

    /** Failed to show, with the error code. */
    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
