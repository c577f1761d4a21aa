/*
 * Holds the logger in force and hands out one forwarding Logger that reads it on every call, so
 * setLogger also takes effect for callers that fetched the logger earlier. The default writes to
 * logcat at level 3.
 */
package com.nc.logging;

import android.util.Log;

import com.nc.agent.android.Agent;

public final class LoggerFactory {

    /**
     * Volatile so a logger set on one thread is seen by another thread's next call; passing null
     * to setLogger makes every later forwarded call throw NullPointerException.
     */
    private static volatile Logger current = new LogcatLogger();

    /**
     * Classes keep this one in static fields; it forwards to whatever logger is current, so they
     * follow setLogger.
     */
    private static final Logger forwarder = new Logger() {
        public void debug(String message) { current.debug(message); }

        public void verbose(String message) { current.verbose(message); }

        public void info(String message) { current.info(message); }

        public void warn(String message) { current.warn(message); }

        public void error(String message) { current.error(message); }

        public void error(String message, Throwable cause) { current.error(message, cause); }

        // Sets the level of the current logger only; a logger set afterwards keeps its own level,
        // 3 for LogcatLogger and FileLogger.
        public void setLevel(int level) { current.setLevel(level); }
    };

    public static Logger getLogger() {
        return forwarder;
    }

    public static void setLogger(Logger logger) {
        current = logger;
    }

    /**
     * The default logger: writes to logcat with the agent's tag.
     */
    private static final class LogcatLogger implements Logger {
        /**
         * Each method writes when level is at least its own number: at 3, info, warn and error
         * pass, verbose and debug do not.
         */
        private int level = 3;

        public void debug(String message) {
            if (level >= 5) Log.d(Agent.LOGCAT_TAG, message);
        }

        public void verbose(String message) {
            if (level >= 4) Log.v(Agent.LOGCAT_TAG, message);
        }

        public void info(String message) {
            if (level >= 3) Log.i(Agent.LOGCAT_TAG, message);
        }

        public void warn(String message) {
            if (level >= 2) Log.w(Agent.LOGCAT_TAG, message);
        }

        public void error(String message) {
            if (level >= 1) Log.e(Agent.LOGCAT_TAG, message);
        }

        public void error(String message, Throwable cause) {
            if (level >= 1) Log.e(Agent.LOGCAT_TAG, message, cause);
        }

        public void setLevel(int level) {
            this.level = level;
        }
    }
}
