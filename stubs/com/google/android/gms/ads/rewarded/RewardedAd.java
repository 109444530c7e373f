// Stand-in for Google Mobile Ads (AdMob) RewardedAd: loads on the main looper; a show fires
// opened, reward, closed in that order, or opened, closed when the viewer leaves before the end.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final String unitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;
    /** Set by tests alone: the viewer closes the next shown ad before its end, so it earns nothing. */
    static boolean closeEarly;

    public RewardedAd(Context context, String adUnitId) {
        unitId = adUnitId;
    }

    /** Loads; an ad without a unit id fails with code 1 (invalid request). */
    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(unitId);
                if (loaded) {
                    callback.onRewardedAdLoaded();
                } else {
                    callback.onRewardedAdFailedToLoad(1);
                }
            }
        });
    }

    /** Shows a loaded ad once; an ad not loaded fails to show with code 1. */
    public void show(Activity activity, final RewardedAdCallback callback) {
        final boolean shown = loaded, rewarded = !closeEarly;
        loaded = false;
        closeEarly = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!shown) {
                    callback.onRewardedAdFailedToShow(1);
                    return;
                }
                callback.onRewardedAdOpened();
                if (rewarded) {
                    callback.onUserEarnedReward(new RewardItem());
                }
                callback.onRewardedAdClosed();
            }
        });
    }
}
