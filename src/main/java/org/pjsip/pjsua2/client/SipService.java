/*
 * Drives one pjsua2 endpoint and one account to register with a SIP server, place or receive a
 * single call at a time, and report progress to a SipCallController. The static initializer
 * creates the native library, transports and codec priorities once. register builds a
 * SipAccountInfo from cached config, and applyAccountConfig turns it into an AccountConfig;
 * SipAccount callbacks come back through onRegState and onIncomingCall. onCallState records
 * timings in a CallTimer, starts a once-per-second stats thread on connect and classifies how the
 * call ended. currentCall gates every call operation, and clearing it stops that thread.
 */
package org.pjsip.pjsua2.client;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.synevan.sipsdk.call.CallControl;
import com.synevan.sipsdk.call.RegistrationListener;
import com.synevan.sipsdk.call.SipCallController;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaRecorder;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua2JNI;

public class SipService {
    public static final String TAG = "a";
    /**
     * Matches a quoted display-name form such as "\"Name\" <sip:1001@host>", capturing the display
     * name and the address inside the brackets.
     */
    private static final Pattern CALLER_PATTERN = Pattern
            .compile("^\"([^\"]+).*?sip:(.*?)>$");
    /**
     * Captures the user, up to the first '@' after "sip:", and the rest as host.
     */
    private static final Pattern URI_PATTERN = Pattern.compile("^.*?sip:(.*?)@(.*?)$");
    private static final Pattern DIGITS_PATTERN = Pattern
            .compile("^(\\d+)");
    /**
     * Captures an X-CallId header value that starts with "c-", up to the end of its line.
     */
    private static final Pattern CALL_ID_PATTERN = Pattern
            .compile("X-CallId: (c-.+)");

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * creates exactly one instance even across threads.
     */
    private static class SingletonHolder {
        private static final SipService INSTANCE = new SipService();
    }

    public static SipService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    static {
        System.loadLibrary("pjsua2");
        endpoint = new Endpoint();
        epConfig = new EpConfig();
        transportConfig = new TransportConfig();
        _initLibrary();
    }

    public static Endpoint endpoint;
    private CallControl listener;
    private RegistrationListener stateListener;
    /**
     * Volatile because DumpThread polls it from its own thread. Setting it to null ends that
     * thread's loop.
     */
    private volatile SipCall currentCall;
    private SipAccount account;
    private boolean connected = false;
    private CallTimer callTimer;
    /**
     * The three timestamps are wall-clock milliseconds and are reset to zero or now by
     * setCurrentCall for each new call.
     */
    private long confirmedAt;
    private long earlyAt;
    private long callStartAt;
    private String dialedNumber = "";
    private DumpThread dumpThread;
    private boolean incoming;
    private static class LogPrinter extends LogWriter {
        @Override
        public void write(LogEntry entry) {
            Log.d("LogWriter", entry.getMsg());
        }
    }

    /**
     * These are assigned in the static block above. Adding initializers here would overwrite them,
     * because static initializers run in textual order after that block.
     */
    private static EpConfig epConfig;
    private static TransportConfig transportConfig;
    private static LogPrinter logWriter;
    /**
     * All three are non-null only while a recording runs; stopRecording clears them so
     * startRecording can run again.
     */
    private AudioMediaRecorder recorder = null;
    private AudioMedia captureMedia = null;
    private AudioMedia callMedia = null;

    /**
     * Creates only the Java account object; its native counterpart exists after applyAccountConfig
     * calls create.
     */
    private SipService() {
        account = new SipAccount(this);
    }

    /**
     * A failure in libCreate, libInit or libStart abandons the remaining setup. Each transport and
     * codec step has its own catch, so one unavailable transport or codec does not stop the
     * others.
     */
    private static void _initLibrary() {
        try {
            endpoint.libCreate();

        } catch (Exception e) {
            return;
        }

        epConfig.getLogConfig().setLevel(4);
        epConfig.getLogConfig().setConsoleLevel(4);

        // Set log config.
        LogConfig log_cfg = epConfig.getLogConfig();
        logWriter = new LogPrinter();
        log_cfg.setWriter(logWriter);
        // Clears the CR and newline decoration flags, so entries passed to Log.d carry no line
        // endings of their own.
        log_cfg.setDecor(log_cfg.getDecor() &
                ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

        // Init.
        try {
            endpoint.libInit(epConfig);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig);
        } catch (Exception e) {
        }

        try {
            endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, transportConfig);
        } catch (Exception e) {
        }

