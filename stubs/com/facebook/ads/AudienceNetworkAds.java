// Stand-in for Facebook Audience Network AudienceNetworkAds: SDK start-up; the stand-in runs no
// process of its own, so the app is never in the ads process.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    static boolean initialized;

    public static boolean isInAdsProcess(Context context) {
        return false;
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
