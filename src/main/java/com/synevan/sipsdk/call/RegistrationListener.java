/*
 * Callback pair reporting whether a SIP account registration succeeded or failed.
 */
package com.synevan.sipsdk.call;

import org.pjsip.pjsua2.client.SipAccountInfo;

public interface RegistrationListener {
    void onRegistered(SipAccountInfo info);
    void onRegistrationFailed(String msg);
}
