/*
 * Builds the header for each request from the builder's token, version and channel, the agent
 * version, the app's package name and this run's session id.
 */
package com.nc.agent.android.harvest;

import android.content.Context;

import com.nc.agent.android.Agent;
import com.nc.agent.android.obj.transfer.SDKProtoHeaderBean;
import com.nc.config.AgentConfig;

public final class HeaderBuilder {
    private final Context context;
    private final AgentConfig config;
    private final SessionInfo sessionInfo;

    HeaderBuilder(Context context, AgentConfig config, SessionInfo sessionInfo) {
        this.context = context;
        this.config = config;
        this.sessionInfo = sessionInfo;
    }

    /**
     * Null when there is no application token.
     */
    public SDKProtoHeaderBean build(boolean isOffline) {
        if (config.getApplicationToken() == null) {
            return null;
        }
        // The SessionInfo is the one the Harvester created, so every header of one run carries the
        // same session id.
        return new SDKProtoHeaderBean(config.getApplicationToken(), config.getAppVersion(), config.getChannelId(),
            Agent.getAgentVersion(), context.getPackageName(), sessionInfo.getSessionId(), isOffline);
    }
}
