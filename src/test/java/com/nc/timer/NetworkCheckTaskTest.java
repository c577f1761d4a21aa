/*
 * Runs NetworkCheckTask directly against a started agent and checks when it empties the
 * harvester's sendList of queued reports.
 */
package com.nc.timer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.nc.AgentTestSupport;
import com.nc.agent.android.NC;
import com.nc.agent.android.harvest.Harvester;
import com.nc.agent.android.util.CrashUtils;
import com.nc.config.AgentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTaskTest extends AgentTestSupport {

    @Test
    public void sendListIsClearedWhenTheNetworkIsDown() throws Exception {
        Harvester harvester = startBehindChecks();
        queueReport();
        // Robolectric starts with an active network, so the queued report stays.
        new NetworkCheckTask(harvester, AgentConfig.log).run();
        assertEquals(1, sendListSize(harvester));

        // No active network: the check clears the queue.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new NetworkCheckTask(harvester, AgentConfig.log).run();
        assertEquals(0, sendListSize(harvester));
    }

    @Test
    public void tcpPingDecidesWhenItIsOn() throws Exception {
        Harvester harvester = startBehindChecks();
        try (ServerSocket collector = new ServerSocket(0)) {
            // A null token still builds the NC instance, so the config URL and TCP ping to the
            // collector's port apply.
            NC.withApplicationToken(null).withConfigUrl("http://localhost:" + collector.getLocalPort() + "/config")
                .withTCPPing(true, collector.getLocalPort());
            queueReport();
            new NetworkCheckTask(harvester, AgentConfig.log).run();
            // While the socket is open the ping succeeds and the report stays; once try closes it,
            // the next check clears the queue.
            assertEquals(1, sendListSize(harvester));
        }
        new NetworkCheckTask(harvester, AgentConfig.log).run();
        assertEquals(0, sendListSize(harvester));
    }

    private void queueReport() {
        CrashUtils.getInstance().report(-1, null, true, "", app, 1L, "state");
    }
}
