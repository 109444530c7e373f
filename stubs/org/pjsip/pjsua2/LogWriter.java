// Stand-in for pjsua2 LogWriter: receives the stand-in stack's log lines.
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }
}
