/*
 * Carries, as JSON fields named by the short keys, who sends the request: the app, the agent and
 * the session. HeaderBuilder fills it.
 */
package com.nc.agent.android.obj.transfer;

/**
 * The header of every request.
 */
public class SDKProtoHeaderBean {
    private String tk;   // application token
    private String av;   // app version
    private String ch;   // channel id
    private String sv;   // agent version
    private String pn;   // package name
    private String sid;  // session id
    /**
     * Set from the isOffline argument of HeaderBuilder.build.
     */
    private boolean off; // offline

    public SDKProtoHeaderBean(String tk, String av, String ch, String sv, String pn, String sid, boolean off) {
        this.tk = tk;
        this.av = av;
        this.ch = ch;
        this.sv = sv;
        this.pn = pn;
        this.sid = sid;
        this.off = off;
    }
}
