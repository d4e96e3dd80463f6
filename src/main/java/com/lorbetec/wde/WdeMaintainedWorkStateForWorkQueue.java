/*
 * Holds two plain, unsynchronized values for one work queue. The first is a work-in-progress flag
 * that starts false and is set and cleared by separate calls. The second is the last completion
 * time, seeded by the constructor and overwritten by markWorkCompleted.
 */
package com.lorbetec.wde;

class WdeMaintainedWorkStateForWorkQueue {
    private boolean workInProgress;
    private long lastTimeWorkCompleted;

    WdeMaintainedWorkStateForWorkQueue(long lastTimeWorkCompleted) {
        this.lastTimeWorkCompleted = lastTimeWorkCompleted;
    }

    boolean isWorkInProgress() {
        return workInProgress;
    }

    void markWorkInProgress() {
        workInProgress = true;
    }

    void clearWorkInProgress() {
        workInProgress = false;
    }

    void markWorkCompleted(long lastTimeWorkCompleted) {
        this.lastTimeWorkCompleted = lastTimeWorkCompleted;
    }

    long getLastTimeWorkCompleted() {
        return lastTimeWorkCompleted;
    }
}
