/*
 * Runs the agent against a local collector stub to cover config fetches, uploads over http and
 * https, refused uploads, queue trimming, fallback to saved alternative addresses and how senders
 * end on interrupt or a wrong URL scheme. Each test starts its own collector on a free port and
 * stops it afterwards; startWithCollector waits until the config answer has set the key and the
 * first harvest has run.
 */
package com.nc.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nc.AgentTestSupport;
import com.nc.agent.android.NC;
import com.nc.agent.android.harvest.Harvester;
import com.nc.agent.android.harvest.crash.CrashReport;
import com.nc.agent.android.obj.transfer.UploadDataRequestBean;
import com.nc.agent.android.util.CrashUtils;
import com.nc.agent.android.util.Preferences;
import com.nc.config.AddressStore;
import com.nc.config.AgentConfig;
import com.nc.config.ConfigChecker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import collector.Collector;

/**
 * Config fetches and uploads, through the SDK's senders and the collector stub.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectorTest extends AgentTestSupport {
    /**
     * Stopped by stopCollector after each test; null when a test starts no collector.
     */
    private Collector collector;

    @After
    public void stopCollector() {
        if (collector != null) {
            collector.stop();
        }
    }

    @Test
    public void firstHarvestFetchesAndAppliesTheConfig() throws Exception {
        // Port 0 takes a free port and a null keystore serves plain http; 100 and 10 come back as
        // rol and rolt, and 5, per the comment below, as the pause in minutes.
        collector = Collector.start(0, null, null, 100, 10, 5);
        NC nc = NC.withApplicationToken("app-4").withConfigUrl(collector.url("/config"));
        Harvester harvester = startBehindChecks();
        await("the config answer", () -> config.getKey() != null, 15000);
        // Stopping first leaves state that no harvest changes during the asserts; the @After
        // stopAgent then finds no thread and does nothing.
        stopAgent();

        assertEquals(collector.url("/upload"), harvester.getUploadSettings().getEndpoint());
        assertEquals("10", harvester.getUploadSettings().getProtocol());
        assertEquals(100, Preferences.getInstance().getInt("rol"));
        assertEquals(10, Preferences.getInstance().getInt("rolt"));
        assertTrue(System.currentTimeMillis() - Preferences.getInstance().getLong("startTime") < 60000L);
        String port = collector.url("").replaceAll(".*:", "");
        assertTrue(Arrays.asList(AddressStore.getAddresses("configUrl")).contains("127.0.0.1:" + port + "/config"));
        assertTrue(Arrays.asList(AddressStore.getAddresses("uploadUrl")).contains("127.0.0.1:" + port + "/upload"));

        // Sampling at 100 % lets the next start through, and the 5 minute pause stops it.
        assertFalse(ConfigChecker.needsConfig(app));
        // nc.start now stops at the config check, logging that no config is needed.
        nc.start(app);
        assertTrue(logLines.contains("NC not need config,exit"));
    }

    @Test
    public void appStateReportsAreUploadedOverHttp() throws Exception {
        Harvester harvester = startWithCollector(null);
        int uploads = AgentConfig.getUploadCount();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.pause().stop();
        activity.start();

        // NC.upload returns the count as it stands, before the upload finishes; await then waits
        // for one more.
        assertEquals(uploads, NC.upload());
        await("the upload", () -> AgentConfig.getUploadCount() == uploads + 1, 15000);
        assertEquals(Arrays.asList("Application appears to have gone to the background", "Application appears to have gone to the foreground"),
            descriptions());
        // A successful upload empties sendList.
        assertEquals(0, sendListSize(harvester));
        activity.stop();
    }

    @Test
    public void uploadWithAnUnknownKeyIsRefused() throws Exception {
        Harvester harvester = startWithCollector(null);
        int uploads = AgentConfig.getUploadCount();
        // The collector refuses an unknown key, so the upload count never rises and the report
        // stays queued.
        config.setKey("unknown");
        CrashUtils.getInstance().report(-1, null, true, "", app, 1L, "refused");
        NC.upload();

        // Two tries at the endpoint, then the last at its saved alternative.
        await("three refusals", () -> collector.refused() == 3, 40000);
        assertEquals(uploads, AgentConfig.getUploadCount());
        assertTrue(collector.reports().isEmpty());
        assertEquals(1, sendListSize(harvester));
    }

    @Test
    public void fullHttpQueueDropsItsOldestData() throws Exception {
        Harvester harvester = startWithCollector(null);
        // Seeded noise keeps the run repeatable and, as base64 of random bytes, compresses poorly,
        // so twelve 120 KiB reports overflow the http queue.
        Random random = new Random(7);
        ArrayList<byte[]> data = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            byte[] noise = new byte[120 * 1024];
            random.nextBytes(noise);
            CrashReport report = new CrashReport(i, null, null, Base64.getEncoder().encodeToString(noise), true, -1, "item " + i);
            data.add(new Gson().toJson(new UploadDataRequestBean(new CrashReport[]{report})).getBytes(StandardCharsets.UTF_8));
        }

        // Fewer than 12 reach the collector, the newest among them and not the oldest.
        assertNotNull(new DataSender(harvester).sendData(data, false, false));
        List<String> sent = descriptions();
        assertTrue(sent.toString(), sent.size() < 12 && sent.contains("item 11") && !sent.contains("item 0"));
    }

    @Test
    public void reportsAreUploadedOverHttpsThroughTheSocketQueue() throws Exception {
        // A keystore makes the collector serve https, which the agent sends through its socket
        // queue.
        startWithCollector(System.getProperty("collector.keystore"));
        int uploads = AgentConfig.getUploadCount();
        CrashUtils.getInstance().report(-1, null, true, "", app, 1L, "over https");
        NC.upload();

        await("the upload", () -> AgentConfig.getUploadCount() == uploads + 1, 15000);
        assertEquals(List.of("over https"), descriptions());
    }

    @Test
    public void lastRetriesGoToTheSavedAlternatives() throws Exception {
        collector = Collector.start(0, null, null, 0, 0, 0);
        // The config URL points at a port with nothing listening; reparseConfigUrl with false
        // stores the collector's own address under configUrl, where the last retry goes.
        NC.withApplicationToken("app-9").withConfigUrl("http://localhost:" + deadPort() + "/config");
        AgentConfig.reparseConfigUrl(collector.url("/config"), 0, false);
        startBehindChecks();
        // 40 s leaves time for the failed tries on the dead port before the alternative.
        await("the config answer through the alternative", () -> config.getKey() != null, 40000);

        // Started again with the key, the agent uploads to the default URL on the dead port.
        stopAgent();
        startBehindChecks();
        int uploads = AgentConfig.getUploadCount();
        CrashUtils.getInstance().report(-1, null, true, "", app, 1L, "through the alternative");
        NC.upload();
        await("the upload through the alternative", () -> AgentConfig.getUploadCount() == uploads + 1, 40000);
        assertEquals(List.of("through the alternative"), descriptions());
    }

    @Test
    public void anInterruptDuringTheHttpRetryWaitEndsTheSend() throws Exception {
        // One upload to a dead port, so HttpSender fails and waits before retrying.
        Queue<PendingUpload> queue = new LinkedList<>(List.of(new PendingUpload("http://localhost:" + deadPort() + "/upload", "key", "10_1", 1, new byte[0], new byte[1])));
        Thread sender = new Thread(() -> new HttpSender().sendQueue(queue));
        sender.start();
        // TIMED_WAITING marks the wait between retries; the interrupt ends sendQueue and the
        // upload stays queued.
        await("the retry wait", () -> sender.getState() == Thread.State.TIMED_WAITING, 10000);
        sender.interrupt();
        sender.join(5000);
        assertFalse(sender.isAlive());
        assertEquals(1, queue.size());
    }

    @Test
    public void anHttpUrlInTheSocketQueueFailsTheSend() throws Exception {
        // DataSender hands SocketSender the default URL, http here, when the endpoint is malformed.
        Queue<QueuedData> queue = new LinkedList<>(List.of(new QueuedData("key", "20_1", new byte[1])));
        SocketSender socketSender = new SocketSender("http://localhost:" + deadPort() + "/upload");
        Thread sender = new Thread(() -> socketSender.sendQueue(queue));
        // Daemon so a sender that never returns can't keep the JVM alive; the data must still be
        // queued after the failed send.
        sender.setDaemon(true);
        sender.start();
        sender.join(5000);
        assertFalse(sender.isAlive());
        assertEquals(1, queue.size());
    }

    /**
     * Binds a free port and closes it at once, leaving a port with nothing listening.
     */
    private static int deadPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A null keystore gives plain http, a path gives https with the storepass system property.
     */
    private Harvester startWithCollector(String keystore) throws Exception {
        collector = Collector.start(0, keystore, System.getProperty("collector.storepass"), 0, 0, 0);
        NC.withApplicationToken("app").withConfigUrl(collector.url("/config"));
        Harvester harvester = startBehindChecks();
        await("the config answer", () -> config.getKey() != null, 15000);
        // The first harvest goes on to upload what is queued by then; the tests queue after it.
        CountDownLatch firstHarvest = new CountDownLatch(1);
        // A Handler runs posts in order, so the latch opens only after every message queued before
        // it has run.
        harvester.getScheduler().post(firstHarvest::countDown);
        assertTrue(firstHarvest.await(15, TimeUnit.SECONDS));
        return harvester;
    }

    private List<String> descriptions() {
        // Locks the collector's report list while copying it, since reports may be added by
        // another thread meanwhile.
        synchronized (collector.reports()) {
            return collector.reports().stream().map(report -> report.get("description").getAsString()).collect(Collectors.toList());
        }
    }
}
