/*
 * Checks that a logger fetched from LoggerFactory before setLogger follows later setLogger calls
 * and passes setLevel to the logger in force.
 */
package com.nc.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class LoggerFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loggerFollowsSetLoggerAndItsLevel() throws Exception {
        File file = folder.newFile("agent.log");
        Logger logger = LoggerFactory.getLogger();

        LoggerFactory.setLogger(new FileLogger(file.getPath()));
        // At FileLogger's default 3, info is written and debug dropped; at 5 debug passes; at 1
        // warn is dropped and only error passes, with the cause's toString appended.
        logger.info("one");
        logger.debug("hidden");
        logger.setLevel(5);
        logger.debug("two");
        logger.setLevel(1);
        logger.warn("hidden");
        logger.error("three", new IllegalStateException("cause"));

        LoggerFactory.setLogger(new NullLogger());
        // NullLogger is now in force, so this line lands nowhere and the file keeps three lines.
        logger.error("nowhere");

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).endsWith("INFO one"));
        assertTrue(lines.get(1).endsWith("DEBUG two"));
        assertTrue(lines.get(2).endsWith("ERROR three java.lang.IllegalStateException: cause"));
    }
}
