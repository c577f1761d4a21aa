/*
 * A report object that Gson turns into upload JSON. Fields are filled at construction, and mt is
 * stamped with the wall-clock time at which the object was made.
 */
package com.nc.agent.android.harvest.crash;

/**
 * One report of the send list; its measure time is when it was made.
 */
public class CrashReport {
    public long timestamp;
    /**
     * Transient, so Gson leaves the Throwable out of the uploaded JSON; CrashUtils.report passes
     * null here anyway.
     */
    public transient Throwable cause;
    public String view;
    private String message;
    public boolean handled;
    public int crashType;
    public String description;
    /**
     * Private, but Gson still serializes it, because Gson reads fields directly.
     */
    private long mt;

    public CrashReport(long timestamp, Throwable cause, String view, String message, boolean handled, int crashType, String description) {
        this.timestamp = timestamp;
        this.cause = cause;
        this.view = view;
        this.message = message;
        this.handled = handled;
        this.crashType = crashType;
        this.description = description;
        this.mt = System.currentTimeMillis();
    }

    public long getMt() {
        return mt;
    }
}
