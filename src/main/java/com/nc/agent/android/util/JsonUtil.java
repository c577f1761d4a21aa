/*
 * Gathers small helpers: JSON decoding into a given class, pretty-printing for display, a toast
 * gated by the toast setting, and the app's external files directory.
 */
package com.nc.agent.android.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.nc.config.AgentConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;

public final class JsonUtil {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(byte[] json, Class<T> type) {
        // Decodes the bytes as UTF-8 before parsing, so callers must pass UTF-8 JSON.
        return fromJson(new String(json, StandardCharsets.UTF_8), type);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Gson returns null for null or empty input and throws JsonSyntaxException for malformed
        // text.
        return gson.fromJson(json, type);
    }

    /**
     * Pretty-prints a JSON object or array; any other text comes back as it is.
     */
    public static String format(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            // A bare number or string parses but comes back unchanged, so "42" stays 42. Malformed
            // text throws and falls through to the return below.
            if (element.isJsonObject() || element.isJsonArray()) {
                return new GsonBuilder().setPrettyPrinting().create().toJson(element);
            }
        } catch (JsonParseException ignored) {
        }
        return text;
    }

    public static void showToast(Context context, String message) {
        // No toast unless the builder turned toasts on, and none without a context; Toast needs a
        // thread with a Looper.
        if (AgentConfig.getInstance().isToastEnabled() && context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The app's own directory on external storage, which other apps can't write, when it is
     * mounted, else null.
     */
    public static String getExternalStoragePath() {
        // Requires ContextHolder to be set; getExternalFilesDir can return null when storage is
        // unavailable, and that gives null here too.
        File dir = ContextHolder.getContext().getExternalFilesDir(null);
        if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
            return dir.getAbsolutePath();
        }
        return null;
    }
}
