/*
 * Configures and starts the agent. The fluent with* methods write options into the shared
 * AgentConfig singleton. start then runs a chain of gates under AgentConfig.startLock: opt-out
 * flags, launch-rate sampling, process filtering, config back-off, the rewriter annotation, a
 * license asset and the CPU ABI, each returning early on failure, often with a toast. With
 * external storage permissions, a properties file can switch debug flags, file logging and a
 * network-result backup path. The agent is marked started only after AgentBootstrap.start returns,
 * and any Throwable marks it failed instead.
 */
package com.nc.agent.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.nc.agent.android.harvest.ActivityInfo;
import com.nc.agent.android.instrumentation.ClassRewriter;
import com.nc.agent.android.util.ContextHolder;
import com.nc.agent.android.util.JsonUtil;
import com.nc.agent.android.util.Preferences;
import com.nc.config.ConfigChecker;
import com.nc.core.AgentBootstrap;
import com.nc.config.AgentConfig;
import com.nc.logging.FileLogger;
import com.nc.logging.Logger;
import com.nc.logging.LoggerFactory;
import com.nc.logging.NullLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Random;

public class NC {

    private static final Logger logger = LoggerFactory.getLogger();
    private static final AgentConfig agent = AgentConfig.getInstance();
    /**
     * Set by start to the application context, never an Activity; hasPermission reads it, so it
     * stays null until start has run.
     */
    private static Context appContext; //应用app的上下文 全局context
    /**
     * Filled only by withApplicationToken; instances built with the public constructor are not
     * stored here.
     */
    private static NC instance = null;
    /**
     * Assigned as a side effect of stopSDK from the agent's handler.
     */
    private static Handler handler;
    /**
     * Applied through logger.setLevel in start, and only on the branch where storage permissions
     * are granted.
     */
    private int logLevel = 3;
    private boolean commonInfo = true;

    /**
     * Like every with* method, writes straight into the AgentConfig singleton and returns this so
     * calls can be chained.
     */
    public NC defineAppVersion(String appVersion) {
        agent.setAppVersion(appVersion);
        return this;
    }

    /**
     * The token goes into AgentConfig at construction, so each new NC overwrites the token stored
     * by any earlier one.
     */
    public NC(String appToken) {
        agent.setApplicationToken(appToken);
    }

    /**
     * NC实例
     * 调用withApplicationToken方法 初始化实例
     */
    public static NC withApplicationToken(String appToken) {
        // Only the first call creates the instance and stores its token; later calls return that
        // instance and ignore their argument.
        if (instance == null) {
            instance = new NC(appToken);
        }
        return instance;
    }

    /**
     * 管理ptrace
     *
     * @param isOn true开启 反之亦然
     */
    public NC withPtraceEnabled(boolean isOn) {
        agent.setPtraceEnabled(isOn);
        return this;
    }

    /**
     * crash Handler开关
     *
     * @param isOn true打开crash Handler
     * @return instance
     */
    public NC withCrashReportingEnabled(boolean isOn) {
        agent.setCrashReportingEnabled(isOn);
        return this;
    }

    /**
     * Stored in AgentConfig; the sampling inside start reads the rate from the Preferences key
     * rol, not from this setter.
     */
    public NC withRateOfLaunch(float rateOfLaunch) {
        agent.setRateOfLaunch(rateOfLaunch);
        return this;
    }

    public NC withConfigUrl(String configUrl) {
        agent.setConfigUrl(configUrl);
        return this;
    }

    public NC withChannelId(String channelId) {
        agent.setChannelId(channelId);
        return this;
    }

    public NC withActionEnabled(boolean isOn) {
        agent.setActionEnabled(isOn);
        return this;
    }

    public NC withSafeGuard(boolean isOn) {
        agent.setSafeGuard(isOn);
        return this;
    }

    public NC withMergeEnable(boolean isOn) {
        agent.setMergeEnabled(isOn);
        return this;
    }

    public NC withToastEnabled(boolean isOn) {
        agent.setToastEnabled(isOn);
        return this;
    }

    /**
     * Becomes the whole set of process names that start accepts; with a null list only the main
     * process is accepted.
     */
    public NC traceProcessList(List<String> traceProcessList) {
        agent.setTraceProcessList(traceProcessList);
        return this;
    }

