// Stand-in for pjsua2 AccountInfo: an account's URI and whether its registration is active.
package org.pjsip.pjsua2;

public class AccountInfo {
    private final String uri;
    private final boolean regIsActive;

    AccountInfo(String uri, boolean regIsActive) {
        this.uri = uri;
        this.regIsActive = regIsActive;
    }

    public String getUri() {
        return uri;
    }

    public boolean getRegIsActive() {
        return regIsActive;
    }
}
