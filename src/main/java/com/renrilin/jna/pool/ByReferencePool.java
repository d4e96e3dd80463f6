/*
 * Pools PointerByReference objects in a shared lock-free queue capped at MAX_POOLED, so that
 * native calls returning pointers through out-parameters can reuse their native cell.
 */
package com.renrilin.jna.pool;

import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reuses the native memory of {@link PointerByReference}s across calls. Take one with
 * {@link #getPointerByReference()} and close it (try-with-resources) to give it back, cleared.
 */
public final class ByReferencePool {

    private static final int MAX_POOLED = 16;

    private static final ConcurrentLinkedQueue<PointerByReferenceWrapper> POINTERS = new ConcurrentLinkedQueue<>();

    private ByReferencePool() {
    }

    public static PointerByReferenceWrapper getPointerByReference() {
        final PointerByReferenceWrapper pooled = POINTERS.poll();
        // An empty pool never blocks; a new wrapper is made instead.
        return pooled != null ? pooled : new PointerByReferenceWrapper();
    }

    public static final class PointerByReferenceWrapper extends PointerByReference implements AutoCloseable {

        private PointerByReferenceWrapper() {
        }

        /** Clears the value and returns this reference to the pool. */
        @Override
        public void close() {
            // Clearing first means a wrapper taken later never exposes a pointer from an earlier
            // call, even one that the size cap then drops.
            setValue(null);
            if (POINTERS.size() < MAX_POOLED) {
                POINTERS.offer(this);
            }
        }
    }
}
