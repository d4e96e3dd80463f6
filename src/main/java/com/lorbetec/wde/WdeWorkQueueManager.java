package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Implementation of the IWdeWorkQueueManager interface.
 * <p>
 * This class performs the role of managing all the work queues currently registered with the WdeEngine.  It serves the
 * purpose of creating new work queues, shutting down queues and providing visibility to all the queues for other
 * purposes like reporting.
 * </p>
 * <p>
 * The class also has a function for shutting down all the registered queues.  During shutdown, the class will tell the
 * registered queues to shutdown and will then wait for them to complete.  This queue manager may be used again later
 * after the queues have shutdown.
 * </p>
 *
 * @param <WdeSession> The WdeSession object types that will be created and consumed during work processing.
 * @param <WdeWork>    The type of the base 'work' object that will be assigned to the work.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
class WdeWorkQueueManager<WdeSession, WdeWork> implements IWdeWorkQueueManager {

    private static final Logger log = LoggerFactory.getLogger(WdeWorkQueueManager.class, "WDE::");

    // The set of work queues; this set includes queues in any state from open to closing
    private final Set<WdeWorkQueue<WdeSession, WdeWork>> registeredWorkQueueSet = new HashSet<>();
    private final String name;
    private final WdeState wdeState;
    private final WdeWorkQueueFactory<WdeSession, WdeWork> wdeWorkQueueFactory;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Non-null only while shutdownQueues is waiting for queues to close; createWorkQueue rejects
     * new queues during that time. It is volatile because shutdownQueues reads and clears it
     * outside the lock. Its count of one is released by removeWorkQueue when the last queue is
     * removed.
     */
    private volatile CountDownLatch allQueuesShutdownCompleteLatch;

    WdeWorkQueueManager(final WdeState wdeState,
                        WdeWorkQueueFactory<WdeSession, WdeWork> wdeWorkQueueFactory,
                        final IWdeListener wdeListener) {
        this.name = wdeState.getInternalName() + "::QUEMGR";
        this.wdeState = wdeState;
        this.wdeWorkQueueFactory = wdeWorkQueueFactory;
        // This call comes after every field is assigned, so the listener sees a fully initialised
        // manager.
        wdeListener.onWdeWorkQueueManagerCreate(wdeState, this);
    }