        try {
            // The port is set only after UDP and TCP are created, so those two keep the config's
            // default port while TLS listens locally on 5071.
            transportConfig.setPort(5071);
            endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig);
        } catch (Exception e) {
        }

        try {
            endpoint.libStart();
        } catch (Exception e) {
            return;
        }
        try {
            // G729 gets the top priority 255, with PCMA and PCMU at 254. A failure on PCMA skips
            // PCMU because they share one try.
            endpoint.codecSetPriority("G729/8000", (short)255);
        } catch (Exception e) {
        }
        try {
            endpoint.codecSetPriority("PCMA/8000", (short)254);
            endpoint.codecSetPriority("PCMU/8000", (short)254);
        } catch (Exception e) {
        }

    }

    /**
     * The same controller serves as both call and registration listener. onCallState and makeCall
     * call it without a null check, so set it before any call starts.
     */
    public void setListener(SipCallController listener) {
        this.listener = listener;
        this.stateListener = listener;
    }

    public void onRegState(SipAccount account, pjsip_status_code status,String reason, int expiration) {
        // Any 2xx counts as success, but only a positive expiry is reported as registered. A 2xx
        // with zero expiry, such as an unregister reply, is ignored.
        if(status.swigValue() / 100 == 2) {
            if (expiration > 0) {
                if(stateListener != null) {
                    stateListener.onRegistered(account.getAccountInfo());
                }
            }
        } else {
            String message = "";
            if(reason == null) {
                // For status 403 with reason "Forbidden" the message is "403, Forbidden"; without
                // a reason it is just "403".
                message = "" + status.swigValue();
            } else {
                message = status.swigValue() + ", " + reason;
            }

            // Moves to the next proxy and reapplies the config with changed set, which modifies
            // the existing account. The failure is still reported for every attempt.
            if(this.account.equals(account) && this.account.getAccountInfo() != null && this.account.hasMoreServers()) {
                this.account.retryNextServer();
                this.applyAccountConfig(this.account, true);
            }
            if(this.stateListener != null) {
                this.stateListener.onRegistrationFailed(message);
            }
        }
    }

    public void onCallState(SipCall call) {
        // Callbacks for any call other than the current one are ignored.
        if (this.currentCall == null || this.currentCall != call) {
            return;
        }

        CallInfo ci = null;
        try {
            ci = call.getInfo();
        } catch (Exception e) {
        }
        // If info cannot be read, the state becomes NULL and returns below. Past that point ci is
        // therefore non-null.
        pjsip_inv_state cstate = ci == null ? pjsip_inv_state.PJSIP_INV_STATE_NULL : ci.getState();
        if (cstate.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue()) {
            return;
        }

        // The time from call start to EARLY is stored as the early delay. Ringing is reported only
        // for outgoing calls.
        if (cstate.swigValue() == pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue()) {
            {
                this.earlyAt = System.currentTimeMillis();
                this.callTimer.setEarlyDelay(this.earlyAt - this.callStartAt);
            }

            if (!incoming) {
                this.listener.onCallRinging(ci != null ? ci.getCallIdString() : "");
            }

            return;
        }

        // States between EARLY and CONFIRMED, such as CONNECTING, change nothing.
        if (cstate.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            return;
        }

        // On CONFIRMED the call is marked connected, the stats thread starts and the time from
        // EARLY to CONFIRMED is stored as the connect delay.
        if (cstate.swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            this.confirmedAt = System.currentTimeMillis();
            this.connected = true;
            this.listener.onConnected();
            this.startDumpThread();
            this.callTimer.setConnectDelay(this.confirmedAt - this.earlyAt);
            return;
        }

        // Any state past CONFIRMED is the end of the call. The duration since confirmation is
        // recorded only when the timer's state and count fields meet this check.
        if (this.callTimer != null && (this.callTimer.state != 1 || this.callTimer.count > 0)) {
            this.callTimer.setDuration(System.currentTimeMillis() - this.confirmedAt);
        }

        // Clearing currentCall lets the next call through and ends DumpThread's loop.
        this.currentCall = null;
        int code = -1;
        pjsip_status_code status = ci.getLastStatusCode();
        if (status != null) {
            code = status.swigValue();
        }

        // An incoming call ending above 400, other than 603, also gets onIncomingCallFailed before
        // onCallEnded.
        if (incoming && code > 400 && code != pjsip_status_code.PJSIP_SC_DECLINE.swigValue()) {
            listener.onIncomingCallFailed(code);
        }

        // Every incoming call ends with onCallEnded. An outgoing call ends that way only on 603,
        // which hangup sends, or 200; an outgoing 486 goes to onCallFailed(486). Recording stops
        // in both branches.
        if (incoming || code == pjsip_status_code.PJSIP_SC_DECLINE.swigValue() || code == pjsip_status_code.PJSIP_SC_OK.swigValue()) {
            this.listener.onCallEnded(code);
            stopRecording();
        } else {
            this.listener.onCallFailed(code);
            stopRecording();
        }
    }

    private void startDumpThread() {
        // Interrupts any earlier stats thread, so only one polls at a time.
        if (dumpThread != null) {
            dumpThread.interrupt();
            dumpThread = null;
        }

        dumpThread = new DumpThread();
        dumpThread.start();
    }

    private class DumpThread extends Thread {
        public void run() {
            String dumpInfo = null;
            // Dumps call statistics into the CallTimer once a second while a call is current.
            while (currentCall != null) {
                try {
                    // Reads currentCall under the same monitor as the synchronized makeCall, so
                    // makeCall cannot delete the call in the middle of a dump.
                    synchronized (SipService.this) {
                        SipCall call = currentCall;
                        if (call != null) {
                            dumpInfo = call.dump(true, "");
                        }
                    }
                    if (callTimer != null) {
                        callTimer.updateStats(dumpInfo);
                        if (listener != null) {
                            listener.onCallStatus(0);
                        }
                    }
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

            if (TextUtils.isEmpty(dumpInfo)) {

            }
        }
    }

    public void onIncomingCall(SipCall call, OnIncomingCallParam prm) {
        // Only one call at a time: a second incoming call is deleted without an answer.
        if (currentCall != null) {
            call.delete();
            return;
        }

        CallOpParam param = new CallOpParam();
        // Answers with 180 Ringing only; accepting the call is left to other code.
        param.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
        String callId = "";
        // Set before answering so that state callbacks for this call pass the currentCall check in
        // onCallState.
        setCurrentCall(call, true);
        try {
            call.answer(param);
            callId = call.getInfo().getCallIdString();
        } catch (Exception e) {
            currentCall = null;
            return;
        }

        // Prefers the X-CallId header of the INVITE. The listener gets the SIP call id only when
        // that header is missing.
        String headerCallId = extractCallIdHeader(prm.getRdata().getWholeMsg());

        // Fall back to the SIP call id when no X-CallId header was sent
        if (TextUtils.isEmpty(headerCallId)) {
            headerCallId = callId;
        }

        if (listener != null) {
            listener.onIncomingCall(headerCallId, true);
        }
    }

    /**
     * Starts a fresh CallTimer and resets the per-call timings; callStartAt is the base for the
     * early delay.
     */
    private void setCurrentCall(SipCall call, boolean incoming) {
        this.incoming = incoming;
        this.currentCall = call;
        this.callTimer = new CallTimer(currentCall);
        this.connected = false;
        this.confirmedAt = 0;
        this.earlyAt = 0;
        this.callStartAt = System.currentTimeMillis();
    }

    /**
     * For a URI such as "5551 <sip:1001@host>", the user "1001" must equal the configured user,
     * and the leading digits "5551" must equal the caller number. "sip:1001@host" has no leading
     * digits, so only the user is compared. Any exception counts as no mismatch.
     */
    public static boolean isUriMismatch(SipAccount account) {
        try {
            AccountInfo info = account.getInfo();
            String uri = info.getUri();
            String user = extractUser(uri);
            SipAccountInfo accountInfo = account.getAccountInfo();
            if (user != null && !user.equals(accountInfo.getUser())) {
                return true;
            }

            uri = extractNumber(uri);
            if (!TextUtils.isEmpty(uri) && !uri.equals(accountInfo.getCallerNumber())) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Resets the retry counter so a new registration can try every server again.
     */
    public void register(boolean isCallOut) {
        if(this.account != null) {
            SipAccountInfo account = this.account.getAccountInfo();
            if(account != null) {
                account.resetFailures();
            }
        }

        SipAccount account = this.account;

        SipAccountInfo accountInfo = account.getAccountInfo();
        // The info is built from cached config only once; unregister clears it so the next
        // register rebuilds it.
        if (accountInfo == null) {
            accountInfo = new SipAccountInfo(!isCallOut);
            account.setAccountInfo(accountInfo);
        }

        this.applyAccountConfig(account, false);
    }

    /**
     * With changed set to false, the config is rebuilt only when the native account does not exist
     * yet or its URI no longer matches. Otherwise the existing registration is simply renewed.
     */
    private void applyAccountConfig(SipAccount account, boolean changed) {
        SipAccountInfo accountInfo = account.getAccountInfo();
        AccountInfo info = null;
        try {
            info = account.getInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean uriMismatch = false;
        if(info != null) {
            uriMismatch = isUriMismatch(account);
        }

        if (info == null || uriMismatch || changed) {
            AccountConfig config = new AccountConfig();
            StringBuilder builder = new StringBuilder();
            int port = accountInfo.getPort();
            String accountUser = accountInfo.getUser();
            String accountPwd = accountInfo.getPassword();
            String accountDomain = accountInfo.getDomain();
            String currentServer = accountInfo.getCurrentServer();
            if(currentServer == null) {
                currentServer = accountDomain;
            }
            builder.append("sip:").append(currentServer).append(":").append(port)
                    .append(";transport=").append(accountInfo.getTransport());
            if (TextUtils.isEmpty(accountInfo.getCallerNumber())) {
                config.setIdUri("sip:" + accountUser + "@" + currentServer);
            } else {
                // A caller number becomes the display part of the identity URI, which
                // isUriMismatch later compares with the URI's leading digits.
                config.setIdUri(accountInfo.getCallerNumber() + " <sip:" + accountUser + "@" + currentServer + ">");
            }

            // The realm "*" lets these credentials answer a challenge from any realm.
            AuthCredInfo authCredInfo = new AuthCredInfo("digest", "*", accountUser, 0, accountPwd);

            config.getRegConfig().setRegistrarUri("sip:" + currentServer + ":" + port);

            if(this.account.equals(account)) {
                // The registration expiry is 600 × 10 = 6000 seconds.
                config.getRegConfig().setTimeoutSec(600 * 10);
            }

            config.getSipConfig().getAuthCreds().add(authCredInfo);
            config.getSipConfig().getProxies().add(builder.toString());
            if ("sipgateway.example".equals(accountDomain)) {
                // Turns off the Via rewrite only when the domain is the default set in
                // SipAccountInfo.
                config.getNatConfig().setViaRewriteUse(pjsua2JNI.PJ_FALSE_get());
            }

            try {
                // The main account is recreated when it is new or its URI no longer matches, and
                // modified when only the server changed. Errors reach the listener as a
                // registration failure.
                if(this.account.equals(account)) {
                    if (info == null || uriMismatch) {
                        account.create(config);
                    } else if (changed) {
                        account.modify(config);
                    }
                } else {
                    if (info == null) {
                        account.create(config, true);
                    } else if (uriMismatch) {
                        account.create(config, true);
                    }
                }
            } catch (Exception e) {
                if (this.stateListener != null) {
                    this.stateListener.onRegistrationFailed(e.getMessage());
                }
            }
        } else {
            // Nothing in the config changed, so the account only asks to register again, if its
            // native object is still valid.
            if (account.isValid()) {
                try {
                    account.setRegistration(true);
                } catch (Exception e) {
                }
            }
        }
    }

    public void onStop() {

    }

    public void hangup() {
        if (currentCall == null) {
            return;
        }

        CallOpParam param = new CallOpParam();
        // Hanging up with 603 Decline makes onCallState report onCallEnded rather than
        // onCallFailed.
        param.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);

        try {
            currentCall.hangup(param);
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized on the same monitor that DumpThread uses while it dumps the call.
     */
    public synchronized void makeCall(String number, Context context) {
        this.dialedNumber = number;
        // Any earlier call is deleted before the new one starts.
        if (currentCall != null) {
            currentCall.delete();
            currentCall = null;
        }

        SipAccount acc = this.account;
        acc.equals(acc);

        SipAccountInfo info = acc.getAccountInfo();
        if (info == null) {
            return;
        }

        SipCall call = new SipCall(acc, -1);
        CallOpParam param = new CallOpParam(true);
        String currentServer = info.getCurrentServer();
        if(currentServer == null) {
            currentServer = info.getDomain();
        }
        String targetdest = "sip:" + number + "@" + currentServer;

        // A failed dial deletes the call and reports onCallFailed(0). currentCall is set only
        // after makeCall returns.
        try {
            call.makeCall(targetdest, param);
        } catch (Exception e) {
            call.delete();
            listener.onCallFailed(0);
            return;
        }

        setCurrentCall(call, false);
    }

    /**
     * Returns false when no call is current or the digit cannot be sent.
     */
    public boolean sendDtmf(String digit) {
        if (currentCall == null) {
            return false;
        }

        try {
            currentCall.dialDtmf(digit);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean startRecording(String filePath) {
        if (currentCall == null) {
            return false;
        }

        try {
            // A non-null captureMedia means a recording is already running, so a second start
            // returns false. Microphone and call audio both feed one recorder file.
            if (captureMedia == null) {
                captureMedia = endpoint.audDevManager().getCaptureDevMedia();
                callMedia = currentCall.getAudioMedia();

                recorder = new AudioMediaRecorder();
                recorder.createRecorder(filePath);

                if(captureMedia != null) {
                    captureMedia.startTransmit(recorder);
                }

                if(callMedia != null) {
                    callMedia.startTransmit(recorder);
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stops both feeds into the recorder, then deletes it and clears all three fields. onCallState
     * calls this when a call ends.
     */
    public void stopRecording() {
        if (captureMedia != null) {
            if (recorder != null) {
                try {
                    captureMedia.stopTransmit(recorder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            captureMedia = null;
        }

        if (callMedia != null) {
            try {
                callMedia.stopTransmit(recorder);
            } catch (Exception e) {
                e.printStackTrace();;
            }
            callMedia = null;
        }

        if (recorder != null) {
            recorder.delete();
            recorder = null;
        }
    }

    public boolean hasActiveMedia() {
        if (currentCall == null) {
            return false;
        }

        return currentCall.hasActiveMedia();
    }

    public void setMuted(boolean muted) {
        if (currentCall == null) {
            return;
        }

        currentCall.setMuted(muted);
    }

    public void setPlaybackVolume(int volume) {
        try {
            // Scales the volume by 1/16, so 16 gives level 1.0 and 8 gives 0.5.
            endpoint.audDevManager().getPlaybackDevMedia().adjustRxLevel(volume / 16.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the registration and drops the account info, so the next register reads the cached
     * config again.
     */
    public void unregister() {
        SipAccount acc = this.account;
        if (acc == null || acc.getAccountInfo() == null) {
            return;
        }

        if (account.isValid()) {
            try {
                account.setRegistration(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        account.setAccountInfo(null);
    }

    /**
     * True only while the native account is valid and its registration is active; any error counts
     * as not registered.
     */
    public boolean isRegistered() {
        SipAccount acc = this.account;
        if (acc == null) {
            return false;
        }

        AccountInfo info = null;
        try {
            if (account.isValid()) {
                info = account.getInfo();
            }
        } catch (Exception e) {
        }

        if (info == null) {
            return false;
        }

        return info.getRegIsActive();
    }

    /**
     * Tries the quoted display-name form first, then the plain "sip:user@host" form. Empty or
     * unmatched input gives "Unknown".
     */
    private static String extractUser(String sipUri) {
        if (TextUtils.isEmpty(sipUri)) {
            return "Unknown";
        }

        Matcher matcher = CALLER_PATTERN.matcher(sipUri);
        if (matcher.matches()) {
            return matcher.group(1);
        }

        matcher = URI_PATTERN.matcher(sipUri);
        if(matcher.matches()) {
            return matcher.group(1);
        }

        return "Unknown";
    }

    /**
     * Returns only the digits at the very start of the string, or an empty string when it starts
     * with something else.
     */
    private static String extractNumber(String sipUri) {
        if (TextUtils.isEmpty(sipUri)) {
            return "";
        }

        Matcher matcher = DIGITS_PATTERN.matcher(sipUri);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Returns the X-CallId value, or an empty string so the caller falls back to the SIP call id.
     */
    private static String extractCallIdHeader(String header) {
        if (TextUtils.isEmpty(header)) {
            return "";
        }

        Matcher matcher = CALL_ID_PATTERN.matcher(header);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }
}
