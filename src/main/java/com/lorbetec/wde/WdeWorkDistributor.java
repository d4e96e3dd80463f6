/*
 * Submits pending work from work groups to their executors in one pass. Every group goes into a
 * min-heap keyed by its getLastTimeWorkCompletedForNextUnitOfWorkQueue value, lowest first, and
 * every executor goes into a set of usable executors. The lowest group submits one unit and, if it
 * did, goes back into the heap under its new key; the pass ends when no group can submit. Both
 * collections are empty when distributeWork returns, so each call starts from the current groups.
 */
package com.lorbetec.wde;

import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

class WdeWorkDistributor<WdeSession, WdeWork> {
    private final WdeWorkGroupManager<WdeSession, WdeWork> workGroupManager;
    private final PriorityQueue<WdeWorkGroup<WdeSession, WdeWork>> workGroupEvaluationQueue;
    private final Set<WdeWorkExecutor<WdeSession, WdeWork>> workExecutorSet;

    WdeWorkDistributor(final WdeWorkGroupManager<WdeSession, WdeWork> workGroupManager) {
        this.workGroupManager = workGroupManager;
        this.workGroupEvaluationQueue = new PriorityQueue<>(10, Comparator.comparingLong(WdeWorkGroup::getLastTimeWorkCompletedForNextUnitOfWorkQueue));
        this.workExecutorSet = new HashSet<>();
    }

    void distributeWork() {
        workGroupManager.forEachWorkGroup(workGroup -> {
            workGroupEvaluationQueue.add(workGroup);
            workExecutorSet.add(workGroup.getWorkExecutor());
        });
        WdeWorkGroup<WdeSession, WdeWork> workGroup;
        while ((workGroup = workGroupEvaluationQueue.poll()) != null) {
            processWorkGroup(workGroup);
        }
        workExecutorSet.clear();
    }

    private void processWorkGroup(final WdeWorkGroup<WdeSession, WdeWork> workGroup) {
        try {
            boolean workGroupWorkSuccessfullySubmitted = distributeWork(workGroup);
            if (workGroupWorkSuccessfullySubmitted) {
                workGroupEvaluationQueue.add(workGroup);
            }
        } catch (RejectedExecutionException ree) {
            // A rejecting executor leaves the set, so every other group sharing it is skipped for
            // the rest of this pass, and the rejected unit is not marked submitted.
            workExecutorSet.remove(workGroup.getWorkExecutor());
        }
    }

    private boolean distributeWork(final WdeWorkGroup<WdeSession, WdeWork> workGroup) {
        WdeWorkExecutor<WdeSession, WdeWork> workExecutor = workGroup.getWorkExecutor();
        if (!workExecutorSet.contains(workExecutor)) {
            return false;
        }
        WdeUnitOfWork<WdeSession, WdeWork> unitOfWork = workGroup.getNextUnitOfWork();
        if (unitOfWork == null) {
            return false;
        }
        workExecutor.executeWork(unitOfWork);
        workGroup.unitOfWorkSubmitted(unitOfWork);
        return true;
    }
}
