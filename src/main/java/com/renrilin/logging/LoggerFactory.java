/*
 * Creates a new Logger on every call, with or without a message prefix; nothing is cached.
 */
package com.renrilin.logging;

import org.jetbrains.annotations.NotNull;

public class LoggerFactory {

    @NotNull
    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz, null);
    }

    /**
     * @param prefix starts every message of the returned logger
     */
    @NotNull
    public static Logger getLogger(Class<?> clazz, String prefix) {
        return new Logger(clazz, prefix);
    }
}
