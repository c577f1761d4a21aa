/*
 * Lets a sender clear the harvester's queued reports through this one method.
 */
package com.nc.agent.android.harvest;

/**
 * The harvester's send side.
 */
public interface SendExecutor {
    void clearSendList();
}
