/*
 * Decides from the stored pause end whether a new config request is due, and gzips or ungzips byte
 * arrays in memory.
 */
package com.nc.config;

import android.content.Context;

import com.nc.agent.android.util.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ConfigChecker {
    /**
     * Preferences key of the time (ms) until which the last config answer asked for a pause.
     */
    public static final String PAUSE_END = "configPauseEnd";

    /**
     * False while the pause that the last config answer asked for is still running.
     */
    public static boolean needsConfig(Context context) {
        // Example: a pause end of 1,300,000 ms gives false at 1,299,999 and true from 1,300,000
        // on. With no stored value the end reads 0, so the answer is true.
        return System.currentTimeMillis() >= Preferences.getInstance().getLong(PAUSE_END);
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are taken only after the try
        // block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        // Input that is not gzip makes the constructor throw ZipException, an IOException, when it
        // reads the header.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gzip.readAllBytes();
        }
    }
}
