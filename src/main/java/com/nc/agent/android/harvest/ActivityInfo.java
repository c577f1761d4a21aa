/*
 * Keeps one process-wide value, the uptime at which first-view timing began; volatile so any
 * thread sees the latest write.
 */
package com.nc.agent.android.harvest;

public final class ActivityInfo {
    private static volatile long firstViewStartUptime;

    /**
     * Keeps the start of first-view timing.
     */
    public static void startFirstView(long uptime) {
        firstViewStartUptime = uptime;
    }
}
