/*
 * Wraps a bound SIP service behind a process-wide singleton that configures the account, places
 * and controls calls, and relays service callbacks to registered listeners. connect binds the
 * service asynchronously. onServiceConnected stores the interface, registers this object as the
 * service's callback target, and resumes a deferred session start when connectPending is set.
 * placeCall records the number and starts a session, but the number is dialled only in
 * onRegistered, once the service reports registration. Service callbacks are fanned out to each
 * CallListener in a copy-on-write list, so listeners can be added or removed while a callback is
 * being delivered.
 */
package me.freecall.callindia.sip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.synevan.sipsdk.ISipService;
import com.synevan.sipsdk.SipCallListener;
import com.synevan.sipsdk.config.SipConfig;
import com.synevan.sipsdk.service.SipService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallEngine extends SipCallListener.SipCallListenerStub {
    /**
     * Receives the callbacks relayed below: registration reports onCallProgress, registration
     * failure reports onCallCancelled, both onCodeReceived and onCallFailed report onCallFailed,
     * and every onCallStateChanged value is passed as onCallEnded.
     */
    public static interface CallListener {
        void onCallRinging();
        void onCallAnswered();
        void onCallCancelled();
        void onCallStatus(int status);
        void onCallEnded(int code);
        void onCallProgress();
        void onCallFailed(int code);
    }

    protected Context context;

    protected ISipService sipService;
    protected static CallEngine instance;
    protected List<CallListener> listeners;


    protected CallEngine(Context context) {
        this.context = context;
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * The context given on the first call is the one kept; later calls return the same object and
     * ignore their argument.
     */
    public static CallEngine getInstance(Context context) {
        if (instance == null) {
            instance = new CallEngine(context);
        }
        return instance;
    }

    /**
     * May return null if it was not created yet
     * @return current instance or null
     */
    public static CallEngine getExistingInstance() {
        return instance;
    }

    public void setSipIp(String sipIp) {
        if (sipIp != null && sipIp.length() > 8) {
            if (!SipConfig.getCachedInstance().getSipIp().equals(sipIp)) {
                SipConfig.getCachedInstance().setSipIp(sipIp);
            }
        }
    }

    public void connect() {
        synchronized (this) {
            // Binding completes later in serviceConnection, so sipService stays null until
            // onServiceConnected runs.
            if (isConnected()) {
                return;
            }

            // BIND_AUTO_CREATE starts the service if it is not already running.
            context.bindService(new Intent(context, SipService.class), serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
    }

    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sipService = ISipService.Stub.asInterface(service);
            if (sipService != null) {
                try {
                    // Registers this object so the service's callbacks reach the overrides at the
                    // end of this class.
                    sipService.setListener(CallEngine.this);
                    // Set by startSession or placeCall when they ran while unbound; the deferred
                    // session start is performed now that the interface exists.
                    if (connectPending) {
                        connectPending = false;
                        startSession();
                    }
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once this is null, isConnected is false and the service-calling methods return early
            // or report false until connect binds again.
            sipService = null;
        }
    };

    protected boolean isConnected() {
        // Stricter than the null checks used by the query and control methods below: a binder
        // whose process has died counts as disconnected here.
        return sipService != null && sipService.asBinder().isBinderAlive();
    }

    public void setSipAccount(String username, String password) {
        String raw_uri = "sip:%s@voip.example;transport=tls";
        raw_uri = String.format(raw_uri, username);

        SipConfig
                .getCachedInstance()
                .setSpUri(raw_uri)
                .setPassword(password);
    }

    public void setCallerNumber(String phone) {
        SipConfig
                .getCachedInstance()
                .setCallerNumber(phone);
    }

    public void unregister() {
        if (!isConnected()) return;

        try {
            sipService.stopSession();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells onServiceConnected to call startSession once the bind finishes.
     */
    protected boolean connectPending = false;

    /**
     * Called from onServiceConnected; when still unbound it re-arms connectPending and binds again
     * instead of calling into the service.
     */
    private void startSession() {
        if (!isConnected()) {
            connectPending = true;
            connect();
            return;
        }

        connectPending = false;
        try {
            sipService.startSession();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void hangUp() {
        if (!isConnected()) {
            return;
        }

        try {
            sipService.hangUp();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * These carry a call requested by placeCall until onRegistered dials pendingNumber with
     * makeCall.
     */
    protected boolean pendingStart = false;
    /**
     * The number placeCall stores for onRegistered; cancelCall resets it to empty.
     */
    protected String pendingNumber = "";

    /**
     * startSession() begins the session; the number itself is dialled later from onRegistered. When
     * unbound, both flags are set so the binding starts the session first.
     */
    public void placeCall(String number) {
        // Stored before either branch so the eventual onRegistered dials it whether or not the
        // service was already bound.
        pendingNumber = number;
        if (!isConnected()) {
            connectPending = true;
            pendingStart = true;
            connect();
            return;
        }

        try {
            // Set before startSession so that registration, whenever it is reported, finds the
            // flag and dials.
            pendingStart = true;
            sipService.startSession();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the pending request even when unbound, so a later onRegistered does not dial the old
     * number.
     */
    public void cancelCall() {
        pendingNumber = "";
        pendingStart = false;
        if (!isConnected()) {
            return;
        }

        try {
            sipService.release();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only for null, not binder liveness; a dead binder raises RemoteException, which is
     * reported as false.
     */
    public boolean isRegistered() {
        if (sipService == null) return false;

        try {
            return sipService.isReady();
        }
        catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Like the accessors below, a failed remote call is printed and reported as false or ignored
     * rather than thrown to the caller.
     */
    public boolean sendDtmf(String digits) {
        if (sipService == null) return false;

        try {
            return sipService.sendDtmf(digits);
        }
        catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setMuted(boolean muted) {
        if (sipService == null) return;

        try {
            sipService.setMicMuted(muted);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean isOnCall() {
        if (sipService == null) return false;

        try {
            return sipService.isOnCall();
        }
        catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isSpeakerOn() {
        if (sipService == null) return false;

        try {
            return sipService.isSpeakerOn();
        }
        catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setSpeaker(boolean enabled) {
        if (sipService == null) return;

        try {
            sipService.setSpeakerOn(enabled);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean startRecording(String filePath) {
        if (sipService == null) return false;

        try {
            return sipService.startRecording(filePath);
        }
        catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stopRecording() {
        if (sipService == null) return;

        try {
            sipService.stopRecording();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Synchronized for writers only; callback loops iterate a snapshot of the CopyOnWriteArrayList
     * without taking this lock.
     */
    public synchronized void addListener(CallListener listener) {
        this.listeners.add(listener);
    }

    public synchronized void removeListener(CallListener listener) {
        this.listeners.remove(listener);
    }

    // ---- SipCallListener ----
    @Override
    public void onStatusChanged(String statusText) {
    }

    @Override
    public void onRegistered() throws RemoteException {
        // Listeners are told about progress before the pending number is dialled.
        for (CallListener listener : listeners) {
            listener.onCallProgress();
        }

        // A call requested before the service was ready is placed now
        if (pendingStart) {
            pendingStart = false;
            // A RemoteException from makeCall propagates to the service's callback dispatch, as
            // this method declares.
            sipService.makeCall(pendingNumber);
        }
    }

    @Override
    public void onIncomingCall(String callId) {
    }

    @Override
    public void onRegistrationFailed(String message) {
        for (CallListener listener : listeners) {
            // A registration failure is surfaced to listeners as a cancelled call.
            listener.onCallCancelled();
        }
    }

    @Override
    public void onCodeReceived(int code) {
        for (CallListener listener : listeners) {
            listener.onCallFailed(code);
        }
    }

    @Override
    public void onCallAnswered() {
        for (CallListener listener : listeners) {
            listener.onCallAnswered();
        }
    }

    @Override
    public void onCallConnected() {
    }

    @Override
    public void onCallStateChanged(int state) {
        for (CallListener listener : listeners) {
            // The raw state value is forwarded as the end code, for every state change.
            listener.onCallEnded(state);
        }
    }

    @Override
    public void onRinging() {
        for (CallListener listener : listeners) {
            listener.onCallRinging();
        }
    }

    @Override
    public void onCallFailed(int code) {
        for (CallListener listener : listeners) {
            listener.onCallFailed(code);
        }
    }

    @Override
    public void onCallStatus(int status) {
        for (CallListener listener : listeners) {
            listener.onCallStatus(status);
        }
    }
}
