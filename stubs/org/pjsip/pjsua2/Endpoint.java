// Stand-in for pjsua2 (PJSIP) Endpoint: the library instance. Every event of the stand-in stack
// (registration answers, call states) runs on one worker thread of its own after the call that
// caused it has returned, as the native stack calls back on its own threads.
package org.pjsip.pjsua2;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Endpoint {
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "pjsua2");
        thread.setDaemon(true);
        return thread;
    });
    private static LogConfig logConfig;
    private final AudDevManager audDevManager = new AudDevManager();
    private int transportCount;

    public void libCreate() throws Exception {
    }

    public void libInit(EpConfig config) throws Exception {
        logConfig = config.getLogConfig();
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
        log(4, "SIP " + type + " transport created, port " + config.getPort());
        return transportCount++;
    }

    public void libStart() throws Exception {
        log(3, "pjsua started with " + transportCount + " transports");
    }

    public void codecSetPriority(String codecId, short priority) throws Exception {
        log(4, "Codec " + codecId + " priority " + priority);
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    static void post(Runnable event, long delayMs) {
        worker.schedule(() -> {
            try {
                event.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    static void log(int level, String msg) {
        LogConfig config = logConfig;
        if (config == null || config.getWriter() == null || level > config.getConsoleLevel()) {
            return;
        }
        long decor = config.getDecor();
        if ((decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0) {
            msg += "\r";
        }
        if ((decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0) {
            msg += "\n";
        }
        config.getWriter().write(new LogEntry(level, msg));
    }
}
