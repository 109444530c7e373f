// Stand-in for InMobi SDK InterstitialAdEventListener: events of an interstitial ad.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

/**
 * Lacks some InMobi listener events, such as rewards unlocked.
 */
public interface InterstitialAdEventListener {
    void onAdLoadSucceeded(InMobiInterstitial ad);

    void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

    void onAdClicked(InMobiInterstitial ad, Map<Object, Object> params);

    void onAdDisplayed(InMobiInterstitial ad);

    void onAdDismissed(InMobiInterstitial ad);
}
