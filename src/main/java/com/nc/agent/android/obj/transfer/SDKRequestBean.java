/*
 * Wraps a request body together with its header. Each part is set on its own, and Gson's default
 * leaves out any part that is still null.
 */
package com.nc.agent.android.obj.transfer;

public class SDKRequestBean {
    private SDKProtoHeaderBean h;
    private ConfigRequestBean cr;
    private UploadDataRequestBean udr;

    public void setH(SDKProtoHeaderBean h) {
        this.h = h;
    }

    public void setCr(ConfigRequestBean cr) {
        this.cr = cr;
    }

    public void setUdr(UploadDataRequestBean udr) {
        this.udr = udr;
    }
}
