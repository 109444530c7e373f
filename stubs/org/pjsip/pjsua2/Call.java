// Stand-in for pjsua2 Call: a call answered by the stand-in itself. Every state change is reported
// on the Endpoint worker thread after the call that caused it returns.
// Routing rule: makeCall routes a destination "sip:USER@host" when USER is "00", then a digit 1-9,
// then 5 to 14 more digits (00 + country code + number, 8 to 17 digits). A routed call rings
// (EARLY, 180), then is answered (audio media active, then CONFIRMED, 200). Any other destination
// is DISCONNECTED with 404 Not Found. hangup disconnects with the status code it is given.
package org.pjsip.pjsua2;

import java.util.UUID;
import java.util.regex.Pattern;

public class Call {
    private static final Pattern ROUTABLE = Pattern.compile("^sip:00[1-9]\\d{5,14}@.+");
    private final Account account;
    private final String callId = UUID.randomUUID().toString();
    private volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private volatile pjsip_status_code lastStatus;
    private volatile AudioMedia media;
    private volatile boolean deleted;
    private long connectedAt;
    private String dtmfSent = "";

    /**
     * The call id argument is ignored, while the library binds the object to that call, for
     * instance an incoming one.
     */
    public Call(Account account, int callId) {
        this.account = account;
    }

    public CallInfo getInfo() throws Exception {
        return new CallInfo(state, callId, lastStatus);
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (!account.isValid() || state != pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            throw new Exception("PJ_EINVALIDOP: cannot call " + dstUri);
        }
        state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
        if (ROUTABLE.matcher(dstUri).matches()) {
            report(pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING, 30);
            report(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK, 60);
        } else {
            report(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_status_code.PJSIP_SC_NOT_FOUND, 30);
        }
    }

    public void answer(CallOpParam prm) throws Exception {
        int code = prm.getStatusCode().swigValue();
        report(code < 200 ? pjsip_inv_state.PJSIP_INV_STATE_EARLY : code < 300
                ? pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED : pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, prm.getStatusCode(), 0);
    }

    public void hangup(CallOpParam prm) throws Exception {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            throw new Exception("PJSIP_ESESSIONTERMINATED");
        }
        report(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, prm.getStatusCode(), 0);
    }

    /**
     * Digits are only recorded and logged here; the library sends them to the remote party.
     */
    public void dialDtmf(String digits) throws Exception {
        if (media == null || !digits.matches("[0-9*#A-Da-d]+")) {
            throw new Exception("PJ_EINVAL: DTMF " + digits);
        }
        dtmfSent += digits;
        Endpoint.log(4, "Call " + callId + " sending DTMF " + digits);
    }

    public String dump(boolean withMedia, String indent) throws Exception {
        long seconds = connectedAt == 0 ? 0 : (System.currentTimeMillis() - connectedAt) / 1000;
        String dump = indent + "Call " + callId + " " + state + "\n" + indent + "  Call time: "
                + String.format("%02dh:%02dm:%02ds", seconds / 3600, seconds / 60 % 60, seconds % 60);
        if (withMedia && media != null) {
            dump += "\n" + indent + "  Audio: 8000Hz, DTMF sent: " + dtmfSent;
        }
        return dump;
    }

    /**
     * The media index is ignored: the one audio media is returned for any index.
     */
    public AudioMedia getAudioMedia(int medIdx) throws Exception {
        AudioMedia audio = media;
        if (audio == null) {
            throw new Exception("PJ_ENOTFOUND: no active audio media");
        }
        return audio;
    }

    public void delete() {
        deleted = true;
        media = null;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private void report(pjsip_inv_state next, pjsip_status_code code, long delayMs) {
        Endpoint.post(() -> {
            if (deleted || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return;
            }
            lastStatus = code;
            if (next == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                media = new AudioMedia("call " + callId);
                connectedAt = System.currentTimeMillis();
                onCallMediaState(new OnCallMediaStateParam());
            } else if (next == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                media = null;
            }
            state = next;
            Endpoint.log(3, "Call " + callId + " state " + next + ", last code " + (code == null ? 0 : code.swigValue()));
            onCallState(new OnCallStateParam());
        }, delayMs);
    }
}
