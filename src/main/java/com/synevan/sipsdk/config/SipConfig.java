/*
 * Keeps SIP connection settings (address, URI, password, caller number) in a private
 * shared-preferences file. Access goes through a lazily created singleton; getCachedInstance
 * returns null until getInstance has run once. Each setter commits synchronously and returns this
 * for chaining. Getters fall back to an empty string, or to the default_sip_ip string resource for
 * the address.
 */
package com.synevan.sipsdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.synevan.sipsdk.ResourceIds;

public class SipConfig {
    protected static SipConfig instance;
    protected Context context;
    protected SharedPreferences preferences;

    protected SipConfig(Context context) {
        this.context = context;
        this.preferences = this.context.getSharedPreferences("sip_cfg", Context.MODE_PRIVATE);
    }

    /**
     * Not synchronized. The Context passed on the first call is kept for the life of the instance;
     * later calls ignore their argument.
     */
    public static SipConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SipConfig(context);
        }
        return instance;
    }

    public static SipConfig getCachedInstance() {
        return instance;
    }

    public SipConfig setSipIp(String ip) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("spip", ip);
        // commit writes to storage on the calling thread before returning, so a getter called
        // right after sees the new value.
        editor.commit();
        return this;
    }

    public String getSipIp() {
        // The default is resolved through the stored Context on every call in which no address has
        // been saved.
        return preferences.getString("spip", context.getString(ResourceIds.StringIds.default_sip_ip));
    }

    public SipConfig setSpUri(String spUri) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("spuri", spUri);
        editor.commit();
        return this;
    }

    public String getSpUri() {
        return preferences.getString("spuri", "");
    }

    public SipConfig setPassword(String password) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pwd", password);
        editor.commit();
        return this;
    }

    public String getPassword() {
        return preferences.getString("pwd", "");
    }

    public SipConfig setCallerNumber(String callerNumber) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("crnum", callerNumber);
        editor.commit();
        return this;
    }

    public String getCallerNumber() {
        return preferences.getString("crnum", "");
    }
}
