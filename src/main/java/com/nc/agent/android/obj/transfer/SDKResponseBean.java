/*
 * One answer type serves both calls. fetchConfig reads the key, endpoint, protocol and the launch
 * and pause fields, while upload reads only count.
 */
package com.nc.agent.android.obj.transfer;

/**
 * The server's answer to a config request or an upload.
 */
public class SDKResponseBean {
    private String key;
    private String endpoint;
    private String protocol;
    private Integer rol;   // launch percentage, absent when the answer sets none
    private int rolt;      // minutes the launch percentage applies
    /**
     * Absent from the JSON, it stays 0, so fetchConfig stores now as the pause end and a config is
     * due again at once.
     */
    private int pause;     // minutes before the next config
    private int count;     // reports the server stored

    public String getKey() {
        return key;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getProtocol() {
        return protocol;
    }

    public Integer getRol() {
        return rol;
    }

    public int getRolt() {
        return rolt;
    }

    public int getPause() {
        return pause;
    }

    public int getCount() {
        return count;
    }
}
