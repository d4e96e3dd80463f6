/*
 * Base for a Runnable piece of work: run records start and end times, fetches the session from its
 * context, calls the subclass's handleWork and hands itself back through onWorkComplete. An
 * exception from handleWork goes to handleFailure, whose result replaces the normal one, and
 * anything escaping that path forces FAILED_SHUTDOWN_QUEUE. Package-private setters record the
 * work group, the queue pull time and the work queue's last completion time, the last being the
 * ordering key in WdeUnitOfWorkQueue.
 */
package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

/**
 * Units of work are kept with info about each piece of work (creation, start and end times, failure and result),
 * which is included in reports.
 *
 * @param <WdeSession>
 * @param <WdeWork>
 */
public abstract class WdeUnitOfWork<WdeSession, WdeWork> implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(WdeUnitOfWork.class, "WDE::");
    private final IWdeUnitOfWorkContext<WdeSession, WdeWork> unitOfWorkContext;
    private final long creationTime;
    private WdeWorkGroup<WdeSession, WdeWork> workGroup;
    private long wdeWorkQueuePullTime;
    private long startTime;
    private long endTime;
    private Throwable failure;
    private WdeWorkResult result;
    /**
     * Ordering key for WdeUnitOfWorkQueue; changing it while the unit sits in that queue does not
     * reorder it.
     */
    private long lastTimeWorkCompletedForWorkQueue;

    protected WdeUnitOfWork(final IWdeUnitOfWorkContext<WdeSession, WdeWork> unitOfWorkContext) {
        this.creationTime = unitOfWorkContext.getClock().currentTimeMillis();
        this.unitOfWorkContext = unitOfWorkContext;
    }

    protected IWdeUnitOfWorkContext<WdeSession, WdeWork> getUnitOfWorkContext() {
        return unitOfWorkContext;
    }

    WdeWorkGroup<WdeSession, WdeWork> getWorkGroup() {
        return workGroup;
    }

    public long getStartTime() {
        return startTime;
    }

    protected long getEndTime() {
        return endTime;
    }

    protected long getCreationTime() {
        return creationTime;
    }

    protected Throwable getFailure() {
        return failure;
    }

    WdeWorkResult getResult() {
        return result;
    }

    void setLastTimeWorkCompletedForWorkQueue(final long lastTimeWorkCompletedForWorkQueue) {
        this.lastTimeWorkCompletedForWorkQueue = lastTimeWorkCompletedForWorkQueue;
    }

    long getLastTimeWorkCompletedForWorkQueue() {
        return lastTimeWorkCompletedForWorkQueue;
    }

    protected long getWdeWorkQueuePullTime() {
        return wdeWorkQueuePullTime;
    }

    void setWdeWorkQueuePullTime(final long wdeWorkQueuePullTime) {
        this.wdeWorkQueuePullTime = wdeWorkQueuePullTime;
    }

    /**
     * Meaningful only after run finishes; before run both times are zero, giving 0.
     */
    long getProcessTime() {
        return endTime - startTime;
    }

    /**
     * @return WdeWorkResult  The result of this work, this is an opportunity for the UnitOfWork to inform the
     *         WdeWorkQueue of next steps.
     */
    protected abstract WdeWorkResult handleWork(WdeSession session);

    /**
     * @return WdeWorkResult  The result of this work, this is an opportunity for the UnitOfWork to inform the
     *         WdeWorkQueue of next steps.
     */
    public WdeWorkResult handleFailure(final WdeSession session, final Throwable t) {
        // Default policy is to log the error with the session id and ask for the queue to be shut
        // down; subclasses may override it to return another result.
        log.error("{}:: Caught exception handling work!  Shutting down session. Session: `{}`. Error: {}",
                unitOfWorkContext.getWdeName(), unitOfWorkContext.getSessionId(), format(t), t);
        return WdeWorkResult.FAILED_SHUTDOWN_QUEUE;
    }

    @Override
    public final void run() {
        // The finally block records endTime and calls onWorkComplete even when getSession or
        // failure handling throws, so completion is reported on every run.
        try {
            startTime = unitOfWorkContext.getClock().currentTimeMillis();
            WdeSession session = unitOfWorkContext.getSession();
            processWork(session);
        } catch (Throwable t) {
            log.error("{}:: Failure during handling of Work.  Shutting down the queue.",
                    unitOfWorkContext.getWdeName(), t);
            // Reached when getSession throws, or when handleFailure throws or returns null; in the
            // first case failure stays null.
            result = WdeWorkResult.FAILED_SHUTDOWN_QUEUE;
        } finally {
            endTime = unitOfWorkContext.getClock().currentTimeMillis();
            unitOfWorkContext.onWorkComplete(this);
        }
    }

    private void processWork(final WdeSession session) {
        try {
            result = handleWork(session);
            // A null result throws inside this try, so it is handled like any exception from
            // handleWork and passed to handleFailure.
            Preconditions.checkNotNull(result, "WorkResult must not be null");
        } catch (Throwable t) {
            failure = t;
            result = handleFailure(session, t);
            // This check has no inner catch, so a null from handleFailure escapes to run, which
            // substitutes FAILED_SHUTDOWN_QUEUE.
            Preconditions.checkNotNull(result, "WorkResult must not be null");
        }
    }

    void setWorkGroup(final WdeWorkGroup<WdeSession, WdeWork> workGroup) {
        this.workGroup = workGroup;
    }

    protected String format(final Throwable t) {
        if (t != null) {
            return t.getMessage();
        } else {
            return "None";
        }
    }

    @Override
    public String toString() {
        return "UnitOfWork{" +
                "creationTime=" + creationTime +
                ", endTime=" + endTime +
                ", failure=" + failure +
                ", result=" + result +
                ", startTime=" + startTime +
                ", unitOfWorkContext=" + unitOfWorkContext +
                ", workGroup=" + workGroup +
                '}';
    }
}
