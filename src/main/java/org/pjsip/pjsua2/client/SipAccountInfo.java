package org.pjsip.pjsua2.client;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.synevan.sipsdk.config.SipConfig;

/**
 * Parses the cached SipConfig into user, domain, transport and a list of proxy hosts. It tracks
 * which host is current and how many times registration has moved on to another host.
 */
public class SipAccountInfo {
    private String callerNumber = "";
    private String user;
    private String domain;
    private String password;
    private String transport = "tcp";
    private List<String> servers = new ArrayList<>();
    private int serverIndex;
    /**
     * Counts server switches since the last resetFailures; hasRetriesLeft compares it with the
     * number of servers.
     */
    private int failures = 0;

    public SipAccountInfo(boolean loadFromCache) {
        SipConfig config = SipConfig.getCachedInstance();
        callerNumber = config.getCallerNumber();
        String sip = config.getSpUri();
        String proxy = config.getSipIp();

        password = config.getPassword();
        domain = "sipgateway.example";

        int index = sip.indexOf(';');
        if(index > 0) {
            int transportIndex = sip.indexOf(";transport=");
            if(transportIndex > 0) {
                int end = sip.indexOf(';', transportIndex + 1);
                transport = sip.substring(transportIndex + 11, end > 0 ? end : sip.length());
            }
            sip = sip.substring(0, index);
        }

        int colonIndex = sip.indexOf(':');
        int atIndex = sip.lastIndexOf('@');
        if(atIndex > 0 && colonIndex > 0) {
            user = sip.substring(colonIndex + 1, atIndex);
            domain = sip.substring(atIndex + 1, sip.length());
        } else {
            user = sip;
        }
        if(!TextUtils.isEmpty(proxy)) {
            servers.clear();
            String[] ss = proxy.split(";");
            for(int i = 0;i < ss.length;i++) {
                String s = ss[i];
                if( !TextUtils.isEmpty(s)) {
                    int gap = s.lastIndexOf(':');
                    if(gap > 0) {
                        servers.add(s.substring(0, gap));
                    } else {
                        servers.add(s);
                    }
                }
            }
            serverIndex = 0;
        }
    }

    /**
     * Returns null when no proxy was configured; callers then fall back to the domain.
     */
    public String getCurrentServer() {
        if(servers.size() > 0) {
            return servers.get(serverIndex);
        }

        return null;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return Sip Account
     */
    public String getUser() {
        return user;
    }

    public String getTransport() {
        return transport;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    /**
     * Uses the standard SIP ports: 5061 for "tls", otherwise 5060.
     */
    public int getPort() {
        int sipPort = 5060;
        if ("tls".equals(transport)) {
            sipPort = 5061;
        }

        return sipPort;
    }

    public void resetFailures() {
        failures = 0;
    }

    /**
     * Wraps around the list, so with two servers the index goes 0, 1, 0. Each advance counts as
     * one failure, and an empty list leaves both unchanged.
     */
    public void nextServer() {
        if(this.servers.size() <= 0) {
            return;
        }

        this.serverIndex = (this.serverIndex + 1) % this.servers.size();
        this.failures ++;
    }

    /**
     * With two servers this allows two advances after a reset; with no servers it is always false.
     */
    public boolean hasRetriesLeft() {
        return failures < servers.size();
    }
}
