// Stand-in for pjsua2 AudioMedia: a port of the conference bridge; connections are logged.
package org.pjsip.pjsua2;

public class AudioMedia {
    private final String name;
    private float rxLevel = 1.0f;

    AudioMedia(String name) {
        this.name = name;
    }

    /**
     * Only logs; the library connects the two bridge ports so that audio flows.
     */
    public void startTransmit(AudioMedia sink) throws Exception {
        Endpoint.log(4, "Port " + name + " transmitting to " + sink.name);
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
        Endpoint.log(4, "Port " + name + " stopped transmitting to " + sink.name);
    }

    public void adjustRxLevel(float level) throws Exception {
        if (level < 0) {
            throw new Exception("PJ_EINVAL: level " + level);
        }
        rxLevel = level;
        Endpoint.log(4, "Port " + name + " rx level " + rxLevel);
    }
}
