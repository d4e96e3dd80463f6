/*
 * Marks threads as engine threads through a thread-local flag that is false by default, so
 * engine-only methods fail fast with IllegalStateException on any other thread.
 */
package com.lorbetec.wde;

import com.google.common.base.Preconditions;

class WdeThreadChecker {

    private static final ThreadLocal<Boolean> isWDEThread = ThreadLocal.withInitial(() -> false);

    static void setWDEThread() {
        isWDEThread.set(true);
    }

    static void verifyWDEThread() {
        Preconditions.checkState(isWDEThread.get(),
                "Method must run in work distribution engine thread.  Current thread: '%s'",
                Thread.currentThread().getName());
    }
}
