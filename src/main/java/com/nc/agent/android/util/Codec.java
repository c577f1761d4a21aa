/*
 * Form-URL-encodes text as UTF-8.
 */
package com.nc.agent.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Codec {
    /**
     * URL-encodes the text (UTF-8), as the form-urlencoded Content-Type asks.
     */
    public static String encode(String text) throws UnsupportedEncodingException {
        // Spaces become + and reserved characters are percent-escaped: "a b&c" gives a+b%26c.
        return URLEncoder.encode(text, "UTF-8");
    }
}
