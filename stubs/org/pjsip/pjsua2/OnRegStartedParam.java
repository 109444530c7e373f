// Stand-in for pjsua2 OnRegStartedParam: whether a registration or an unregistration starts.
package org.pjsip.pjsua2;

public class OnRegStartedParam {
    private final boolean renew;

    OnRegStartedParam(boolean renew) {
        this.renew = renew;
    }

    public boolean getRenew() {
        return renew;
    }
}
