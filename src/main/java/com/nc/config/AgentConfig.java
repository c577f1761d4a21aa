/*
 * Holds the agent's single settings object, filled by the builder's setters, plus static running
 * state shared by the whole process: the agent HandlerThread, the running Harvester, the upload
 * counter, the logger and the debug switches. Harvester, Scheduler and CrashUtils read this state,
 * and Scheduler.stop resets the thread, harvester, handler and started flag together. The static
 * URL helpers derive the config host, the default upload URL and cached resolved addresses from
 * the instance's config URL.
 */
package com.nc.config;

import android.os.Handler;
import android.os.HandlerThread;

import com.nc.agent.android.harvest.Harvester;
import com.nc.logging.Logger;
import com.nc.logging.LoggerFactory;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The agent's settings, from the NC builder, and its running state.
 */
public final class AgentConfig {

    /**
     * Created eagerly with the class and shared by every caller, including the static helpers that
     * read its configUrl.
     */
    private static final AgentConfig instance = new AgentConfig();

    public static final ReentrantLock startLock = new ReentrantLock();
    /**
     * Public and not final, so it can be replaced at runtime; the agent classes log through it.
     */
    public static Logger log = LoggerFactory.getLogger();

    // Debug switches, read from SDKConfig.properties by NC.start
    public static boolean pekingDebug;
    /**
     * The only debug switch that starts on; the others start false.
     */
    public static boolean commonInfo = true;
    public static boolean saveNetResult;
    public static boolean requestResponse;
    public static boolean debugProtocol;
    public static boolean debugUpload;

    // True when the config URL is http://
    public static boolean useHttp;

    /**
     * Static and unsynchronized: it is set before a Harvester is built, because the Harvester's
     * constructor reads its looper, and Scheduler.stop clears it.
     */
    private static HandlerThread agentThread;
    /**
     * Non-null only while the agent runs; CrashUtils.report drops reports while it is null.
     */
    private static Harvester harvester;
    /**
     * Guarded by the class monitor through its two synchronized accessors. stop never resets it,
     * so it keeps counting across restarts in one process.
     */
    private static int uploadCount;

    // Builder settings
    private String applicationToken;
    private String appVersion;
    private boolean ptraceEnabled;
    private boolean crashReportingEnabled;
    private float rateOfLaunch;
    private String configUrl;
    private String channelId;
    private boolean actionEnabled;
    private boolean safeGuard;
    private boolean mergeEnabled;
    private boolean toastEnabled;
    private List<String> traceProcessList;
    private boolean jsBridgeEnabled;
    private boolean tcpPing;
    private int tcpPingPort;
    private boolean allLaunch;

    // Running state
    private volatile boolean started;
    private boolean startFailed;
    private long startUptime;
    private String netResultBackupPath;
    private volatile Handler handler;
    /**
     * Null until a config answer supplies one; Harvester.harvest uploads only once it is set.
     */
    private volatile String key;

    public static AgentConfig getInstance() {
        return instance;
    }

