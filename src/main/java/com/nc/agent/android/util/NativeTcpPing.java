/*
 * Tells whether the config host accepts a TCP connection, using the port set through
 * AgentConfig.setTcpPing and a 3-second timeout.
 */
package com.nc.agent.android.util;

import com.nc.config.AgentConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks the network with a TCP connect to the config host at the port given by withTCPPing.
 */
public final class NativeTcpPing {
    private static final NativeTcpPing instance = new NativeTcpPing();

    private static final int TIMEOUT_MS = 3000;

    public static NativeTcpPing getInstance() {
        return instance;
    }

    public boolean isReachable() {
        String host = AgentConfig.getConfigHost();
        // With the config URL unset or malformed there is no host, so this reports unreachable
        // without trying to connect.
        if (host == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            // A connect that succeeds within TIMEOUT_MS counts as reachable, and
            // try-with-resources closes the socket straight away.
            socket.connect(new InetSocketAddress(host, AgentConfig.getInstance().getTcpPingPort()), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            // A timeout, a refused connection and an unknown host all end here as unreachable.
            return false;
        }
    }
}
