/*
 * Checks the NC entry point: builder settings reaching AgentConfig and the upload header,
 * NC.start's refusals in the order it checks them, stopSDK clearing the running agent, and how
 * Agent picks its AgentImpl.
 */
package com.nc.agent.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.nc.AgentTestSupport;
import com.nc.agent.android.harvest.Harvester;
import com.nc.agent.android.util.Preferences;
import com.nc.config.AgentConfig;
import com.nc.config.ConfigChecker;
import com.nc.core.AgentImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NCTest extends AgentTestSupport {

    @Test
    public void builderSettingsLandWhereTheCodeReadsThem() throws Exception {
        NC.withApplicationToken("token-1").defineAppVersion("2.0").withChannelId("store")
            .withConfigUrl("http://localhost:8090/config").withActionEnabled(true).withToastEnabled(true)
            .traceProcessList(Collections.singletonList("main")).withTCPPing(true, 8091);

        assertEquals("http://localhost:8090/config", config.getConfigUrl());
        assertTrue(AgentConfig.useHttp);
        assertEquals("localhost", AgentConfig.getConfigHost());
        assertEquals("http://localhost:8090/upload", AgentConfig.getDefaultUploadUrl());
        assertTrue(config.isActionEnabled());
        assertTrue(config.isToastEnabled());
        assertEquals(Collections.singletonList("main"), config.getTraceProcessList());
        assertTrue(config.useNativePing());
        assertEquals(8091, config.getTcpPingPort());

        // The header is built after start and serialized with Gson; its keys carry the token, app
        // version, channel and agent version 4.2.0.0.
        String header = new Gson().toJson(startBehindChecks().getHeaderBuilder().build(false));
        assertTrue(header, header.contains("\"tk\":\"token-1\"") && header.contains("\"av\":\"2.0\"")
            && header.contains("\"ch\":\"store\"") && header.contains("\"sv\":\"4.2.0.0\""));

        // Only the first call makes the instance; a later token is not applied.
        NC.withApplicationToken("token-2");
        assertEquals("token-1", config.getApplicationToken());
    }

    @Test
    public void startRefusesInOrderOfItsChecks() throws Exception {
        // A null token still makes the instance; each nc.start below fails at a later check than
        // the one before.
        NC nc = NC.withApplicationToken(null).withToastEnabled(true);

        config.setStarted(true);
        nc.start(app);
        assertTrue(logLines.contains("NC is already running"));
        config.setStarted(false);

        // Sampling passes at 100 %, then this JVM's process is not the app's.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Preferences.getInstance().putInt("rol", 100);
        Preferences.getInstance().putInt("rolt", 10);
        Preferences.getInstance().putLong("startTime", System.currentTimeMillis());
        nc.start(app);
        assertFalse(logLines.contains("Invalid random value, don't launch NCAgent"));
        assertTrue(logLines.contains("Invalid process! NC agent exit!"));

        // A negative rate never wins the draw within the window.
        Preferences.getInstance().putInt("rol", -1);
        nc.start(app);
        assertTrue(logLines.contains("Invalid random value, don't launch NCAgent"));
        // Back to 0, which the later starts get past, as their messages from further checks show.
        Preferences.getInstance().putInt("rol", 0);

        // Naming this JVM's own process lets the process check pass.
        nc.traceProcessList(Collections.singletonList(ownProcessName()));
        // A pause end a minute ahead means no config is needed, so start exits with a toast.
        Preferences.getInstance().putLong(ConfigChecker.PAUSE_END, System.currentTimeMillis() + 60000L);
        nc.start(app);
        assertTrue(logLines.contains("NC not need config,exit"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("config减压"));

        // With the pause cleared every earlier check passes and start reaches the code check,
        // which fails here, shows its toast and leaves no agent thread.
        Preferences.getInstance().putLong(ConfigChecker.PAUSE_END, 0L);
        nc.start(app);
        assertTrue(logLines.contains("Not detect NC code! NC agent exit!"));
        assertEquals("SDK启动失败\nAPP嵌码失败，退出", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isStarted());
        assertNull(AgentConfig.getAgentThread());
    }

    @Test
    public void stopSdkEndsTheAgent() throws Exception {
        startBehindChecks();
        HandlerThread thread = AgentConfig.getAgentThread();

        // stopSDK ends the thread and clears the started flag, harvester, handler and agent
        // thread; NC.upload then returns 0.
        NC.stopSDK();
        thread.join(10000);

        assertFalse(thread.isAlive());
        assertFalse(config.isStarted());
        assertNull(AgentConfig.getAgentThread());
        assertNull(AgentConfig.getHarvester());
        assertNull(config.getHandler());
        assertEquals(0, NC.upload());
    }

    @Test
    public void agentImplDefaultsToTheRunningAgentsHandler() {
        assertNull(Agent.getImpl().getHandler());
        Harvester harvester = startBehindChecks();
        assertSame(harvester.getScheduler(), Agent.getImpl().getHandler());

        // A custom AgentImpl replaces the default; setImpl(null) goes back to the default, which
        // again returns the running scheduler.
        AgentImpl custom = () -> new Handler(app.getMainLooper());
        Agent.setImpl(custom);
        assertSame(custom, Agent.getImpl());
        Agent.setImpl(null);
        assertSame(harvester.getScheduler(), Agent.getImpl().getHandler());

        assertEquals("4.2.0.0", Agent.getAgentVersion());
        assertEquals("Null", Agent.getClassRewriterVersion());
    }

    /**
     * Reads /proc/self/cmdline, so this test needs a Linux host; trim strips the trailing NUL
     * byte.
     */
    private static String ownProcessName() throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            return reader.readLine().trim();
        }
    }
}
