/*
 * Timer that starts when it is constructed. Once stop is recorded, the elapsed time is frozen.
 */
package com.renrilin.utils;

import java.io.Serializable;

/**
 * Measures elapsed wall-clock time in milliseconds from its creation until {@link #stop()}.
 */
public class Stopwatch implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long start = System.currentTimeMillis();
    /**
     * -1 marks a watch that has not been stopped yet.
     */
    private long stop = -1;

    /** @return the milliseconds since creation, or until stop() once it was called */
    public long getElapsed() {
        return (stop < 0 ? System.currentTimeMillis() : stop) - start;
    }

    /** Stops the watch (the first call counts) and returns the elapsed milliseconds. */
    public long stop() {
        // Later calls keep the first stop time, so repeated stop() calls return the same value.
        if (stop < 0) {
            stop = System.currentTimeMillis();
        }
        return getElapsed();
    }
}
