/*
 * Wraps Object.wait and Thread.sleep for callers that treat an interrupt as an early wake-up
 * rather than an error.
 */
package com.renrilin.lang;

/**
 * Waits and sleeps without a checked exception. An interrupt ends the pause early and is cleared, so a worker loop
 * that pauses again is not woken at once by the same interrupt.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Waits on the monitor for at most ms milliseconds, or until it is notified or the thread interrupted.
     */
    public static void wait(Object monitor, long ms) {
        // wait requires the monitor's lock, which this block takes; a ms of zero waits until
        // notified.
        synchronized (monitor) {
            try {
                monitor.wait(ms);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
        }
    }

    /**
     * Sleeps for ms milliseconds, or until the thread is interrupted.
     */
    public static void delay(long ms) {
        try {
            // A negative ms throws IllegalArgumentException, which is not caught here.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.interrupted();
        }
    }
}
