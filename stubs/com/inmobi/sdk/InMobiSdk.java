// Stand-in for InMobi SDK InMobiSdk: starting the SDK with the account id and consent.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    static String accountId;
    static JSONObject consent;

    public static void init(Context context, String account, JSONObject consentObject) {
        accountId = account;
        consent = consentObject;
    }
}
