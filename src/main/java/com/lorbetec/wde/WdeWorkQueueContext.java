package com.lorbetec.wde;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * All of the context associated with a WorkQueue. This context is provided to the WorkQueue.
 */
class WdeWorkQueueContext<WdeSession, WdeWork> {
    private final WdeWorkToProcessCollector<WdeSession, WdeWork> workToProcessCollector;
    private final IClock clock;
    private final IWdeUnitOfWorkFactory<WdeSession, WdeWork> unitOfWorkFactory;
    /**
     * ArrayDeque is not thread-safe and nothing here locks it. markWorkQueueForRemoval is reached
     * from finishShutdown while only that queue's own lock is held.
     */
    private final Queue<WdeWorkQueue<WdeSession, WdeWork>> workQueuesMarkedForRemoval = new ArrayDeque<>(50);
    private final String wdeName;

    /**
     * Constructor
     * @param wdeName the name of the WDE this is part of
     */
    WdeWorkQueueContext(WdeWorkToProcessCollector<WdeSession, WdeWork> workToProcessCollector, IWdeUnitOfWorkFactory<WdeSession, WdeWork> unitOfWorkFactory, IClock clock, String wdeName) {
        this.workToProcessCollector = workToProcessCollector;
        this.clock = clock;
        this.unitOfWorkFactory = unitOfWorkFactory;
        this.wdeName = wdeName;
    }

    IClock getClock() {
        return clock;
    }

    /**
     * Notifies The WDE There Is (More) Work To Process.
     *
     * @param wdeWorkQueue the work queue with work
     */
    void notifyMoreWork(WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue) {
        // Called by WdeWorkQueue while it holds its queue lock.
        workToProcessCollector.addNewWork(wdeWorkQueue);
    }

    /**
     * Marks the work queue for removal.
     * 
     * @param workQueue the work queue to remove
     */
    void markWorkQueueForRemoval(WdeWorkQueue<WdeSession, WdeWork> workQueue) {
        // Queues are not deduplicated, so a queue marked twice is handed to the consumer twice.
        workQueuesMarkedForRemoval.add(workQueue);
    }
    
    /**
     * Drains This Context Of Work Queues Marked For Removal.  Sending those queues available to the work queue consumer.  Work queues are removed when they are finished with shutdown state.
     * 
     * @param workQueueConsumer the consumer to receive work queues marked for removal.
     */
    void drainWorkQueuesMarkedForRemovalTo(Consumer<WdeWorkQueue<WdeSession, WdeWork>> workQueueConsumer) {  
        WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue;
        
        // Queues are handed over in the order they were marked; a queue marked by the consumer
        // during this loop is drained too.
        while ((wdeWorkQueue = workQueuesMarkedForRemoval.poll()) != null) {
            workQueueConsumer.accept(wdeWorkQueue);
        }
    }

    void onWorkComplete(WdeUnitOfWork<WdeSession, WdeWork> unitOfWork) {
        this.workToProcessCollector.addCompletedWork(unitOfWork);
    }

    IWdeUnitOfWorkFactory<WdeSession, WdeWork> getUnitOfWorkFactory() {
        return unitOfWorkFactory;
    }

    String getWdeName() {
        return wdeName;
    }


}