    /**
     * Create and register a new work queue.
     *
     * @param wdeName               The name of the WDE
     * @param queueName             The name of the queue
     * @param wdeSession            The WDE session to which the queue belongs.
     * @param wdeWorkQueueContext   The queue context
     * @param backpressureListener  The back pressure listener that will be notified when back-pressure changes for the queue.
     * @return The newly minted WdeWorkQueue instance if creation successful.
     */
    public WdeWorkQueue<WdeSession, WdeWork> createWorkQueue(final String wdeName,
                                                             final String queueName,
                                                             WdeSession wdeSession,
                                                             final WdeWorkQueueContext<WdeSession, WdeWork> wdeWorkQueueContext,
                                                             final Consumer<Boolean> backpressureListener) {
        // Lock so changes can't occur during shutdown
        lock.lock();
        try {
            // New queues are refused during shutdown. If one were added after the shutdown signal
            // went out, it would never be told to shut down, and the latch could wait until its
            // timeout.
            if (allQueuesShutdownCompleteLatch != null) {
                throw new RuntimeException("Unable to create work queue when in the process of shutting down");
            }
            final WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue = wdeWorkQueueFactory.createWorkQueue(
                    wdeName,
                    queueName,
                    wdeWorkQueueContext,
                    wdeSession,
                    backpressureListener);
            // The queue is registered under the lock, so a later shutdownQueues will include it in
            // its shutdown signal.
            registeredWorkQueueSet.add(wdeWorkQueue);
            return wdeWorkQueue;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Retrieve the count of work queues currently active.
     *
     * @return The count of existing queues.
     */
    @Override
    public int getQueueCount() {
        // Lock so changes can't occur during shutdown
        lock.lock();
        try {
            // The count covers every registered queue, including queues that are closing but not
            // yet removed.
            return registeredWorkQueueSet.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes a work queue that is already closed.  Attempting to remove an open queue will result in unintended
     * consequences.
     *
     * @param wdeWorkQueue The queue to remove.
     */
    public void removeWorkQueue(WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue) {
        // Lock so changes can't occur during shutdown
        lock.lock();
        try {
            // A false result means the queue was already removed. Returning here makes sure
            // destroy and the latch check run at most once for each registration.
            boolean exists = registeredWorkQueueSet.remove(wdeWorkQueue);
            if (!exists) {
                // This implies someone else removed it already
                return;
            }
            wdeWorkQueue.destroy();
            // If in the process of shutting down and there are no more queues we are done
            if (allQueuesShutdownCompleteLatch != null && registeredWorkQueueSet.isEmpty()) {
                // Only the removal that empties the set releases the latch. Extra countDown calls
                // on a latch already at zero have no effect.
                allQueuesShutdownCompleteLatch.countDown();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Populates the internal report StringBuilder with details about the current work queues.
     *
     * @param sb The StringBuilder on which to place any work queue info.
     * @param wdeReportLevel The report level that indicates the level of detail requested for the report.
     */
    public void populateInternalReport(final StringBuilder sb, final WdeReportLevel wdeReportLevel) {
        // Can't change queues if building report for consistency
        lock.lock();
        try {
            // If the queues write nothing, the header is removed again. For example, a builder of
            // length 10 grows to 31 after the 21-character header. If it is still 31 after the
            // loop, it is cut back to 10.
            final int startLength = sb.length();
            sb.append("\n\n>>>>Work Queues<<<<");
            final int itemsStartLength = sb.length();
            for (WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue : registeredWorkQueueSet) {
                wdeWorkQueue.populateInternalReport(sb, wdeReportLevel);
            }
            // If we didn't add anything to the report, roll it back.
            if (itemsStartLength == sb.length()) {
                sb.setLength(startLength);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Attempts to safely shutdown all work queues.
     * <p>
     * This method will signal shutdown on all work queues before waiting for them to complete.
     * </p>
     * @param timeout Maximum time to wait for all queues to shutdown
     * @param unit Time units to indicate how to interpret the provided timeout
     * @return Whether all queues have successfully shutdown.  True if all have shutdown; false if timed out.
     * @throws InterruptedException If the call is interrupted, see {@link CountDownLatch#await(long, TimeUnit)}
     */
    public boolean shutdownQueues(final long timeout, final TimeUnit unit) throws InterruptedException {
        log.info("{}:: Shutting down work queues...", name);
        lock.lock();
        try {
            // Only signal shutdown when running and there are queues to shut down
            if (wdeState.isRunning() && !registeredWorkQueueSet.isEmpty()) {
                allQueuesShutdownCompleteLatch = new CountDownLatch(1);
                // Each queue gets its shutdown signal while the lock is held. Because the lock is
                // reentrant, a removeWorkQueue call made on this same thread during shutdown still
                // proceeds.
                registeredWorkQueueSet.forEach(WdeWorkQueue::shutdown);
            }
        } finally {
            lock.unlock();
        }
        // The wait happens outside the lock. removeWorkQueue needs the lock to release the latch,
        // so waiting while holding it would always time out.
        if (allQueuesShutdownCompleteLatch != null) {
            try {
                boolean success = allQueuesShutdownCompleteLatch.await(timeout, unit);
                if (success) {
                    log.info("{}:: Work queues shut down.", name);
                    return true;
                } else {
                    log.info("{}:: Timed out shutting down work queues.", name);
                    return false;
                }
            } finally {
                // The latch is cleared on success, on timeout and on interrupt, so the manager
                // accepts new queues again. Queues that have not finished closing stay registered.
                allQueuesShutdownCompleteLatch = null;
            }
        } else {
            log.info("{}:: Found No Work Queues To Shutdown.", name);
            return true;
        }
    }

    /**
     * Gets the current metrics for the registered work queues.
     * <p>
     * This method calculates the metrics for all the work queues currently registered with the engine.  It collects the
     * total work count and the total work size of each queue.
     * </p>
     * @return A WdeWorkQueueMetrics containing the work count metrics and the work size metrics.
     */
    @Override
    public WdeWorkQueueMetrics getWorkQueueMetrics() {
        lock.lock();
        try {
            WdeMetrics workCountMetrics = new WdeMetrics();
            WdeMetrics workSizeMetrics = new WdeMetrics();
            for (final WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue : registeredWorkQueueSet) {
                final WdeWorkQueue.WorkCounts workCounts = wdeWorkQueue.getWorkCounts();
                // One value is added per registered queue. With no queues, both metrics hold no
                // values.
                workCountMetrics.addValue(workCounts.getTotalCount()); // Count metrics for each queue
                workSizeMetrics.addValue(workCounts.getTotalSize());  // Size metrics for each queue
            }
            return new WdeWorkQueueMetrics(workCountMetrics, workSizeMetrics);
        } finally {
            lock.unlock();
        }
    }

}
