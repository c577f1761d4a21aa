/*
 * Holds the process-wide AgentImpl behind a lock and exposes the agent and class rewriter version
 * strings. The implementation starts as a shared default instance and can be swapped at any time.
 */
package com.nc.agent.android;

import com.nc.core.AgentImpl;
import com.nc.core.DefaultAgentImpl;

public class Agent {

    private static final AgentImpl defaultImpl = new DefaultAgentImpl();

    private static Object implLock = new Object();

    private static AgentImpl impl;

    public static final String NCSDK_EXCEPTION = "Exception";
    public static final String LOGCAT_TAG = "NCSDK-Agent";

    public static final String AGENT_VERSION = "4.2.0.0";

    /**
     * Not final: NC.start overwrites it with the ClassRewriter annotation's version; the string
     * "Null" means no version has been set.
     */
    public static String CLASSREWRITER_VERSION = "Null";

    static {
        impl = defaultImpl;
    }

    /**
     * Passing null restores the default implementation, so getImpl never returns null.
     */
    public static void setImpl(AgentImpl agentImpl) {
        synchronized (implLock) {
            if (agentImpl == null) {
                impl = defaultImpl;

            } else {
                impl = agentImpl;
            }
        }
    }

    public static AgentImpl getImpl() {
        synchronized (implLock) {
            return impl;
        }
    }

    public static String getAgentVersion() {
        return AGENT_VERSION;
    }

    public static String getClassRewriterVersion() {
        return CLASSREWRITER_VERSION;
    }
}
