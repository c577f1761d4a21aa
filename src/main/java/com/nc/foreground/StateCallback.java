/*
 * Receives ApplicationStateMonitor's foreground and background transitions, called while its state
 * lock is held.
 */
package com.nc.foreground;

public interface StateCallback {
    void onForeground();

    void onBackground();
}
