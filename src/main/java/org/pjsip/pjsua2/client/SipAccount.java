/*
 * Receives pjsua2 account callbacks and forwards registration results and incoming calls to the
 * owning SipService. It also holds the SipAccountInfo from which SipService builds this account's
 * configuration. SipService retries registration on the next server through retryNextServer and
 * hasMoreServers.
 */
package org.pjsip.pjsua2.client;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStartedParam;
import org.pjsip.pjsua2.OnRegStateParam;

public class SipAccount extends Account {
    private SipAccountInfo accountInfo;
    private final SipService service;
    private static final Pattern CALL_ID_PATTERN = Pattern
            .compile("Call-ID: (.+)");
    private String lastCallId = "";
    public SipAccount(SipService service) {
        super();
        this.service = service;
    }

    public void onRegStarted(OnRegStartedParam prm) {
        super.onRegStarted(prm);
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        // Keeps the Call-ID of the registration response, then reports status code, reason and
        // expiry to the service.
        this.lastCallId = extractCallId(prm.getRdata().getWholeMsg());
        service.onRegState(this, prm.getCode(), prm.getReason(), prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        // Wraps the new call id in a SipCall before handing it over; the service deletes it when
        // another call is already current.
        SipCall call = new SipCall(this, prm.getCallId());
        service.onIncomingCall(call, prm);
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {

    }

    public void setAccountInfo(SipAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public SipAccountInfo getAccountInfo() {
        return this.accountInfo;
    }

    public void retryNextServer() {
        this.accountInfo.nextServer();
    }

    /**
     * Returns false when no info is set, as after SipService.unregister clears it.
     */
    public boolean hasMoreServers() {
        if(this.accountInfo == null) {
            return false;
        }

        return this.accountInfo.hasRetriesLeft();
    }

    /**
     * Returns the Call-ID value up to the end of its line, or an empty string when the message is
     * empty or has no such header.
     */
    private static String extractCallId(String message) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }

        Matcher matcher = CALL_ID_PATTERN.matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }
}
