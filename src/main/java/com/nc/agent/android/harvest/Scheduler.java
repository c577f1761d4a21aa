/*
 * Runs harvests and the agent's shutdown on the agent thread by message code, and runs periodic
 * tasks on a separate daemon Timer thread. The looper handles messages posted by schedule one at a
 * time, so two harvests never overlap.
 */
package com.nc.agent.android.harvest;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nc.config.AgentConfig;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The agent handler, on the agent thread. Messages 4 and 5 run a harvest, 10 stops the agent.
 */
public final class Scheduler extends Handler {
    private final Harvester harvester;
    /**
     * A daemon thread, so it does not keep the process alive; once stop cancels it, scheduling
     * another task throws IllegalStateException.
     */
    private final Timer timer = new Timer("NCAgent-Timer", true);

    Scheduler(Looper looper, Harvester harvester) {
        super(looper);
        this.harvester = harvester;
    }

    public void schedule(int what) {
        sendEmptyMessage(what);
    }

    /**
     * Runs the task at a fixed period on the agent's timer, which stopping cancels.
     */
    public void scheduleTask(TimerTask task, long periodMs) {
        // The first run comes one period after the call, not at once: 60000 runs the task at 60 s,
        // 120 s and so on. Tasks run on the timer thread, not the agent thread.
        timer.schedule(task, periodMs, periodMs);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
            case 5:
                harvester.harvest();
                return;
            case 10:
                stop();
                return;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Pending messages are dropped before the looper quits. The shared references are cleared
     * afterwards, so getHarvester returns null and CrashUtils drops new reports.
     */
    private void stop() {
        timer.cancel();
        removeCallbacksAndMessages(null);
        AgentConfig.getAgentThread().quit();
        AgentConfig.setAgentThread(null);
        AgentConfig config = harvester.getAgentConfig();
        config.setHandler(null);
        AgentConfig.setHarvester(null);
        config.setStarted(false);
        AgentConfig.log.info("NCAgent stopped");
    }
}
