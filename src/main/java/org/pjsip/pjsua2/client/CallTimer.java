package org.pjsip.pjsua2.client;

/**
 * Timings and statistics of one call. state is 1 until the call connects, then 2; count is the
 * number of statistics dumps taken since.
 */
public class CallTimer {
    public int state = 1;
    public int count = 0;
    private final SipCall call;
    private long earlyDelay;
    private long connectDelay;
    private long duration;
    private String lastStats = "";

    public CallTimer(SipCall call) {
        this.call = call;
    }

    public void setEarlyDelay(long earlyDelay) {
        this.earlyDelay = earlyDelay;
    }

    public void setConnectDelay(long connectDelay) {
        this.connectDelay = connectDelay;
        this.state = 2;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void updateStats(String dump) {
        this.lastStats = dump;
        this.count++;
    }
}
