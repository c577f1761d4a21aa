/*
 * Holds one process-wide Context in a public static field; getContext returns null until the field
 * is assigned.
 */
package com.nc.agent.android.util;

import android.content.Context;

/**
 * The application context, set by NC.start.
 */
public final class ContextHolder {
    public static Context context;

    public static Context getContext() {
        return context;
    }
}
