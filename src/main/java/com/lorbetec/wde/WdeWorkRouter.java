package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * A router class that takes any new work and completed work found in the work collectors and routes it to the appropriate work group.
 * <p>
 * This class will get the new work queues from the collector and pull work from them to send to the appropriate WdeWorkGroup. It will also
 * gather completed work from the collector and release the threads assigned in the work groups.
 * </p>
 * <p>
 * In general, the work router should only be used by a single thread.
 * </p>
 * @param <WdeSession> The WdeSession object types that will be created and consumed during work processing.
 * @param <WdeWork>    The type of the base 'work' object that will be assigned to the work.
 */
class WdeWorkRouter<WdeSession, WdeWork> {

    private final static Logger log = LoggerFactory.getLogger(WdeWorkRouter.class, "WDE::");

    private final WdeWorkToProcessCollector<WdeSession, WdeWork> workToProcessCollector;
    private final WdeWorkGroupManager<WdeSession, WdeWork> workGroupManager;

    WdeWorkRouter(final WdeWorkToProcessCollector<WdeSession, WdeWork> workToProcessCollector,
                  final WdeWorkGroupManager<WdeSession, WdeWork> workGroupManager) {
        this.workToProcessCollector = workToProcessCollector;
        this.workGroupManager = workGroupManager;
    }

    /**
     * Routes any new and completed work from the collectors to the appropriate work group.
     * <p>
     * Work queues with new work are viewed to see if work is in progress.  If not, get the next
     * item of work from the queue and provide it to the appropriate work group.
     * </p>
     * <p>
     * It is possible for the work queue to have no work if certain races occur, so when the next work is fetched
     * from a work queue, it should not be assumed that there is work.
     * </p>
     * @return The count of work items routed.
     */
    int routeCollectedWork() {
        int totalWorkRouted;

        // Route new work first, then completed work
        totalWorkRouted = routeNewWork();
        totalWorkRouted += routeCompletedWork();
        return totalWorkRouted;
    }

    /**
     * Routes any new work for work queues that added new work.
     *
     * @return The count of work items routed.
     */
    private int routeNewWork() {
        final WdeWorkQueuesCollector<WdeSession, WdeWork> newWorkCollector = workToProcessCollector.getNewWorkCollector();
        // For each work queue without work in progress, route its next work
        return newWorkCollector.drainTo(workQueue -> {
            final WdeMaintainedWorkStateForWorkQueue wdeMaintainedWorkStateForWorkQueue = workQueue.getWdeMaintainedWorkStateForWorkQueue();
            // Queues that already have work in flight are skipped, keeping at most one unit per
            // queue in progress. Their next work is routed when the completed unit comes back
            // through routeCompletedWork.
            if (!wdeMaintainedWorkStateForWorkQueue.isWorkInProgress()) {
                routeNextWorkToGroup(workQueue);
            }
        });
    }

    /**
     * Routes all completed work that is ready to be finished up.
     * <p>
     * Completed work is consumed, returning any threads used to the work group for use again.
     * The work queue that owns the work is also notified that work is complete, at which point
     * the next work of that queue is routed.
     * </p>
     *
     * @return The count of work items routed.
     */
    private int routeCompletedWork() {
        final WdeCompletedWorkCollector<WdeSession, WdeWork> completedWorkCollector = workToProcessCollector.getCompletedWorkCollector();
        return  completedWorkCollector.drainTo(unitOfWork -> {
            final WdeWorkGroup<WdeSession, WdeWork> workGroup = unitOfWork.getWorkGroup();
            // The thread slot is released before the queue is notified and its next work routed,
            // so the group has capacity when that work arrives.
            workGroup.decrementAssignedThread();
            final WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue = unitOfWork.getUnitOfWorkContext().getWdeWorkQueue();
            wdeWorkQueue.workComplete(unitOfWork);
            // This runs whether or not the queue is marked in progress. It either marks the next
            // unit in progress or clears the mark when the queue is empty.
            routeNextWorkToGroup(wdeWorkQueue);
        });
    }

    /**
     * Routes the next unit of work from the work queue to the appropriate work group.
     * <p>
     * This method gets the next unit of work from the work queue.  For normal work, its WorkInfo is used to
     * determine the work group.  Otherwise, or if that fails, the default work group is used.  Finally, the
     * unit of work is given to the work group for processing.
     * </p>
     * @param wdeWorkQueue The work queue to consume next work from and provide to a work group for processing.
     */
    private void routeNextWorkToGroup(final WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue) {

        // Might have a work queue that had nothing to process; it will be checked again when work is completed.
        final WdeMaintainedWorkStateForWorkQueue wdeMaintainedWorkStateForWorkQueue = wdeWorkQueue.getWdeMaintainedWorkStateForWorkQueue();
        final WdeUnitOfWork<WdeSession, WdeWork> nextUnitOfWork = wdeWorkQueue.getNextUnitOfWork();
        // Clearing the mark here lets the next addNewWork for this queue route again through
        // routeNewWork.
        if (nextUnitOfWork == null) {
            // Mark no work available as queue is empty; we'll need to check the work queue again after
            // work completes for any potential future work.
            wdeMaintainedWorkStateForWorkQueue.clearWorkInProgress();
            return;
        }
        // Mark work in progress for this queue
        wdeMaintainedWorkStateForWorkQueue.markWorkInProgress();

        //Since definitely have work, we will have a work group to assign work to
        WdeWorkGroup<WdeSession, WdeWork> workGroup = null;
        // Only normal work carries WorkInfo. Every other kind of unit goes straight to the default
        // group.
        if (nextUnitOfWork instanceof WdeNormalWork<WdeSession, WdeWork> wdeNormalWork) {
            //Try to get work group from the work's WorkInfo
            final WdeWorkInfo<WdeWork> workInfo = wdeNormalWork.getWorkInfo();
            try {
                // An exception is logged rather than thrown, so one bad WorkInfo cannot stop the
                // router loop. A null result falls back to the default group the same way.
                workGroup = workGroupManager.getWorkGroupForWork(workInfo);
            } catch (Exception e) {
                //In case an exception occurs getting the proper WorkGroup
                log.error("Failure while trying to determine work group for work.  Using Default Work Group.", e);
            }
        }
        // If failed to get normal work work-group or in the process was NULL, get default
        if (workGroup == null) {
            workGroup = workGroupManager.getDefaultWorkGroup();
        }

        // Send work to proper worker group
        workGroup.addUnitOfWork(nextUnitOfWork);
    }

}
