/*
 * Gson serializes the two private fields into the config request's JSON: the platform name and the
 * API level.
 */
package com.nc.agent.android.obj.transfer;

/**
 * What the config request carries about the device.
 */
public class ConfigRequestBean {
    private String os;
    private int osv;

    public ConfigRequestBean(String os, int osv) {
        this.os = os;
        this.osv = osv;
    }
}
