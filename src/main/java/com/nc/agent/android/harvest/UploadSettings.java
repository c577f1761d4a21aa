/*
 * Holds the upload endpoint and protocol that Harvester.fetchConfig sets from the config answer;
 * volatile so other threads see the latest values.
 */
package com.nc.agent.android.harvest;

import com.nc.config.AgentConfig;

/**
 * Where and how data is uploaded, as the config answer gives it.
 */
public final class UploadSettings {
    private volatile String endpoint;
    private volatile String protocol;

    public String getEndpoint() {
        // Without an endpoint from the answer, falls back to the config URL's scheme and host with
        // /upload, which is itself null when the config URL is bad.
        return endpoint != null ? endpoint : AgentConfig.getDefaultUploadUrl();
    }

    void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getProtocol() {
        return protocol;
    }

    void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
