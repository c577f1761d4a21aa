/*
 * Logger that appends each message passing the level filter as one timestamped line to a file,
 * opening and closing the file on every write.
 */
package com.nc.logging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends one line a message to the file at path.
 */
public class FileLogger implements Logger {
    private final String path;
    /**
     * Defaults to 3, so debug and verbose are dropped until setLevel raises it.
     */
    private int level = 3;

    public FileLogger(String path) {
        this.path = path;
    }

    public void debug(String message) { write(5, "DEBUG", message); }

    public void verbose(String message) { write(4, "VERBOSE", message); }

    public void info(String message) { write(3, "INFO", message); }

    public void warn(String message) { write(2, "WARN", message); }

    public void error(String message) { write(1, "ERROR", message); }

    public void error(String message, Throwable cause) { write(1, "ERROR", message + " " + cause); }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Synchronized so lines from different threads on one instance don't interleave; an
     * IOException is dropped, losing only that line. Example: error("x", cause) writes the millis,
     * then "ERROR x " followed by cause.toString().
     */
    private synchronized void write(int messageLevel, String name, String message) {
        if (messageLevel > level) {
            return;
        }
        try (Writer writer = new FileWriter(path, true)) {
            writer.write(System.currentTimeMillis() + " " + name + " " + message + "\n");
        } catch (IOException ignored) {
        }
    }
}
