/*
 * Common contract of the logcat, file and null loggers; LoggerFactory.getLogger returns one that
 * forwards to whichever is set.
 */
package com.nc.logging;

/**
 * Levels: 1 error, 2 warn, 3 info, 4 verbose, 5 debug. A message is written when its level is at
 * or below the level set.
 */
public interface Logger {
    void debug(String message);

    void verbose(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable cause);

    void setLevel(int level);
}
