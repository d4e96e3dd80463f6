/*
 * Attaches a message-only writer appender to one class's log4j core logger and raises that logger
 * to INFO. close detaches the appender and restores the earlier level, so the capture belongs in
 * try-with-resources around the code that logs.
 */
package com.renrilin.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

import java.io.StringWriter;

/** Collects the messages one class's logger writes at INFO and above, until closed. */
public class CapturedLog implements AutoCloseable {
    private final StringWriter text = new StringWriter();
    private final Appender appender = WriterAppender.createAppender(
            PatternLayout.newBuilder().withPattern("%m%n").build(), null, text, "captured", false, true);
    private final org.apache.logging.log4j.core.Logger logger;
    private final Level level;

    public CapturedLog(Class<?> clazz) {
        // The cast needs log4j-core as the logging implementation, and the earlier level is kept
        // so close can put it back.
        logger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(clazz);
        level = logger.getLevel();
        // The appender is started before it is attached, so it never receives an event while
        // stopped.
        appender.start();
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
    }

    public String text() {
        // Returns everything captured so far, one message per line.
        return text.toString();
    }

    @Override
    public void close() {
        logger.removeAppender(appender);
        logger.setLevel(level);
        appender.stop();
    }
}