    public NC withJsBridgeEnable(boolean isJsBridgeEnable) {
        agent.setJsBridgeEnabled(isJsBridgeEnable);
        return this;
    }

    public NC withTCPPing(boolean isTCPPingEnable, int port) {
        agent.setTcpPing(isTCPPingEnable, port);
        return this;
    }

    public NC withAllLaunch(boolean isAllLaunch) {
        agent.setAllLaunch(isAllLaunch);
        return this;
    }

    public static void stopSDK() {
        // Does nothing unless the agent thread and the agent's handler both exist; the stop
        // request is message code 10 posted to that handler.
        if (agent != null && AgentConfig.getAgentThread() != null) {
            if ((handler = agent.getHandler()) == null)
                return;
            handler.sendEmptyMessage(10);
        }
    }

    /**
     * Returns 0 when the agent is not started or has no harvester; otherwise it asks the
     * harvester's scheduler to run code 4 and returns AgentConfig's upload count as read right
     * after scheduling.
     */
    public static int upload() {
        if (!agent.isStarted()) {
            logger.debug("NC has not started");
            return 0;
        }

        if (AgentConfig.getHarvester() == null) {
            logger.debug("NC has not started");
            return 0;
        }
        AgentConfig.getHarvester().getScheduler().schedule(4);
        return AgentConfig.getUploadCount();
    }

    /**
     * Only checks that the asset can be opened, without reading it; a missing asset surfaces as
     * IOException and yields false.
     */
    private static boolean hasLicenseFile(Context appContext) {
        try {
            InputStream open = appContext.getAssets().open("license.dat");
            open.close();
            return true;
        } catch (IOException e) {
            AgentConfig.log.warn("NCSDK license.dat not exist");
            return false;
        }
    }

    /**
     * Fallback license asset, consulted only when license.dat is absent.
     */
    private static boolean hasNcsdkLicenseFile(Context appContext) {
        try {
            InputStream open = appContext.getAssets().open("NCSDKLicense.dat");
            open.close();
            return true;
        } catch (IOException e) {
            AgentConfig.log.warn("NCSDK NCSDKLicense.dat not exist");
            return false;
        }
    }

