/*
 * Holds close, a static helper that closes a stream or other resource without a checked exception.
 */
package com.renrilin.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    /** Closes quietly: a null is skipped and a failure to close is ignored. */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                // Only IOException is caught, so a RuntimeException from close still propagates.
                c.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
