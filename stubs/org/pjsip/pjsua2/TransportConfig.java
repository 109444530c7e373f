// Stand-in for pjsua2 TransportConfig: the local port of a transport (0 = any).
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;

    public void setPort(long port) {
        this.port = port;
    }

    public long getPort() {
        return port;
    }
}
