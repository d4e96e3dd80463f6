/*
 * Holds one group's pending units of work in a queue and caps how many of them may be handed to
 * the shared executor at once. The order of calls is: peek with getNextUnitOfWork, submit the
 * unit, then call unitOfWorkSubmitted to dequeue it and count it in process. Later,
 * decrementAssignedThread releases the slot and counts the unit as processed. The predicate
 * decides which work belongs here, and the thread limit is compared with the in-process count, not
 * with the executor's active threads.
 */
package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import java.util.function.Predicate;

/**
 * Defines a group of work.
 *
 */
@SuppressWarnings("WeakerAccess")
class WdeWorkGroup<WdeSession, WdeWork> implements IWdeWorkGroup {

    private static final Logger log = LoggerFactory.getLogger(WdeWorkGroup.class, "WDE::");

    private final WdeUnitOfWorkQueue<WdeSession, WdeWork> unitOfWorkQueue;
    private final Predicate<WdeWorkInfo<WdeWork>> isWorkInGroupPredicate;
    private final WdeWorkExecutor<WdeSession, WdeWork> workExecutor;
    private final String name;
    private final String internalName;

    /**
     * Counts units that have been submitted but not yet released. getNextUnitOfWork compares it
     * with threadLimit.
     */
    private volatile int totalInProcess;
    private volatile int threadLimit;
    /**
     * Counts units released through decrementAssignedThread, which the report shows as processed.
     */
    private long totalSubmitted;


    /**
     * Take in a predicate that defines the work associated with the work group
     */
    WdeWorkGroup(String name,
                 String internalName,
                 WdeWorkExecutor<WdeSession, WdeWork> workExecutor,
                 Predicate<WdeWorkInfo<WdeWork>> isWorkInGroupPredicate,
                 int threadLimit) {
        this.name = name;
        this.internalName = internalName;
        this.workExecutor = workExecutor;
        this.isWorkInGroupPredicate = isWorkInGroupPredicate;
        this.threadLimit = threadLimit;
        this.unitOfWorkQueue = new WdeUnitOfWorkQueue<>();
    }


    WdeWorkExecutor<WdeSession, WdeWork> getWorkExecutor() {
        return workExecutor;
    }

    @Override
    public int getThreadLimit() {
        return threadLimit;
    }

    void setThreadLimit(int newThreadLimit) {
        int maxThreads = getWorkExecutor().getMaxThreads();
        // Only the upper bound is checked: a limit of 3 on an executor capped at 8 passes, and 9
        // throws. Lowering the limit below the in-process count does not stop running work;
        // getNextUnitOfWork simply returns null until enough units are released.
        Preconditions.checkArgument(newThreadLimit <= maxThreads, "Work group thread limit must not exceed size of executor thread pool");

        int currentThreadLimit = this.threadLimit;
        this.threadLimit = newThreadLimit;

        log.info("{}:: Thread limit for work group changed from {} to {}",
            internalName,
            currentThreadLimit,
            threadLimit);
    }

    void decrementAssignedThread() {
        assert totalInProcess > 0 : "Decrement would put the number of assigned threads below zero";
        totalInProcess--;
        totalSubmitted++;
    }

    void addUnitOfWork(WdeUnitOfWork<WdeSession, WdeWork> unitOfWork) {
        unitOfWork.setWorkGroup(this);
        unitOfWorkQueue.add(unitOfWork);
    }

    @Override
    public int getTotalPending() {
        return unitOfWorkQueue.getSize();
    }

    @Override
    public int getTotalInProcess() {
        return totalInProcess;
    }


    WdeUnitOfWork<WdeSession, WdeWork> getNextUnitOfWork() {
        // Quick peek at total assigned prior to looking into the queue.
        if (totalInProcess >= threadLimit) {
            // No available threads currently.  No need to get next job.
            return null;
        }
        // Peeks without removing, so repeated calls return the same unit until unitOfWorkSubmitted
        // removes it. With a limit of 2 and 2 units in process, the method returns null before
        // touching the queue.
        return unitOfWorkQueue.peekNext();
    }

    void unitOfWorkSubmitted(WdeUnitOfWork<WdeSession, WdeWork> unitOfWork) {
        this.totalInProcess++;
        unitOfWorkQueue.removeNext(unitOfWork);
    }


    @Override
    public String getName() {
        return name;
    }

    boolean canHandle(WdeWorkInfo<WdeWork> workInfo) {
        return isWorkInGroupPredicate.test(workInfo);
    }

    void populateInternalReport(StringBuilder stringBuilder, WdeReportLevel wdeReportLevel) {
        if (WdeReportLevel.UNCLEAN_ONLY.equals(wdeReportLevel)) {
            // Under UNCLEAN_ONLY, a group with nothing queued and nothing in process writes
            // nothing.
            if (unitOfWorkQueue.getSize() == 0 && totalInProcess == 0) return;
        }

        stringBuilder.append("\n-----").append(name).append("-----")
            .append("\n  Work Queued: ").append(unitOfWorkQueue.getSize())
            .append("\n  Total Work In Process: ").append(totalInProcess)
            .append("\n  Total Work Processed: ").append(totalSubmitted)
            .append("\n  Work Executor: ");

        if (workExecutor == null) {
            stringBuilder.append("None Assigned");
        } else {
            stringBuilder.append(workExecutor.getName());
        }
    }

    @Override
    public long getLastTimeWorkCompletedForNextUnitOfWorkQueue() {
        WdeUnitOfWork<WdeSession, WdeWork> nextUnitOfWork = getNextUnitOfWork();
        // Zero means there is no candidate, either because the queue is empty or because the
        // thread limit is reached.
        if (nextUnitOfWork == null) return 0;
        return nextUnitOfWork.getLastTimeWorkCompletedForWorkQueue();
    }
}
