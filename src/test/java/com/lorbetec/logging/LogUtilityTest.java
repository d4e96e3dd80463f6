/*
 * Checks LogUtility's isDebugOrDev and isTraceOrDev against logger levels set through log4j's
 * Configurator and against the dev environment flag. The dev case uses a class loader that defines
 * LogUtility itself and delegates every other class to its parent.
 */
package com.lorbetec.logging;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class LogUtilityTest {

    private final Logger log = LoggerFactory.getLogger(LogUtilityTest.class);

    // W7
    @Test
    void followsTheLoggerLevelOutsideDevAndJunit() {
        // Skips rather than fails when the run is already dev or junit, because the test expects
        // false answers at INFO.
        assumeFalse(SystemProperties.isDevEnv() || SystemProperties.isJunitEnv());
        // Levels are set on the logger named after this class, the name the log field was created
        // with.
        Configurator.setLevel(LogUtilityTest.class.getName(), Level.INFO);
        assertFalse(LogUtility.isDebugOrDev(log));
        assertFalse(LogUtility.isTraceOrDev(log));
        Configurator.setLevel(LogUtilityTest.class.getName(), Level.DEBUG);
        assertTrue(LogUtility.isDebugOrDev(log));
        assertFalse(LogUtility.isTraceOrDev(log));
        Configurator.setLevel(LogUtilityTest.class.getName(), Level.TRACE);
        assertTrue(LogUtility.isTraceOrDev(log));
    }

    @Test
    void devEnvironmentAnswersTrueWhateverTheLevel() throws Exception {
        // Keeps the previous value so the finally block can restore it.
        String old = System.setProperty(SystemProperties.ENV, "dev");
        Configurator.setLevel(LogUtilityTest.class.getName(), Level.INFO);
        // Location of LogUtility's compiled class, so the fresh loader reads the same class file.
        URL classes = LogUtility.class.getProtectionDomain().getCodeSource().getLocation();
        // The flags are read when the class loads, so a fresh copy of it is loaded with the property set.
        try (URLClassLoader fresh = new URLClassLoader(new URL[]{classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class, Logger included, comes from the parent, so getMethod with
                // Logger.class matches and log can be passed in.
                if (!name.equals(LogUtility.class.getName())) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    // Reusing a class already defined here avoids defining LogUtility twice in one
                    // loader, which would throw LinkageError.
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            Class<?> devCopy = fresh.loadClass(LogUtility.class.getName());
            // Confirms that a separate copy was loaded, not the one already initialised without
            // the flag.
            assertNotSame(LogUtility.class, devCopy);
            for (String method : new String[]{"isDebugOrDev", "isTraceOrDev"}) {
                Method m = devCopy.getMethod(method, Logger.class);
                assertEquals(true, m.invoke(null, log), method);
            }
        } finally {
            // Restores or clears the flag so later tests see the environment they started with.
            if (old == null) System.clearProperty(SystemProperties.ENV);
            else System.setProperty(SystemProperties.ENV, old);
        }
    }
}
