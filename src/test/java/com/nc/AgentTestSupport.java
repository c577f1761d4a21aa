/*
 * Base for Robolectric tests of the agent: before each test it clears the singletons and config
 * fields that outlive a test in the same JVM and routes all logging into logLines; after each test
 * it stops any agent thread left running. Helpers start the agent without NC.start's checks, poll
 * for conditions, and reach private fields by reflection.
 */
package com.nc;

import android.app.Application;
import android.os.HandlerThread;

import com.nc.agent.android.NC;
import com.nc.agent.android.harvest.Harvester;
import com.nc.agent.android.util.ContextHolder;
import com.nc.agent.android.util.Preferences;
import com.nc.config.AgentConfig;
import com.nc.core.AgentBootstrap;
import com.nc.foreground.ApplicationStateMonitor;
import com.nc.logging.Logger;
import com.nc.logging.LoggerFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Resets the SDK's static state between tests, records what it logs, and starts the agent behind
 * NC.start's checks as NC.start does.
 */
public abstract class AgentTestSupport {
    protected final AgentConfig config = AgentConfig.getInstance();
    /**
     * Synchronized because the logger that fills it can be called from the agent thread while the
     * test thread reads it.
     */
    protected final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    protected Application app;

    @Before
    public void resetAgent() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With NC.instance null, the next NC.withApplicationToken call builds a fresh instance and
        // applies its token.
        setStatic(NC.class, "instance", null);
        setStatic(ApplicationStateMonitor.class, "instance", null);
        config.setApplicationToken(null);
        config.setConfigUrl(null);
        config.setToastEnabled(false);
        config.setTraceProcessList(null);
        config.setTcpPing(false, 0);
        config.setKey(null);
        config.setStarted(false);
        // Replaces the logger for every class at once, because LoggerFactory.getLogger's forwarder
        // reads the current logger on each call.
        LoggerFactory.setLogger(new Logger() {
            public void debug(String message) { logLines.add(message); }
            public void verbose(String message) { logLines.add(message); }
            public void info(String message) { logLines.add(message); }
            public void warn(String message) { logLines.add(message); }
            public void error(String message) { logLines.add(message); }
            public void error(String message, Throwable cause) { logLines.add(message + " " + cause); }
            public void setLevel(int level) { }
        });
        ContextHolder.context = app;
        Preferences.getInstance().init(app);
    }

    @After
    public void stopAgent() throws InterruptedException {
        HandlerThread thread = AgentConfig.getAgentThread();
        if (thread != null) {
            NC.stopSDK();
            // Wakes a harvest that waits between retries, so the stop message runs.
            thread.interrupt();
            thread.join(60000);
        }
    }

    /** What NC.start does once its checks pass. */
    protected Harvester startBehindChecks() {
        AgentBootstrap.start(app, config);
        // Marked started only after start returns, in NC.start's order; reports made while not
        // started are dropped, as ApplicationStateMonitorTest shows.
        config.setStarted(true);
        return AgentConfig.getHarvester();
    }

    /**
     * Polls every 20 ms; a condition already true returns at once, and one still false after
     * timeoutMs fails with an AssertionError naming what.
     */
    protected static void await(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Reads Harvester's private sendList through reflection, so renaming that field breaks these
     * tests with NoSuchFieldException.
     */
    protected static int sendListSize(Harvester harvester) throws Exception {
        Field field = Harvester.class.getDeclaredField("sendList");
        field.setAccessible(true);
        return ((List<?>) field.get(harvester)).size();
    }
}
