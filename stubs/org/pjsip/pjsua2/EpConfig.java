// Stand-in for pjsua2 EpConfig: endpoint configuration (only its log configuration is used).
package org.pjsip.pjsua2;

public class EpConfig {
    private final LogConfig logConfig = new LogConfig();

    public LogConfig getLogConfig() {
        return logConfig;
    }
}
