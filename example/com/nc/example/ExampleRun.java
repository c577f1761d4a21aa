/*
 * A Robolectric test that builds ExampleApp, so NC.start has already run in onCreate before run()
 * executes. run() prints the agent's logcat lines, the latest toast text and the started flag, and
 * asserts nothing.
 */
package com.nc.example;

import com.nc.agent.android.Agent;
import com.nc.config.AgentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs ExampleApp under Robolectric, the Android host here, and prints what NC.start did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    @Test
    public void run() {
        // ShadowLog keeps log calls made under the agent's tag; nothing prints if the agent logged
        // nothing under it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Agent.LOGCAT_TAG)) {
            System.out.println("log: " + item.msg);
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("started: " + AgentConfig.getInstance().isStarted());
    }
}
