// Stand-in for pjsua2 AudDevManager: the sound device's capture (microphone) and playback ports.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia("capture");
    private final AudioMedia playback = new AudioMedia("playback");

    public AudioMedia getCaptureDevMedia() throws Exception {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playback;
    }
}
