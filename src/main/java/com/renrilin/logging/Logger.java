/*
 * Forwards leveled messages to a log4j 2 logger, checking the level before any formatting so that
 * a disabled level costs only the check. The public level methods all funnel into a private log
 * that pulls a trailing Throwable out of the arguments, while the WithStack variants log at one
 * level and attach the stack only when a finer level is also on.
 */
package com.renrilin.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Thin wrapper over a log4j 2 logger. Messages use {} placeholders; a Throwable passed after the
 * last placeholder argument is logged as the stack. An optional prefix starts each message.
 */
public class Logger {

    private final org.apache.logging.log4j.Logger delegate;
    private final String prefix;

    Logger(Class<?> clazz, String prefix) {
        this.delegate = LogManager.getLogger(clazz);
        // A null prefix becomes empty, so the concatenation never prints "null".
        this.prefix = prefix == null ? "" : prefix;
    }

    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public void trace(String msg, Object... args) {
        log(Level.TRACE, msg, args);
    }

    public void debug(String msg, Object... args) {
        log(Level.DEBUG, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARN, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.ERROR, msg, args);
    }

    /**
     * Unlike the level methods, this one does not fill {} placeholders in msg.
     */
    public void log(Level level, String msg, Throwable t) {
        if (delegate.isEnabled(level)) {
            delegate.log(level, prefix + msg, t);
        }
    }

    /** Logs a message that spans lines, starting it on a line of its own. */
    public void infoWithNewlines(String msg) {
        if (delegate.isInfoEnabled()) {
            // The prefix sits on the first line and msg starts on the next.
            delegate.info(prefix + System.lineSeparator() + msg);
        }
    }

    /** Logs at INFO, with the stack of {@code t} only when DEBUG is on. */
    public void infoWithDebugStack(String msg, Throwable t, Object... args) {
        withStack(Level.INFO, Level.DEBUG, msg, t, args);
    }

    /** Logs at WARN, with the stack of {@code t} only when DEBUG is on. */
    public void warnWithDebugStack(String msg, Throwable t, Object... args) {
        withStack(Level.WARN, Level.DEBUG, msg, t, args);
    }

    /** Logs at DEBUG, with the stack of {@code t} only when TRACE is on. */
    public void debugWithTraceStack(String msg, Throwable t, Object... args) {
        withStack(Level.DEBUG, Level.TRACE, msg, t, args);
    }

    private void withStack(Level level, Level stackLevel, String msg, Throwable t, Object... args) {
        if (delegate.isEnabled(level)) {
            String text = prefix + ParameterizedMessage.format(msg, args);
            // With stackLevel off, only the message is logged: infoWithDebugStack with DEBUG off
            // drops t.
            delegate.log(level, text, delegate.isEnabled(stackLevel) ? t : null);
        }
    }

    private void log(Level level, String msg, Object... args) {
        if (!delegate.isEnabled(level)) {
            return;
        }
        Throwable t = null;
        // Only the last argument is checked: warn("failed {}", path, e) logs "failed " followed by
        // path, along with e's stack, because there is no second placeholder for e.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        delegate.log(level, prefix + ParameterizedMessage.format(msg, args), t);
    }
}
