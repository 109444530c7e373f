package com.synevan.sipsdk.call;

import org.pjsip.pjsua2.client.c;

public interface SipCallListener {
    void onCallState(c ci);
    void onMessage(String msg);
}
