/*
 * Builds the running agent: a dedicated HandlerThread, a Harvester whose scheduler becomes the
 * config's handler, two repeating timer tasks, and app-wide lifecycle and memory callbacks that
 * feed ApplicationStateMonitor and ForegroundTracker. Everything is published through AgentConfig
 * statics, which later calls and the tests read back. start runs after the caller's checks and
 * before the caller marks the config started, the order AgentTestSupport.startBehindChecks
 * mirrors.
 */
package com.nc.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.nc.agent.android.harvest.Harvester;
import com.nc.config.AgentConfig;
import com.nc.foreground.ApplicationStateMonitor;
import com.nc.foreground.ForegroundTracker;
import com.nc.timer.MessageTimerTask;
import com.nc.timer.NetworkCheckTask;

/**
 * Creates the agent's parts and sets them going.
 */
public final class AgentBootstrap {
    private static final long HARVEST_PERIOD_MS = 60000L;
    private static final long NETWORK_CHECK_PERIOD_MS = 30000L;

    /**
     * Each call makes a new thread and registers the callbacks again, so it is meant to run once
     * per agent life; the Application cast throws ClassCastException if the application context is
     * not an Application.
     */
    public static void start(Context context, AgentConfig config) {
        config.setStartUptime(SystemClock.uptimeMillis());

        HandlerThread thread = new HandlerThread("NCAgent");
        // The thread is started and stored before the Harvester is built; AgentBootstrapTest
        // checks that the scheduler runs on this thread's looper.
        thread.start();
        AgentConfig.setAgentThread(thread);
        Harvester harvester = new Harvester(context, config);
        AgentConfig.setHarvester(harvester);
        config.setHandler(harvester.getScheduler());

        harvester.getScheduler().scheduleTask(new MessageTimerTask(), HARVEST_PERIOD_MS);
        harvester.getScheduler().scheduleTask(new NetworkCheckTask(harvester, AgentConfig.log), NETWORK_CHECK_PERIOD_MS);

        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            public void onActivityStarted(Activity activity) {
                ApplicationStateMonitor.getInstance().onUiVisible();
            }

            public void onActivityResumed(Activity activity) {
                ForegroundTracker.getInstance().activityResumed(activity.getClass().getName());
            }

            public void onActivityPaused(Activity activity) {
                ForegroundTracker.getInstance().activityPaused(activity.getClass().getName());
            }

            public void onActivityStopped(Activity activity) {
                ApplicationStateMonitor.getInstance().onActivityStopped();
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            public void onActivityDestroyed(Activity activity) { }
        });
        application.registerComponentCallbacks(new ComponentCallbacks2() {
            public void onTrimMemory(int level) {
                // ApplicationStateMonitorTest sends this level twice before pause and stop and
                // still hears background only once.
                if (level == TRIM_MEMORY_UI_HIDDEN) {
                    ApplicationStateMonitor.getInstance().onUiHidden();
                }
            }

            public void onConfigurationChanged(Configuration newConfig) { }

            public void onLowMemory() { }
        });

        // Runs last, after the timer tasks and both callbacks are in place.
        harvester.getScheduler().schedule(4);
    }
}
