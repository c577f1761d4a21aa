/*
 * Collects crash reports in a shared send list and, when the Scheduler asks for a harvest on the
 * agent thread, first gets a server key through a config request and then uploads a snapshot of
 * the list. The constructor wires one UploadSettings, SessionInfo, HeaderBuilder, Scheduler and
 * DataSender around this instance, so the agent thread must exist before construction. Reports are
 * added from any thread under the list's lock. fetchConfig and upload run on the agent thread, and
 * upload removes only what it actually sent.
 */
package com.nc.agent.android.harvest;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.nc.agent.android.harvest.crash.CrashReport;
import com.nc.agent.android.obj.transfer.ConfigRequestBean;
import com.nc.agent.android.obj.transfer.SDKResponseBean;
import com.nc.agent.android.obj.transfer.UploadDataRequestBean;
import com.nc.agent.android.util.Preferences;
import com.nc.config.AgentConfig;
import com.nc.config.ConfigChecker;
import com.nc.upload.DataSender;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the send list and, on the agent thread, fetches the config and uploads the list.
 */
public final class Harvester implements SendExecutor {
    private final AgentConfig agentConfig;
    private final UploadSettings uploadSettings = new UploadSettings();
    private final SessionInfo sessionInfo = new SessionInfo();
    private final HeaderBuilder headerBuilder;
    private final Scheduler scheduler;
    private final DataSender dataSender;
    /**
     * Every access locks this list's own monitor, since reports arrive from any thread while
     * upload runs on the agent thread.
     */
    private final List<CrashReport> sendList = new ArrayList<>();
    private final Gson gson = new Gson();
    /**
     * Read only to add ": no header" to the warning when a config request gets no answer.
     */
    private volatile boolean error;

    public Harvester(Context context, AgentConfig agentConfig) {
        this.agentConfig = agentConfig;
        this.headerBuilder = new HeaderBuilder(context, agentConfig, sessionInfo);
        // Reads the agent thread's looper, so AgentConfig.setAgentThread must have been given a
        // started HandlerThread before a Harvester is built.
        this.scheduler = new Scheduler(AgentConfig.getAgentThread().getLooper(), this);
        // DataSender receives this instance; Harvester implements SendExecutor, whose one method
        // clears the send list.
        this.dataSender = new DataSender(this);
    }

    public AgentConfig getAgentConfig() {
        return agentConfig;
    }

    public UploadSettings getUploadSettings() {
        return uploadSettings;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public HeaderBuilder getHeaderBuilder() {
        return headerBuilder;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * The list has no size limit; a report stays until an upload gets an answer or clearSendList
     * drops everything.
     */
    public void addToSendList(CrashReport report) {
        synchronized (sendList) {
            sendList.add(report);
        }
    }

    @Override
    public void clearSendList() {
        synchronized (sendList) {
            sendList.clear();
        }
    }

    /**
     * Fetches the config while there is no key, then uploads the send list.
     */
    void harvest() {
        try {
            // While no config answer has stored a key, every harvest asks for the config first;
            // once a key is set, later harvests go straight to upload.
            if (agentConfig.getKey() == null) {
                fetchConfig();
                // The request failed or its answer carried no key, so nothing is uploaded and the
                // reports wait for the next harvest.
                if (agentConfig.getKey() == null) {
                    return;
                }
            }
            upload();
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt flag; setting it again lets the agent
            // thread's owner still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void fetchConfig() throws InterruptedException {
        // Sends the platform name and the device's API level.
        ConfigRequestBean request = new ConfigRequestBean("android", Build.VERSION.SDK_INT);
        SDKResponseBean response = dataSender.sendData(asData(request), true, false);
        // A null answer leaves the key, settings and preferences untouched, so the next harvest
        // tries again.
        if (response == null) {
            AgentConfig.log.warn("No config answer" + (error ? ": no header" : ""));
            return;
        }
        agentConfig.setKey(response.getKey());
        uploadSettings.setEndpoint(response.getEndpoint());
        uploadSettings.setProtocol(response.getProtocol());
        Preferences preferences = Preferences.getInstance();
        long now = System.currentTimeMillis();
        // rol is an Integer, so an answer without it leaves the stored launch percentage, its
        // duration and its start time as they were.
        if (response.getRol() != null) {
            preferences.putInt("rol", response.getRol());
            preferences.putInt("rolt", response.getRolt());
            preferences.putLong("startTime", now);
        }
        // Example: pause 5 at now = 1,000,000 ms stores 1,300,000, and ConfigChecker.needsConfig
        // stays false until then. A pause of 0 stores now, so a config is needed again at once.
        preferences.putLong(ConfigChecker.PAUSE_END, now + response.getPause() * 60000L);
        // Caches the resolved addresses of the config host under configUrl and, when the answer
        // names an endpoint, those of the upload host under uploadUrl; a failed lookup is only
        // logged.
        AgentConfig.reparseConfigUrl(agentConfig.getConfigUrl(), 0, false);
        if (response.getEndpoint() != null) {
            AgentConfig.reparseConfigUrl(response.getEndpoint(), 0, true);
        }
    }

    private void upload() throws InterruptedException {
        List<CrashReport> reports;
        synchronized (sendList) {
            // With nothing queued, no request is sent and the upload count stays unchanged.
            if (sendList.isEmpty()) {
                return;
            }
            // Copies under the lock and sends outside it, so addToSendList callers are not held up
            // by the network.
            reports = new ArrayList<>(sendList);
        }
        UploadDataRequestBean request = new UploadDataRequestBean(reports.toArray(new CrashReport[0]));
        SDKResponseBean response = dataSender.sendData(asData(request), false, false);
        if (response != null) {
            synchronized (sendList) {
                // CrashReport has no equals, so this removes exactly the sent objects; reports
                // added during the request stay for the next upload. On a null answer every report
                // stays.
                sendList.removeAll(reports);
            }
            AgentConfig.increaseUploadCount();
            AgentConfig.log.info("Uploaded " + reports.size() + " reports, server stored " + response.getCount());
        }
    }

    /**
     * Wraps one bean as UTF-8 JSON in a single-element list, the shape sendData takes.
     */
    private ArrayList<byte[]> asData(Object bean) {
        ArrayList<byte[]> data = new ArrayList<>();
        data.add(gson.toJson(bean).getBytes(StandardCharsets.UTF_8));
        return data;
    }
}
