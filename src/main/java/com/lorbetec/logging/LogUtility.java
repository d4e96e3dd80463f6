package com.lorbetec.logging;

import com.renrilin.logging.Logger;
import com.renrilin.utils.SystemProperties;

public class LogUtility {

    /**
     * Both flags are read once at class load; later property changes are ignored.
     */
    private static final boolean isDev = SystemProperties.isDevEnv();
    private static final boolean isJunit = SystemProperties.isJunitEnv();

    /**
     * Return true if the JVM is running in the development environment or the log level is DEBUG. If this is true
     * some more expensive tracing (like stack traces) can be cheaply added.
     *
     * @return true if debug or dev
     */
    public static boolean isDebugOrDev(Logger logger) {
        // In dev or JUnit runs this is always true, whatever the logger level.
        return logger.isDebugEnabled() || isDev || isJunit;
    }

    /**
     * Return true if the JVM is running in the development environment or the log level is TRACE. If this is true
     * some more expensive tracing (like stack traces) can be cheaply added.
     *
     * @return true if trace or dev
     */
    public static boolean isTraceOrDev(Logger logger) {
        return logger.isTraceEnabled() || isDev || isJunit;
    }

}
