/*
 * Checks that AgentBootstrap.start leaves a live agent thread whose looper runs the harvester's
 * scheduler, publishes harvester and handler through AgentConfig, and records a start uptime.
 */
package com.nc.core;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import com.nc.AgentTestSupport;
import com.nc.agent.android.harvest.Harvester;
import com.nc.config.AgentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentBootstrapTest extends AgentTestSupport {

    @Test
    public void startMakesTheAgentThreadSchedulerAndHarvester() throws Exception {
        Harvester harvester = startBehindChecks();

        HandlerThread thread = AgentConfig.getAgentThread();
        assertTrue(thread.isAlive());
        assertSame(harvester, AgentConfig.getHarvester());
        assertSame(harvester.getScheduler(), config.getHandler());
        // Same looper, so messages to the scheduler run on the agent thread.
        assertSame(thread.getLooper(), harvester.getScheduler().getLooper());
        assertTrue(config.getStartUptime() > 0);
    }
}
