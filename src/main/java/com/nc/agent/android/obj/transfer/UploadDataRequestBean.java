/*
 * Holds the reports of one upload as the array d; Gson writes each report's fields and leaves out
 * the transient cause.
 */
package com.nc.agent.android.obj.transfer;

import com.nc.agent.android.harvest.crash.CrashReport;

/**
 * The reports of one upload.
 */
public class UploadDataRequestBean {
    private CrashReport[] d;

    public UploadDataRequestBean(CrashReport[] d) {
        this.d = d;
    }

    public CrashReport[] getD() {
        return d;
    }
}