    public void setApplicationToken(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public String getApplicationToken() {
        return applicationToken;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setPtraceEnabled(boolean ptraceEnabled) {
        this.ptraceEnabled = ptraceEnabled;
    }

    public void setCrashReportingEnabled(boolean crashReportingEnabled) {
        this.crashReportingEnabled = crashReportingEnabled;
    }

    public void setRateOfLaunch(float rateOfLaunch) {
        this.rateOfLaunch = rateOfLaunch;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
        useHttp = configUrl != null && configUrl.startsWith("http://");
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setActionEnabled(boolean actionEnabled) {
        this.actionEnabled = actionEnabled;
    }

    public boolean isActionEnabled() {
        return actionEnabled;
    }

    public void setSafeGuard(boolean safeGuard) {
        this.safeGuard = safeGuard;
    }

    public void setMergeEnabled(boolean mergeEnabled) {
        this.mergeEnabled = mergeEnabled;
    }

    public void setToastEnabled(boolean toastEnabled) {
        this.toastEnabled = toastEnabled;
    }

    public boolean isToastEnabled() {
        return toastEnabled;
    }

    public void setTraceProcessList(List<String> traceProcessList) {
        this.traceProcessList = traceProcessList;
    }

    public List<String> getTraceProcessList() {
        return traceProcessList;
    }

    public void setJsBridgeEnabled(boolean jsBridgeEnabled) {
        this.jsBridgeEnabled = jsBridgeEnabled;
    }

    public void setTcpPing(boolean tcpPing, int port) {
        // Keeps the flag and the port together; NativeTcpPing reads the port from here.
        this.tcpPing = tcpPing;
        this.tcpPingPort = port;
    }

    public boolean useNativePing() {
        return tcpPing;
    }

    public int getTcpPingPort() {
        return tcpPingPort;
    }

    public void setAllLaunch(boolean allLaunch) {
        this.allLaunch = allLaunch;
    }

    /**
     * These fixed answers ignore any builder setting. Performance, app state, first view and gzip
     * are always on, there is never a main process name, and the cache limit is 512 KB.
     */
    public boolean isPerformanceEnabled() {
        return true;
    }

    public boolean isAppStateReportEnabled() {
        return true;
    }

    public boolean isFirstViewEnabled() {
        return true;
    }

    public boolean isGzipEnabled() {
        return true;
    }

    public String getMainProcessName() {
        return null;
    }

    public long getMaxCacheSizeKb() {
        return 512;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setStartFailed(boolean startFailed) {
        this.startFailed = startFailed;
    }

    public long getStartUptime() {
        return startUptime;
    }

    public void setStartUptime(long startUptime) {
        this.startUptime = startUptime;
    }

    public void setNetResultBackupPath(String netResultBackupPath) {
        this.netResultBackupPath = netResultBackupPath;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public static HandlerThread getAgentThread() {
        return agentThread;
    }

    public static void setAgentThread(HandlerThread thread) {
        agentThread = thread;
    }

    public static Harvester getHarvester() {
        return harvester;
    }

    public static void setHarvester(Harvester running) {
        harvester = running;
    }

    /**
     * Successful data uploads.
     */
    public static synchronized int getUploadCount() {
        return uploadCount;
    }

    public static synchronized void increaseUploadCount() {
        // Harvester.upload calls this after each upload that gets an answer; synchronized so
        // concurrent increments are not lost.
        uploadCount++;
    }

    /**
     * The host of the config URL; null when it is unset or malformed.
     */
    public static String getConfigHost() {
        try {
            // The URL constructor reports a null spec as MalformedURLException, so an unset config
            // URL also ends in the catch. A port or path in the URL is dropped, and only the host
            // name is returned.
            return new URL(instance.configUrl).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The config URL's scheme, host and port with the path /upload; null when it is unset or
     * malformed.
     */
    public static String getDefaultUploadUrl() {
        try {
            URL url = new URL(instance.configUrl);
            // getPort is -1 when the URL has no port, and this constructor then leaves the port
            // out, keeping the scheme default implicit. Any path or query of the config URL is
            // replaced by /upload.
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/upload").toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Resolves the url's host and saves its addresses as "address[:port]/path" alternatives, under
     * "uploadUrl" when upload is true, else "configUrl". A port of 0 keeps the url's own.
     */
    public static void reparseConfigUrl(String url, int port, boolean upload) {
        try {
            URL parsed = new URL(url);
            // A nonzero port argument overrides the URL's own. With port 0 and no port in the URL,
            // getPort is -1 and the entries get no :port part. Example: port 0 and a URL with
            // :8080 and path /config that resolves to one IPv4 address gives one entry, that
            // address followed by :8080/config.
            int usedPort = port != 0 ? port : parsed.getPort();
            String suffix = (usedPort == -1 ? "" : ":" + usedPort) + parsed.getPath();
            List<String> entries = new ArrayList<>();
            // Runs a DNS lookup on the calling thread; Harvester calls this on the agent thread,
            // so a slow resolver delays the harvest.
            for (InetAddress address : InetAddress.getAllByName(parsed.getHost())) {
                String host = address.getHostAddress();
                // IPv6 literals are bracketed so that the colon before the port stays unambiguous.
                entries.add((address instanceof Inet6Address ? "[" + host + "]" : host) + suffix);
            }
            // Overwrites the whole list for that name instead of merging it with older entries.
            AddressStore.save(upload ? "uploadUrl" : "configUrl", entries);
        } catch (IOException e) {
            // A malformed URL and an unknown host also end here, since both exceptions are
            // IOExceptions, and the stored list stays unchanged.
            log.warn("Reparse url " + url + " failed: " + e);
        }
    }
}
