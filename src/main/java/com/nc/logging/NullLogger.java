/*
 * Discards every message and ignores setLevel; set through LoggerFactory.setLogger it silences all
 * logging, as LoggerFactoryTest checks.
 */
package com.nc.logging;

/**
 * Writes nothing.
 */
public class NullLogger implements Logger {
    public void debug(String message) { }

    public void verbose(String message) { }

    public void info(String message) { }

    public void warn(String message) { }

    public void error(String message) { }

    public void error(String message, Throwable cause) { }

    public void setLevel(int level) { }
}
