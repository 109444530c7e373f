// Stand-in for pjsua2 CallInfo: a snapshot of a call's state.
package org.pjsip.pjsua2;

/**
 * Holds only three fields; the library's CallInfo has many more.
 */
public class CallInfo {
    private final pjsip_inv_state state;
    private final String callIdString;
    private final pjsip_status_code lastStatusCode;

    CallInfo(pjsip_inv_state state, String callIdString, pjsip_status_code lastStatusCode) {
        this.state = state;
        this.callIdString = callIdString;
        this.lastStatusCode = lastStatusCode;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }
}
