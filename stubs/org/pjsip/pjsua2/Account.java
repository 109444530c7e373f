// Stand-in for pjsua2 Account: a SIP account whose REGISTER is answered by the stand-in itself, on
// the Endpoint worker thread after the call returns. create and modify register when a registrar
// is configured. The answer is 200 OK expiring after the configured timeout when a credential
// with a user name is configured (401 Unauthorized otherwise); unregistering answers 200 OK with
// expiration 0.
package org.pjsip.pjsua2;

import java.util.UUID;

public class Account {
    private final String regCallId = UUID.randomUUID().toString();
    private AccountConfig config;
    private volatile boolean regActive;

    public void create(AccountConfig config) throws Exception {
        create(config, false);
    }

    public void create(AccountConfig config, boolean makeDefault) throws Exception {
        this.config = config;
        if (config.getRegConfig().getRegistrarUri().length() > 0) {
            setRegistration(true);
        }
    }

    public void modify(AccountConfig config) throws Exception {
        getConfig();
        create(config);
    }

    public void setRegistration(boolean renew) throws Exception {
        AccountConfig config = getConfig();
        Endpoint.post(() -> {
            onRegStarted(new OnRegStartedParam(renew));
            boolean accepted = !renew || hasUser(config);
            int expiration = accepted && renew ? (int) config.getRegConfig().getTimeoutSec() : 0;
            pjsip_status_code code = accepted ? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
            String reason = accepted ? "OK" : "Unauthorized";
            regActive = expiration > 0;
            Endpoint.log(3, "Registration of " + config.getIdUri() + ": " + code.swigValue() + " " + reason);
            onRegState(new OnRegStateParam(code, reason, expiration, new SipRxData("SIP/2.0 "
                    + code.swigValue() + " " + reason + "\r\nCall-ID: " + regCallId + "\r\nTo: "
                    + config.getIdUri() + "\r\nExpires: " + expiration + "\r\n")));
        }, 20);
    }

    public AccountInfo getInfo() throws Exception {
        return new AccountInfo(getConfig().getIdUri(), regActive);
    }

    public boolean isValid() {
        return config != null;
    }

    private AccountConfig getConfig() throws Exception {
        if (config == null) {
            throw new Exception("PJ_EINVALIDOP: account not created");
        }
        return config;
    }

    private static boolean hasUser(AccountConfig config) {
        for (AuthCredInfo cred : config.getSipConfig().getAuthCreds()) {
            if (cred.getUsername() != null && cred.getUsername().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public void onRegStarted(OnRegStartedParam prm) {
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }
}