    /**
     * cmdline holds the launch arguments separated by NUL bytes. trim strips characters at or
     * below a space, so com.example.app followed by a NUL becomes com.example.app. Any failure
     * yields null, which start treats as a reason to skip the process check.
     */
    private static String readProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The whole body runs under startLock, so concurrent callers are serialized, and a second
     * caller sees isStarted and returns.
     */
    public void start(Context appContext) {
        AgentConfig.startLock.lock();
        try {
            // With both reporting kinds off there is nothing to collect, so it exits before
            // touching any state and started stays false.
            if (!agent.isPerformanceEnabled() && !agent.isActionEnabled()) {
                logger.debug("No need to report performance and action, NCSDK exit!");
                AgentConfig.log.debug("No need to report performance and action, NCSDK exit!");
                JsonUtil.showToast(appContext, "SDK启动失败\n用户设置为不需要上传行为和性能数据");
                return;
            }

            if (agent.isStarted()/**判断app是否初始化*/) {
                logger.debug("NC is already running");
                AgentConfig.log.debug("NC is already running");
                return;
            } else {
                NC.appContext = appContext;
                // Using the application context keeps an Activity from being retained;
                // ContextHolder and Preferences receive the same object.
                if (!(appContext instanceof Application)) {
                    // Force the context to be the application context
                    NC.appContext = appContext.getApplicationContext();
                }

                ContextHolder.context = NC.appContext;

                // Preferences must be initialised before the rate-limit keys below can be read.
                Preferences.getInstance().init(NC.appContext);
                // 用来标识app是否进行正常初始化
                boolean initSuccess = true;
                // 判断app是否可以进行初始化
                int rateLaunch = Preferences.getInstance().getInt("rol");
                long rateStartTime = Preferences.getInstance().getLong("startTime");
                int rateLaunchTips = Preferences.getInstance().getInt("rolt");
                // Example: rol=30, rolt=60 and startTime 10 minutes ago give 600000 ms elapsed,
                // inside 3600000 ms, so the draw from 1 to 100 must be at most 30, about a 30%
                // chance. rol=0 or an expired window skips sampling and launches.
                if (rateLaunch != 0 && System.currentTimeMillis() - rateStartTime <= rateLaunchTips * 60 * 1000) {
                    // 在机率控制的时间内，按机率决定是否启动
                    initSuccess = false;
                    if (rateLaunch != 0) {
                        Random random = new Random();
                        int value = random.nextInt(100) + 1;
                        // 随机数小于等于机率，可以正常发布
                        if (value <= rateLaunch) {
                            initSuccess = true;
                        }
                    }
                }
                // 不进行初始化，退出
                if (!initSuccess) {
                    AgentConfig.log.verbose("Invalid random value, don't launch NCAgent");
                    logger.debug("Invalid random value, don't launch NCAgent");
                    return;
                }

                // 获取当前进程
                String processName = readProcessName(android.os.Process.myPid());
                // A null name, from an unreadable /proc entry, skips process filtering entirely.
                if (processName != null) {
                    String packageName = NC.appContext.getPackageName();
                    // A configured main process name replaces the package name as the expected
                    // process name.
                    if (agent.getMainProcessName() != null && agent.getMainProcessName().length() > 0) {
                        packageName = agent.getMainProcessName();
                    }
                    // When a trace list is set it alone decides, and even the main process is
                    // rejected if it is not listed.
                    if (agent.getTraceProcessList() != null) {
                        // 是否为指定的进程
                        if (!agent.getTraceProcessList().contains(processName)) {
                            AgentConfig.log.warn("Invalid process! NC agent exit!");
                            return;
                        }
                    } else if (!packageName.equals(processName)) {
                        // 是否为主进程
                        AgentConfig.log.warn("Invalid process! NC agent exit!");
                        return;
                    }
                }

                // 判断是否处于config减压的时间内
                initSuccess = ConfigChecker.needsConfig(ContextHolder.getContext());
                if (!initSuccess) {
                    logger.debug("NC not need config,stop");
                    AgentConfig.log.debug("NC not need config,exit");
                    JsonUtil.showToast(appContext, "SDK启动失败\n因为目前在config减压的时间内,如果需要还原，请清除app缓存，或者卸载重装");
                    return;
                }

                // 判断是否已嵌码
                if (!Agent.class.isAnnotationPresent(ClassRewriter.class)) {
                    AgentConfig.log.warn("Not detect NC code! NC agent exit!");
                    JsonUtil.showToast(appContext, "SDK启动失败\nAPP嵌码失败，退出");
                    return;
                }

                ClassRewriter crAnnotation = Agent.class.getAnnotation(ClassRewriter.class);
                String rwVersion = crAnnotation.version();
                // "Null" is the same sentinel as the default of Agent.CLASSREWRITER_VERSION, so it
                // counts as no version.
                if ("Null".equals(rwVersion)) {
                    AgentConfig.log.warn("Not detect NC rewriter version! NC agent exit!");
                    JsonUtil.showToast(appContext, "SDK启动失败\nAPP嵌码失败，退出");
                    return;
                }

                logger.debug("Rewriter interact " + crAnnotation.interact() + " crash " + crAnnotation.crash() + " webview " + crAnnotation.webview());
                // Published only after both rewriter checks pass, so getClassRewriterVersion
                // reports "Null" until start reaches this point.
                Agent.CLASSREWRITER_VERSION = rwVersion;

                // Either license.dat or NCSDKLicense.dat in assets is enough; only when both are
                // missing does startup stop.
                initSuccess = hasLicenseFile(NC.appContext);
                if (!initSuccess) {
                    initSuccess = hasNcsdkLicenseFile(NC.appContext);
                    if (!initSuccess) {
                        AgentConfig.log.warn("NCSDK License not exist , NC agent exit!");
                        JsonUtil.showToast(appContext, "SDK启动失败\nLicense.dat文件不存在");
                        return;
                    }
                }

                String appCpu = Build.CPU_ABI;
                AgentConfig.log.info("NCSDK check cpu : " + appCpu);
                // A missing or empty ABI ends startup silently, with no toast and no log beyond
                // the info line above.
                if (appCpu == null || appCpu.length() <= 0) {
                    return;
                }
                AgentConfig.log.debug("NCAgent enable");

                // Both permissions are required. Without them the properties file, file logger and
                // backup path are skipped, and startup continues to bootstrap.
                if (hasPermission("android.permission.READ_EXTERNAL_STORAGE") && hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    String storePath = JsonUtil.getExternalStoragePath();
                    // Keeps the path without the suffix so the logging block below can rebuild the
                    // same directory.
                    String rawStorePath = storePath;
                    if (storePath != null) {
                        storePath = storePath + "/nc/sdk";
                        File dir = new File(storePath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // Each key present overrides an AgentConfig static flag and absent keys
                        // keep their current values; read errors are ignored, so startup goes on
                        // with whatever flags were already set.
                        File f = new File(storePath + File.separator + "SDKConfig.properties");
                        if (f.exists()) {
                            try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
                                Properties properties = new Properties();
                                properties.load(is);

                                if (properties.containsKey("peking_debug")) {
                                    AgentConfig.pekingDebug = Boolean.parseBoolean(properties.getProperty("peking_debug"));
                                }

                                if (properties.containsKey("common_info")) {
                                    AgentConfig.commonInfo = Boolean.parseBoolean(properties.getProperty("common_info"));
                                }

                                if (properties.containsKey("save_netResult")) {
                                    AgentConfig.saveNetResult = Boolean.parseBoolean(properties.getProperty("save_netResult"));
                                }

                                if (properties.containsKey("request_response")) {
                                    AgentConfig.requestResponse = Boolean.parseBoolean(properties.getProperty("request_response"));
                                }
                            } catch (FileNotFoundException e) {
                            } catch (IOException ex) {

                            }
                        }
                    }

                    // One timestamp serves both file names, so a single launch produces
                    // <package>_<time>_log.log and <package>_<time>_NetResultBackup with matching
                    // stems.
                    long timeInMillis = System.currentTimeMillis();
                    if (rawStorePath != null) {
                        storePath = rawStorePath + "/nc/sdk";
                        // The factory logger is replaced only when peking_debug is on; if
                        // common_info is then false, a NullLogger is installed instead of a file
                        // logger.
                        if (AgentConfig.pekingDebug) {
                            Logger log;
                            if (AgentConfig.commonInfo) {
                                log = new FileLogger(storePath + File.separator + NC.appContext.getPackageName() + "_" + timeInMillis + "_log.log");
                            } else {
                                log = new NullLogger();
                            }
                            LoggerFactory.setLogger(log);
                        }
                        // The backup path is set only when save_netResult is true.
                        if (AgentConfig.saveNetResult) {
                            //设置NR文件路径
                            agent.setNetResultBackupPath(storePath + File.separator + NC.appContext.getPackageName() + "_" + timeInMillis + "_NetResultBackup");
                        }
                    }
                    logger.setLevel(logLevel);
                } else {
                    AgentConfig.log.info("Not granted external storage permission.");
                }

                // AgentBootstrap receives the application context and the shared config; if it
                // throws, the catch below marks the start as failed.
                AgentBootstrap.start(NC.appContext, NC.agent);

                // Set only after bootstrap returns, so a failed bootstrap leaves isStarted false
                // and a later start call can try again.
                agent.setStarted(true);  //NC Init Finish
                // First-view timing starts at the uptime at which startup completed.
                if (AgentConfig.getInstance().isFirstViewEnabled()) {
                    ActivityInfo.startFirstView(SystemClock.uptimeMillis());
                }
            }
        } catch (Throwable e) {
            // Not started plus startFailed lets callers tell a Throwable during startup apart from
            // a start that was simply rejected by a gate.
            agent.setStarted(false);
            agent.setStartFailed(true);
            logger.error("Error occurred while starting the NCAgent!", e);
            AgentConfig.log.error("NCAgent disable", e);
            JsonUtil.showToast(appContext, "SDK启动失败\nso加载失败");
        } finally {
            // The unlock is guarded so a failure while releasing the lock cannot escape start.
            try {
                AgentConfig.startLock.unlock();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Checks the permission for this app's own package and treats only PERMISSION_GRANTED as true.
     */
    private static boolean hasPermission(String permName) {
        // Relies on NC.appContext already being set.
        return PackageManager.PERMISSION_GRANTED == NC.appContext.getPackageManager().checkPermission(permName, NC.appContext.getPackageName());
    }
}
