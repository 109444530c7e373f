// Stand-in for Google Mobile Ads (AdMob) MobileAds: starting the SDK with the app id.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
