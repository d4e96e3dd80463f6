/*
 * Keeps diagnostic records of threads waiting to allocate. Each waiter calls start, then waitAgain
 * after each wake without success, and reset when it finishes, passing the handle start gave it.
 * The four parallel arrays share one index per slot, and a null thread name marks a free slot.
 * Every method synchronizes on the monitor, so toString sees each slot whole.
 */
package com.renrilin.nio;

/**
 * Records the threads waiting for memory in a fixed number of slots, so a pool's toString tells who waits, for how
 * many bytes, since when and how often woken. A wait started while every slot is taken is not recorded: its handle
 * is -1, which waitAgain and reset ignore.
 */
public class WaitMonitor {

    private static final int NOT_RECORDED = -1;

    private final String[] threads;
    private final int[] lengths;
    private final long[] startTimes;
    private final int[] wakeups;

    public WaitMonitor(int slots) {
        this.threads = new String[slots];
        this.lengths = new int[slots];
        this.startTimes = new long[slots];
        this.wakeups = new int[slots];
    }

    /**
     * @return the handle of the wait, for waitAgain and reset
     */
    public synchronized int start(int length) {
        // Takes the lowest free slot. Wakeups is cleared because the slot may hold a count from an
        // earlier waiter.
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] == null) {
                threads[i] = Thread.currentThread().getName();
                lengths[i] = length;
                startTimes[i] = System.currentTimeMillis();
                wakeups[i] = 0;
                return i;
            }
        }
        // With all slots full the wait goes untracked; waitAgain and reset then do nothing, and
        // toString leaves it out.
        return NOT_RECORDED;
    }

    /** The waiter was woken without getting memory and waits again. */
    public synchronized void waitAgain(int handle) {
        if (handle >= 0 && handle < threads.length) {
            wakeups[handle]++;
        }
    }

    /** The wait has ended: its slot is free again. */
    public synchronized void reset(int handle) {
        if (handle >= 0 && handle < threads.length) {
            // Only the name is cleared; the other arrays keep stale values until start reuses the
            // slot.
            threads[handle] = null;
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder b = new StringBuilder("WaitMonitor[");
        long now = System.currentTimeMillis();
        String sep = "";
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                // For example, a thread that waited 1500 ms for 4096 bytes and was woken twice is
                // printed as "name waits for 4096 bytes since 1500 ms, woken 2 times".
                b.append(sep).append(threads[i]).append(" waits for ").append(lengths[i]).append(" bytes since ")
                        .append(now - startTimes[i]).append(" ms, woken ").append(wakeups[i]).append(" times");
                sep = "; ";
            }
        }
        return b.append("]").toString();
    }
}
