/*
 * Wraps one private SharedPreferences file behind a process-wide instance. init must run with a
 * Context before any get or put; until then prefs is null and every call throws.
 */
package com.nc.agent.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The agent's one SharedPreferences file.
 */
public final class Preferences {
    private static final Preferences instance = new Preferences();

    private SharedPreferences prefs;

    public static Preferences getInstance() {
        return instance;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("nc_sdk", Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        // Missing keys read as 0, 0L or null, so a pause end that was never written reads 0 and a
        // config is needed at once.
        return prefs.getInt(key, 0);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public Set<String> getStringSet(String key) {
        // Null when absent; AddressStore turns that into no addresses.
        return prefs.getStringSet(key, null);
    }

    public void putInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }
}
