/*
 * Callback through which ForegroundHandler reports a changed ForegroundState.
 */
package com.nc.foreground;

public interface ForegroundListener {
    void onForegroundChanged(ForegroundState state);
}
