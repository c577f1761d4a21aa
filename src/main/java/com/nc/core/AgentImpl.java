/*
 * A single method returning a Handler; Agent.getImpl and Agent.setImpl select which implementation
 * is in use.
 */
package com.nc.core;

import android.os.Handler;

public interface AgentImpl {
    Handler getHandler();
}
