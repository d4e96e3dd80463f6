package com.renrilin.queue;

/**
 * State of work tracked in the work queue.
 */
public enum BWQWorkState {

    /**
     * The work/Work is in the queue waiting to be executed.
     */
    QUEUED(true, false),

    /**
     * The work/Work is being executed, but is no longer in the queue.
     */
    EXECUTING(false, true),

    /**
     * The work/Work is in the queue waiting to be executed and the work/Work is actively running, possibly as a result of
     * being removed from the queue for execution.
     */
    QUEUED_AND_EXECUTING(true, true);

    /**
     * Fixed per constant; no state has both flags false, so work that is neither queued nor
     * executing has no state here.
     */
    private final boolean queued;
    private final boolean executing;

    BWQWorkState(boolean queued, boolean executing) {
        this.queued = queued;
        this.executing = executing;
    }

    public boolean isQueued() {
        return queued;
    }

    public boolean isExecuting() {
        return executing;
    }
}
