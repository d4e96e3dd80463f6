/*
 * Hands out increasing longs from one atomic counter seeded with the startup millis times 65536. A
 * run started t ms later therefore begins 65536·t higher.
 */
package com.renrilin.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids unique within this JVM and, in practice, across runs: the start time in millis shifted left
 * by 16 bits, plus a counter.
 */
public class UniqueId {

    private static final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 16);

    public static long generateId() {
        return last.incrementAndGet();
    }
}
