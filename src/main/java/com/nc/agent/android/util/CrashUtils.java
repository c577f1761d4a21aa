/*
 * Turns throwables into stack-trace text and queues crash reports on the running Harvester. The
 * report method reads the static harvester and started flag from AgentConfig, so it only queues
 * while the agent is started. The upload itself happens later, on the agent thread.
 */
package com.nc.agent.android.util;

import android.content.Context;

import com.nc.agent.android.harvest.Harvester;
import com.nc.agent.android.harvest.crash.CrashReport;
import com.nc.config.AgentConfig;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashUtils {
    private static final CrashUtils instance = new CrashUtils();

    public static CrashUtils getInstance() {
        return instance;
    }

    /**
     * The stack trace as text; "" for null.
     */
    public String buildMessage(Throwable cause) {
        // A null cause gives empty text, not an exception.
        if (cause == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // printStackTrace writes the whole chain, including "Caused by" sections.
        cause.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Queues a report on the running harvester's send list; dropped when the agent is not running.
     */
    public void report(int crashType, String view, boolean handled, String message, Context context, long timestamp, String description) {
        Harvester harvester = AgentConfig.getHarvester();
        // Checks both the harvester and the started flag, because Scheduler.stop clears them in
        // two separate steps.
        if (harvester == null || !AgentConfig.getInstance().isStarted()) {
            AgentConfig.log.debug("NC is not running, report dropped: " + description);
            return;
        }
        // Passes null as the cause, so only the given message text travels; buildMessage can turn
        // a Throwable into that text beforehand.
        harvester.addToSendList(new CrashReport(timestamp, null, view, message, handled, crashType, description));
    }
}
