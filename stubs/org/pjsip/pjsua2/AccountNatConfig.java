// Stand-in for pjsua2 AccountNatConfig: the Via rewrite switch (pjsua default on).
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private int viaRewriteUse = 1;

    public void setViaRewriteUse(int viaRewriteUse) {
        this.viaRewriteUse = viaRewriteUse;
    }

    public int getViaRewriteUse() {
        return viaRewriteUse;
    }
}
