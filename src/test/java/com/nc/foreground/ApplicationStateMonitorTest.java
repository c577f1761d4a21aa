/*
 * Checks that activity and memory callbacks registered by AgentBootstrap drive
 * ApplicationStateMonitor's listeners, background time and queued reports, and that CrashUtils
 * reports are queued only while the config says started.
 */
package com.nc.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;

import com.nc.AgentTestSupport;
import com.nc.agent.android.harvest.Harvester;
import com.nc.agent.android.util.CrashUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStateMonitorTest extends AgentTestSupport {

    @Test
    public void stateChangesTellListenersCountAndQueueReports() throws Exception {
        Harvester harvester = startBehindChecks();
        List<String> heard = new ArrayList<>();
        ApplicationStateMonitor.getInstance().addListener(new StateCallback() {
            public void onForeground() { heard.add("foreground"); }

            public void onBackground() { heard.add("background"); }
        });

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Creating, starting and resuming the activity queues nothing.
        assertEquals(0, sendListSize(harvester));

        // UI hidden twice, then pause and stop: listeners hear background once, and the background
        // time starts.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.pause().stop();
        Thread.sleep(20);
        assertTrue(ApplicationStateMonitor.getInstance().getBackgroundDuration() >= 20);

        // Starting again brings foreground, resets the background time to 0 and leaves one queued
        // report per change, two in all.
        activity.start();
        assertEquals(0, ApplicationStateMonitor.getInstance().getBackgroundDuration());
        assertEquals(List.of("background", "foreground"), heard);
        assertEquals(2, sendListSize(harvester));
        activity.stop();
    }

    @Test
    public void reportsAreDroppedWhileTheAgentIsNotRunning() throws Exception {
        Harvester harvester = startBehindChecks();
        config.setStarted(false);
        // While not started the report is dropped; with the flag back on, the same call queues
        // one.
        CrashUtils.getInstance().report(-1, null, true, "", app, 1L, "dropped");
        assertEquals(0, sendListSize(harvester));

        config.setStarted(true);
        CrashUtils.getInstance().report(-1, null, true, "", app, 1L, "kept");
        assertEquals(1, sendListSize(harvester));
    }
}
