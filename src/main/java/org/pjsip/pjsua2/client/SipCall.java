/*
 * A pjsua2 call that reports each state change to the SipService singleton. When media becomes
 * available, it connects the call's audio both ways with the sound device. Every audio access goes
 * through getAudioMedia, which turns a failed lookup into null, so the other methods simply return
 * when there is no media. Muting stops only the microphone-to-call stream and leaves playback
 * running.
 */
package org.pjsip.pjsua2.client;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;

public class SipCall extends Call {
    public SipCall(SipAccount account, int callId) {
        super(account, callId);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        SipService.getInstance().onCallState(this);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        AudioMedia media = getAudioMedia();
        if (media == null) {
            return;
        }

        try {
            AudDevManager manager = SipService.endpoint.audDevManager();
            // This line sends the call's audio to the playback device, and the next sends the
            // capture device into the call. Both directions are needed for a two-way conversation.
            media.startTransmit(manager.getPlaybackDevMedia());
            manager.getCaptureDevMedia().startTransmit(media);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the call's first audio media, or null while the call has none
     */
    public AudioMedia getAudioMedia() {
        try {
            // Index -1 asks pjsua2 for the call's first audio media. The lookup throws while there
            // is none, and the catch turns that into null.
            return getAudioMedia(-1);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasActiveMedia() {
        return getAudioMedia() != null;
    }

    public void setMuted(boolean muted) {
        AudioMedia media = getAudioMedia();
        if (media == null) {
            return;
        }

        try {
            AudioMedia capture = SipService.endpoint.audDevManager().getCaptureDevMedia();
            if (muted) {
                capture.stopTransmit(media);
            } else {
                capture.startTransmit(media);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
