/*
 * Base64-encodes UTF-8 text on one line; NO_WRAP prevents inserted line breaks, so "hi" gives
 * aGk=.
 */
package com.nc.agent.android.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class Encoder {
    /**
     * Base64 of the UTF-8 text.
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
