/*
 * Gives each instance a random 32-character hex id: a UUID with its four hyphens removed.
 */
package com.nc.agent.android.harvest;

import java.util.UUID;

/**
 * A random id, made once per start.
 */
public final class SessionInfo {
    private final String sessionId = UUID.randomUUID().toString().replace("-", "");

    public String getSessionId() {
        return sessionId;
    }
}
