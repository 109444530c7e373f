package com.synevan.sipsdk.call;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;

import com.synevan.sipsdk.CallStateCallback;
import com.synevan.sipsdk.remote.SipServiceStub;

import org.pjsip.pjsua2.client.a_2;
import org.pjsip.pjsua2.client.c;

/**
 * Class điều khiển cuộc gọi SIP
 */
public class SipCallController extends SipServiceStub implements CallControl, SipCallListener {
    private final a_2 account;
    private final Context context;
    private final AudioManager audioManager;
    private CallStateCallback callback;

    public SipCallController(Context context) {
        this.context = context;
        account = a_2.a();
        account.a(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onCallState(c ci) {
        if (callback == null) {
            return;
        }
        try {
            callback.onCallEnded();
        } catch (Exception e) {
        }
    }

    @Override
    public void onMessage(String msg) {
        if (callback == null) {
            return;
        }
        try {
            callback.onMessageReceived(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected() {
        try {
            callback.onRinging();
        } catch (Exception e) {
        }
    }

    @Override
    public void onAccountChanged(String state) {
        try {
            callback.onHangUp();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCallEvent(int err) {
        try {
            callback.onCallStateChanged(err);
        } catch (Exception e) {
        }
    }

    @Override
    public void onMediaState(int e) {
        try {
            callback.onCodeReceived(e);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRinging(int e) {
        try {
            callback.onProgress(e);
        } catch (Exception ex) {
        }

    }

    @Override
    public void onRegistration(String msg, boolean register) {
        try {
            if (callback != null) callback.onErrorMessage(msg);
        } catch (Exception e) {
        }

    }

    @Override
    public void onSignal(int e) {
        try {
            callback.onTimeout(e);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setListener(CallStateCallback listener) {
        callback = listener;
    }

    @Override
    public void startSession() {
        account.a(true);
    }

    @Override
    public void stopSession() {
        account.b();
    }

    @Override
    public void hangUp() {
        account.f();
    }

    @Override
    public void makeCall(String number) {
        account.a(number, context);
    }

    @Override
    public void answerCall() {
        account.c();
    }

    @Override
    public boolean canCall(String phone) {
        return account.a(phone);
    }

    @Override
    public boolean isOnCall() {
        return account.g();
    }

    @Override
    public boolean isReady() {
        return account.e();
    }

    @Override
    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    @Override
    public void release() {
        account.d();
    }


    @Override
    public void setMicMuted(boolean muted) {
        account.b(muted);
    }

    @Override
    public void setSpeakerOn(boolean on) {
        if (on) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    @Override
    public void adjustVolume(boolean direction) {
        audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                direction ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);

        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        account.a(volume);
    }

    @Override
    public boolean isReachable(String uri) {
        return account.b(uri);
    }
}
