package com.synevan.sipsdk.call;

import org.pjsip.pjsua2.client.SipAccountInfo;

public interface SipCallListener {
    void onCallState(SipAccountInfo ci);
    void onMessage(String msg);
}
