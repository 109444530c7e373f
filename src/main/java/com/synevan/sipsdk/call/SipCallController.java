/*
 * Bridges a pjsua2-based SipService singleton and a client-side SipCallListener. The constructor
 * passes this object to the service as its listener; registration and call events then come in
 * through the RegistrationListener and CallControl methods and are forwarded, under other names,
 * to the listener stored by setListener. Commands such as session start and stop, dialing, DTMF,
 * recording and mute go straight to the service, while speaker and volume control use the platform
 * AudioManager. Until setListener runs the listener is null; onRegistered, onRegistrationFailed
 * and onIncomingCall check for that and skip the call.
 */
package com.synevan.sipsdk.call;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;

import com.synevan.sipsdk.remote.SipServiceStub;

import org.pjsip.pjsua2.client.SipAccountInfo;
import org.pjsip.pjsua2.client.SipService;

/**
 * Class điều khiển cuộc gọi SIP
 */
public class SipCallController extends SipServiceStub implements CallControl, RegistrationListener {
    private final SipService sipService;
    private final Context context;
    private final AudioManager audioManager;
    private com.synevan.sipsdk.SipCallListener callback;

    public SipCallController(Context context) {
        this.context = context;
        sipService = SipService.getInstance();
        sipService.setListener(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onRegistered(SipAccountInfo info) {
        if (callback == null) {
            return;
        }
        try {
            callback.onRegistered();
        } catch (Exception e) {
        }
    }

    @Override
    public void onRegistrationFailed(String msg) {
        if (callback == null) {
            return;
        }
        // Catching RemoteException compiles only because the listener's methods declare it; a
        // failed delivery is printed and otherwise ignored.
        try {
            callback.onRegistrationFailed(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected() {
        try {
            // An established call is reported to the listener as answered; any exception thrown
            // here, including one from a missing listener, is swallowed.
            callback.onCallAnswered();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCallRinging(String callId) {
        try {
            // The call id is not forwarded, so the listener only learns that ringing started.
            callback.onRinging();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCallEnded(int code) {
        try {
            // The end code is passed on as a state change rather than through a dedicated end
            // callback.
            callback.onCallStateChanged(code);
        } catch (Exception e) {
        }
    }

    @Override
    public void onIncomingCallFailed(int code) {
        try {
            // A failed incoming call is reported as a received code, not through onCallFailed.
            callback.onCodeReceived(code);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCallFailed(int code) {
        try {
            callback.onCallFailed(code);
        } catch (Exception ex) {
        }

    }

    @Override
    public void onIncomingCall(String callId, boolean incoming) {
        try {
            // Only the call id reaches the listener; the incoming flag is dropped.
            if (callback != null) callback.onIncomingCall(callId);
        } catch (Exception e) {
        }

    }

    @Override
    public void onCallStatus(int status) {
        // Unlike most handlers here, only RemoteException is caught and printed.
        try {
            callback.onCallStatus(status);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setListener(com.synevan.sipsdk.SipCallListener listener) {
        // Replaces any earlier listener, so every later event goes to the new one.
        callback = listener;
    }

    @Override
    public void startSession() {
        sipService.register(true);
    }

    @Override
    public void stopSession() {
        sipService.unregister();
    }

    @Override
    public void hangUp() {
        sipService.hangup();
    }

    @Override
    public void makeCall(String number) {
        sipService.makeCall(number, context);
    }

    @Override
    public void stopRecording() {
        sipService.stopRecording();
    }

    @Override
    public boolean sendDtmf(String digits) {
        return sipService.sendDtmf(digits);
    }

    @Override
    public boolean isOnCall() {
        // A call counts as ongoing when the service reports active media, not from the events seen
        // above.
        return sipService.hasActiveMedia();
    }

    @Override
    public boolean isReady() {
        return sipService.isRegistered();
    }

    @Override
    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    @Override
    public void release() {
        sipService.onStop();
    }


    @Override
    public void setMicMuted(boolean muted) {
        sipService.setMuted(muted);
    }

    @Override
    public void setSpeakerOn(boolean on) {
        // The audio mode changes together with the speaker: on selects in-call mode, off returns
        // to normal mode.
        if (on) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    @Override
    public void adjustVolume(boolean raise) {
        // Steps the media stream one notch up or down and shows the system volume UI.
        audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                raise ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);

        // Read after the adjustment so the service receives the new stream index, between 0 and
        // the stream's maximum, rather than the old one.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sipService.setPlaybackVolume(volume);
    }

    @Override
    public boolean startRecording(String filePath) {
        return sipService.startRecording(filePath);
    }
}
