// Stand-in for pjsua2 AuthCredInfo: one digest credential (the stand-in registrar reads its user).
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private final String username;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
