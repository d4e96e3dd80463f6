package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for collecting any work that needs to be processed.
 * <p>
 * This class collects work and pends the current background thread until work is found to process.  Work is found
 * in one of two collections.  Work queues with new work are added with the addNewWork call.  Completed work is
 * added with the addCompletedWork call.
 * </p>
 * <p>
 * This class is considered thread-safe.  Multiple threads can add new work or completed work.  Additionally a
 * single thread can consume the work.  Although not recommended, it is possible for multiple threads to consume work.
 * </p>
 *
 * @param <WdeSession> The WdeSession object types that will be created and consumed during work processing.
 * @param <WdeWork>    The type of the base 'work' object that will be assigned to the work.
 */
class WdeWorkToProcessCollector<WdeSession, WdeWork> {

    private static final Logger log = LoggerFactory.getLogger(WdeWorkToProcessCollector.class, "WDE::");
    /**
     * This is an upper bound on each idle wait, so the loop re-checks the collectors at least
     * every 100 ms.
     */
    private static final long DEFAULT_WAIT_TIME_MS = 100;

    private final String name;
    private final WdeWorkQueuesCollector<WdeSession, WdeWork> newWorkCollector;
    private final WdeCompletedWorkCollector<WdeSession, WdeWork> completedWorkCollector;
    /**
     * Permits count notifications: each add releases one and each wait consumes at most one.
     * Several adds between waits leave extra permits, so later waits return at once until
     * clearMoreWorkNotifications drains them.
     */
    private final Semaphore waitForWork;

    WdeWorkToProcessCollector(final String name) {
        this.name = name;
        this.newWorkCollector = new WdeWorkQueuesCollector<>();
        this.completedWorkCollector = new WdeCompletedWorkCollector<>();
        this.waitForWork = new Semaphore(0);
    }

    /**
     * The semaphore's starting permits decide how many initial waits return without blocking.
     */
    WdeWorkToProcessCollector(final String name, final Semaphore waitForWorkSemaphore) {
        this.name = name;
        this.newWorkCollector = new WdeWorkQueuesCollector<>();
        this.completedWorkCollector = new WdeCompletedWorkCollector<>();
        this.waitForWork = waitForWorkSemaphore;
    }

    /**
     * Waits for a notification of more work, unless work is already available.
     * <p>
     * If a notification is already pending, this method returns immediately rather than waiting.  Otherwise it
     * waits for the next notification, at most DEFAULT_WAIT_TIME_MS milliseconds.
     * </p>
     */
    void waitForWork() {
        try {
            // Pending items are checked first, so work already collected is handled without
            // waiting for a permit.
            final boolean newWork = isMoreWorkAvailable();
            // If there is no work available, we will wait for some more to come in
            if (!newWork) {

                log.trace("{}:: Waiting For Work", name);

                // Wait with a timeout so a missed notification can't block forever
                boolean success = waitForWork.tryAcquire(DEFAULT_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
                log.trace("{}:: Wait Notified: {}", name, success);
            }
        } catch (InterruptedException e) {
            // Not much to do in this case other than pop out and start iterating
            Thread.interrupted();
            log.trace("{}:: Interrupted", name, e);
        }
    }

    private boolean isMoreWorkAvailable() {
        return newWorkCollector.hasItems() || completedWorkCollector.hasItems();
    }

    void clearMoreWorkNotifications() {
        // Leftover permits are discarded, so the next wait blocks unless new work is released or
        // already collected.
        waitForWork.drainPermits();
    }

    /**
     * Adds the given work queue to the appropriate collector so it can be worked next.
     *
     * @param wdeWorkQueue The work queue that needs to have work processed.
     */
    void addNewWork(WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue) {
        Objects.requireNonNull(wdeWorkQueue, "Work Queue Must Not Be Null");
        // The item is added before the permit is released, so a thread woken by that permit finds
        // the item.
        this.newWorkCollector.add(wdeWorkQueue);
        notifyMoreWork();
    }

    /**
     * Adds the given completed work to the appropriate collector so it returned back to it's work queue.
     *
     * @param completedWork The completed work that should be returned to it's work queue now that work is complete.
     */
    void addCompletedWork(WdeUnitOfWork<WdeSession, WdeWork> completedWork) {
        this.completedWorkCollector.add(completedWork);
        notifyMoreWork();
    }

    void notifyMoreWork() {
        //Release one permit indicating a new event
        waitForWork.release();
    }

    WdeWorkQueuesCollector<WdeSession, WdeWork> getNewWorkCollector() {
        return newWorkCollector;
    }

    WdeCompletedWorkCollector<WdeSession, WdeWork> getCompletedWorkCollector() {
        return completedWorkCollector;
    }

}
