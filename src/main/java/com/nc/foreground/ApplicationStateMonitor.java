/*
 * Tracks whether the app UI is visible and how long all counted activities have been stopped, and
 * notifies StateCallback listeners on each visible/hidden transition. Every method that uses both
 * locks takes stateLock before countLock. Callbacks run on a snapshot of the listener list while
 * stateLock is still held. When app-state reporting is on, each transition is also sent through
 * CrashUtils as a handled report stamped with uptime since agent start.
 */
package com.nc.foreground;

import android.os.SystemClock;

import com.nc.agent.android.harvest.crash.CrashReport;
import com.nc.agent.android.util.ContextHolder;
import com.nc.agent.android.util.CrashUtils;
import com.nc.config.AgentConfig;
import com.nc.logging.Logger;
import com.nc.logging.LoggerFactory;

import java.util.ArrayList;

public final class ApplicationStateMonitor implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger();

    private static ApplicationStateMonitor instance;
    /**
     * Number of visible activities: onUiVisible increments it and onActivityStopped decrements it.
     */
    private long activityCount = 0L;
    /**
     * Wall-clock time at which the count last reached zero; 0 while any activity is counted.
     */
    private long lastStoppedTime = 0L;
    private final Object countLock = new Object();
    private final ArrayList<StateCallback> listeners;
    /**
     * Starts true, so the first onUiVisible notifies nothing and the first onUiHidden fires a
     * background transition.
     */
    private boolean uiVisible = true;
    private final Object stateLock = new Object();
    /**
     * Milliseconds of uptime since AgentConfig's start uptime, recorded at the latest reported
     * transition.
     */
    private long stateChangeUptime;

    private ApplicationStateMonitor() {
        this((byte) 0);
    }

    private ApplicationStateMonitor(byte unused) {
        this.listeners = new ArrayList<>();
        logger.debug("Application state monitor has started");
    }

    /**
     * Synchronized so only one instance is created even when threads race on first use.
     */
    public static synchronized ApplicationStateMonitor getInstance() {
        if (instance == null) {
            instance = new ApplicationStateMonitor();
        }
        return instance;
    }

    public final void addListener(StateCallback listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public final void removeListener(StateCallback listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public final void run() {
        synchronized (this.stateLock) {
        }
    }

    public final void onUiHidden() {
        synchronized (this.stateLock) {
            // Only a visible-to-hidden transition notifies anyone; repeated calls just log.
            if (this.uiVisible) {
                logger.debug("uiHidden -- UI has become hidden (app backgrounded)");
                logger.debug("Application appears to have gone to the background");
                // Reporting failures are swallowed so listeners are still notified.
                try {
                    if (AgentConfig.getInstance().isAppStateReportEnabled()) {
                        this.stateChangeUptime = SystemClock.uptimeMillis() - AgentConfig.getInstance().getStartUptime();
                        // A handled report with no cause or view serves as a state-change event
                        // rather than a crash.
                        CrashReport crashReport = new CrashReport(this.stateChangeUptime, null, null, null, true, -1, "Application appears to have gone to the background");
                        String message = CrashUtils.getInstance().buildMessage(crashReport.cause);
                        CrashUtils.getInstance().report(crashReport.crashType, crashReport.view, crashReport.handled, message, ContextHolder.getContext(), crashReport.timestamp, crashReport.description);
                    }
                } catch (Exception ignored) {
                }
                // Copying under the listeners lock lets a callback add or remove listeners without
                // disturbing this loop.
                ArrayList<StateCallback> listenersCopy;
                synchronized (this.listeners) {
                    listenersCopy = new ArrayList<>(this.listeners);
                }
                for (StateCallback callback : listenersCopy) {
                    callback.onBackground();
                }
                // The flag flips after the callbacks, so a callback calling isUiHidden still sees
                // the previous state.
                this.uiVisible = false;
            } else {
                logger.debug("uiHidden -- else");
            }
        }
    }

    public final void onActivityStopped() {
        synchronized (this.stateLock) {
            synchronized (this.countLock) {
                // Reaching zero stamps the time used by getBackgroundDuration; this method never
                // changes uiVisible.
                --this.activityCount;
                if (this.activityCount == 0L) {
                    this.lastStoppedTime = System.currentTimeMillis();
                }
            }
        }
    }

    public final void onUiVisible() {
        synchronized (this.stateLock) {
            synchronized (this.countLock) {
                ++this.activityCount;
                // The first visible activity clears the stamp, so getBackgroundDuration returns 0
                // while anything is visible.
                if (this.activityCount == 1L) {
                    this.lastStoppedTime = 0L;
                }
            }
            if (!this.uiVisible) {
                logger.debug("Application appears to be in the foreground");
                logger.debug("Application appears to have gone to the foreground");
                try {
                    if (AgentConfig.getInstance().isAppStateReportEnabled()) {
                        this.stateChangeUptime = SystemClock.uptimeMillis() - AgentConfig.getInstance().getStartUptime();
                        CrashReport crashReport = new CrashReport(this.stateChangeUptime, null, null, null, true, -1, "Application appears to have gone to the foreground");
                        String message = CrashUtils.getInstance().buildMessage(crashReport.cause);
                        CrashUtils.getInstance().report(crashReport.crashType, crashReport.view, crashReport.handled, message, ContextHolder.getContext(), crashReport.timestamp, crashReport.description);
                    }
                } catch (Exception ignored) {
                }
                ArrayList<StateCallback> listenersCopy;
                synchronized (this.listeners) {
                    listenersCopy = new ArrayList<>(this.listeners);
                }
                for (StateCallback callback : listenersCopy) {
                    callback.onForeground();
                }
                this.uiVisible = true;
            }
        }
    }

    /**
     * Example: if the count reached zero at wall time 1000 ms and it is now 4000 ms, the result is
     * 3000; with no stamp it is 0.
     */
    public final long getBackgroundDuration() {
        synchronized (this.stateLock) {
            synchronized (this.countLock) {
                if (this.lastStoppedTime == 0L) {
                    return 0L;
                } else {
                    return System.currentTimeMillis() - this.lastStoppedTime;
                }
            }
        }
    }

    /**
     * Reads the flag without taking stateLock.
     */
    public final boolean isUiHidden() {
        return !this.uiVisible;
    }
}
