/*
 * Returns the handler AgentBootstrap stored, the harvester's scheduler, while the config says
 * started, and null before start or after stopSDK.
 */
package com.nc.core;

import android.os.Handler;

import com.nc.config.AgentConfig;

/**
 * The running agent's handler; null when the agent is not started.
 */
public class DefaultAgentImpl implements AgentImpl {
    @Override
    public Handler getHandler() {
        AgentConfig config = AgentConfig.getInstance();
        return config.isStarted() ? config.getHandler() : null;
    }
}
