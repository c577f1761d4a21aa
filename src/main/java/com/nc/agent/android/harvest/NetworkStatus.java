/*
 * Tells whether the active network is connected, through the system ConnectivityManager of the
 * context that ContextHolder holds.
 */
package com.nc.agent.android.harvest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nc.agent.android.util.ContextHolder;

public final class NetworkStatus {
    private static final NetworkStatus instance = new NetworkStatus();

    public static NetworkStatus getInstance() {
        return instance;
    }

    public boolean isConnected() {
        // Needs ContextHolder.context to be set first; while it is null, this line throws a
        // NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) ContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false, not an error.
        return info != null && info.isConnected();
    }
}
