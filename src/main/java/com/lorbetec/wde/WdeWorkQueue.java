package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.channels.ClosedSelectorException;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Queue of work where the work contained in the Queue is logically related.
 * 
 * <pre>
 * Concurrency behavior is as follows:
 *   - New work may be added to the queue in FIFO fashion.
 *   - Units of work are pulled from the queue one at a time; a new unit of work is only handed out
 *     after the previous one has been reported complete.
 * </pre>
 * 
 * <pre>
 * The expectation is that this class is used in multiple threads (for adding work).
 * The expectation is that the processing of work takes place in a single thread.
 * 
 * The implementation relies on:
 *   - Atomicity is achieved with a lock around 
 *        - manipulation of the work queue state
 *        - adding of work to the work queue state
 *        - adding of unit of work to the work queue state
 *   - Only the "WDE" thread can manipulate a work queue (other than to add work or manipulate the work queue state)
 * </pre>
 */
public class WdeWorkQueue<WdeSession, WdeWork> {

    private static final Logger log = LoggerFactory.getLogger(WdeWorkQueue.class, "WDE::");

    /**
     * The state associated with a Wde Work Queue.
     */
    public enum State {
        /**
         * The Work Queue Was Created. All Work Queues start off in this state.
         */
        CREATED(false, false),
        
        /**
         * The Work Queue Is In The process of being started. After the queue is started, the state switches to RUNNING.  Work
         * may be added during this phase.
         */
        STARTING(true, true),
        
        /**
         * The Work Queue Is In The Running State. Work is allowed to be added via an call that adds work.
         */
        RUNNING(true, true),
        
        /**
         * The Work Queue Is In The Process of Shutting Down.  Work is not allowed to be added.
         */
        SHUTTING_DOWN(true, false),
        
        /**
         * The Work Queue Has Been Shut Down.  Work is not allowed to be added.
         */
        SHUTDOWN(false, false),
        
        /**
         * The WorkQueue has been shutdown and the {@link WdeWorkQueue#destroy()} callback has occurred.  The work queue is destroyed and unusable.
         */
        CLOSED(false, false);
        
        /**
         * running means getNextUnitOfWork hands out units; acceptingWork means addWork is allowed.
         * Only STARTING and RUNNING accept work, while SHUTTING_DOWN keeps running so queued units
         * drain.
         */
        private final boolean running;
        private final boolean acceptingWork;
        
        private State(boolean running, boolean acceptingWork) {
            this.running = running;
            this.acceptingWork = acceptingWork;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isAcceptingWork() {
            return acceptingWork;
        }
    }

    /**
     * Shared by every queue, so ids are unique across queues; the first id is 1.
     */
    private static final AtomicLong workQueueIdGenerator = new AtomicLong(0);

    /**
     * Starts with room for 100 units and grows as needed; ArrayDeque rejects null elements.
     */
    private final Queue<WdeUnitOfWork<WdeSession, WdeWork>> queue = new ArrayDeque<>(100);

    // Final Variables Given In the Constructor
    private final long workQueueId;
    private final String name;
    private final String internalName;
    private final WdeWorkQueueContext<WdeSession, WdeWork> wdeWorkQueueContext;
    private final WdeSession session;
    private final IWdeUnitOfWorkContext<WdeSession, WdeWork> unitOfWorkContext;
    private final ReentrantLock queueLock;
    private final WdeBackPressure<WdeWork> backPressure;
    private final Condition backPressureReleaseCondition;

    // Protected with the Queue Lock is Below
    private long totalWorkAdded;
    private State state = State.CREATED;
    /**
     * Once set it is never cleared; it blocks addWork and stops work being handed out.
     */
    private Throwable failedStateReason;
    private final WdeMaintainedWorkStateForWorkQueue wdeMaintainedWorkStateForWorkQueue;
    /**
     * Non-null from getNextUnitOfWork until workComplete, fail or close clears it; a second
     * getNextUnitOfWork in that window throws.
     */
    private WdeUnitOfWork<WdeSession, WdeWork> currentUnitOfWork;

    // Reporters
    private final IWdeWorkReporter<WdeSession, WdeWork> workReporter;

    /**
     * Constructor
     */
    WdeWorkQueue(String name, 
                 String internalName,
                 WdeWorkQueueContext<WdeSession, WdeWork> wdeWorkQueueContext, 
                 WdeSession session,
                 WdeBackPressure<WdeWork> backPressure,
                 IWdeWorkReporter<WdeSession, WdeWork>  workReporter,
                 IWdeSessionHelper<WdeSession> sessionHelper) {
        this.name = name;
        this.internalName = internalName;
        this.wdeWorkQueueContext = wdeWorkQueueContext;
        this.session = session;
        this.queueLock = new ReentrantLock();
        // A missing back pressure fails here, at construction.
        this.backPressure = Objects.requireNonNull(backPressure, "BackPressure is required");
        this.workQueueId = workQueueIdGenerator.incrementAndGet();
        // The creation time stands as the last completion time until the first unit completes.
        this.wdeMaintainedWorkStateForWorkQueue = new WdeMaintainedWorkStateForWorkQueue(wdeWorkQueueContext.getClock().currentTimeMillis());
        this.unitOfWorkContext = new WdeUnitOfWorkContext<>(this.wdeWorkQueueContext, this, sessionHelper);

        // The condition belongs to queueLock, so waiting in addWork releases this same lock.
        backPressureReleaseCondition = queueLock.newCondition();
        this.workReporter = workReporter;
    }
    
    /**
     * Constructor
     */
    WdeWorkQueue(String name,
                 String internalName,
                 WdeWorkQueueContext<WdeSession, WdeWork> wdeWorkQueueContext, 
                 WdeSession session, 
                 ReentrantLock queueLock,
                 WdeBackPressure<WdeWork> backPressure,
                 IWdeUnitOfWorkContext<WdeSession, WdeWork> unitOfWorkContext,
                 IWdeWorkReporter<WdeSession, WdeWork> workReporter) {
        this.name = name;
        this.internalName = internalName;
        this.wdeWorkQueueContext = wdeWorkQueueContext;
        this.session = session;
        // The condition below is made from this lock, so waits in addWork release the lock passed
        // in.
        this.queueLock = queueLock;
        this.backPressure = backPressure;
        this.unitOfWorkContext = unitOfWorkContext;
        this.workQueueId = workQueueIdGenerator.incrementAndGet();
        this.wdeMaintainedWorkStateForWorkQueue = new WdeMaintainedWorkStateForWorkQueue(wdeWorkQueueContext.getClock().currentTimeMillis());

        backPressureReleaseCondition = this.queueLock.newCondition();
        this.workReporter = workReporter;
    }
    
    public String getName() {
        return name;
    }

    public String getInternalName() {
        return internalName;
    }

    public long getWorkQueueId() {
        return workQueueId;
    }
    
    public WdeSession getSession() {
        return session;
    }

    /**
     * Returns the work counts.
     * 
     * @return the work counts for this Work Queue.
     */
    public WorkCounts getWorkCounts() {
        queueLock.lock();

        try {
            // Counts queued units, including startup and shutdown units, but not the unit in
            // progress. The size is the data total kept by back pressure.
            int totalCount = queue.size();

            long totalSize = backPressure.getTotalWorkDataSize();

            return new WorkCounts(totalCount, totalSize);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * @return true if there is work to process.
     */
    public boolean hasWork() {
        queueLock.lock();

        try {
            // A unit in progress counts as work even when the queue is empty.
            return currentUnitOfWork != null || !queue.isEmpty();
        } finally {
            queueLock.unlock();
        }
    }

    /*******************************************
     * START - WDE/QUEUE:  Start/Shutdown Processes
     *******************************************/
    
    public void start() {
        queueLock.lock();

        try {
            // Starting is allowed only once, from CREATED; later calls log a warning and return.
            if (state != State.CREATED) {
                log.warn("{}:: Attempt to start WDE when it was not in a valid state.  State: {}", internalName, state);
                return;
            }

            state = State.STARTING;
            
            // Back pressure is released before the queue first accepts work. No addWork call gets
            // past the state check until STARTING is set and the lock is freed.
            this.backPressure.releaseBackPressure(backPressureReleaseCondition);
            log.debug("{}:: Q{}:Starting Work Queue For: {}", internalName, this.workQueueId, session);

            // Startup work is queued under the same lock that guards addWork, so it is always the
            // first unit polled. It goes straight into the queue and is not counted in back
            // pressure.
            WdeStartupWork<WdeSession, WdeWork> startupWork = this.wdeWorkQueueContext.getUnitOfWorkFactory().createStartupWork(this.unitOfWorkContext);
            addUnitOfWorkToQueue(startupWork);
            
            this.wdeWorkQueueContext.notifyMoreWork(this);
        } finally {
            queueLock.unlock();
        }
    }

    private void finishStart() {
        queueLock.lock();
        
        try {
            // If shutdown was requested while startup work was pending, the state stays
            // SHUTTING_DOWN and nothing is logged.
            if (this.state == State.STARTING) {
                this.state = State.RUNNING;

                log.debug("{}:: Q{}:Work Queue Started For: {}", internalName, this.workQueueId, session);
            } else if (this.state != State.SHUTTING_DOWN) {
                log.info("{}:: Q{}:Encountered unexpected state while transitioning to a running state.  Expected: {} but was: {}", internalName, this.workQueueId, State.STARTING, this.state);                
            }
            
            
        } finally {
            queueLock.unlock();
        }
    }
    
    public boolean addWork(WdeWorkInfo<WdeWork> workInfo, WdeBackPressureOptions backPressureOptions) throws WdeWorkDiscardedException, WdeWorkAcceptanceException {
        queueLock.lock();
        
        try {
            verifyInAStateThatIsAcceptingWork();

            // A null backPressureOptions makes this switch throw NullPointerException while the
            // lock is held.
            switch (backPressureOptions) {
                case WAIT:
                    while (backPressure.isBackPressureApplied()) { 
                            try {
                                log.trace("{}:: Q{}:Waiting for back pressure relief for: {}", internalName, this.workQueueId, session);
                                // await releases the queue lock while this thread waits, so other
                                // threads can add, poll and change state meanwhile; the lock is
                                // held again when await returns.
                                backPressureReleaseCondition.await();
                                log.trace("{}:: Q{}:No longer waiting for back pressure relief for: {}", internalName, this.workQueueId, session);
                            } catch (InterruptedException e) {
                                // The interrupt is cleared and the wait resumes, so an interrupted
                                // caller keeps blocking and its interrupt status is lost.
                                Thread.interrupted();  // Acknowledge That Interrupt
                            }
                            
                        // State is checked again after every wake-up, so a queue that failed, shut
                        // down or closed during the wait throws WdeWorkAcceptanceException instead
                        // of adding work.
                        verifyInAStateThatIsAcceptingWork();
                    }
                    break;
                case DISCARD_WITH_EXCEPTION:
                    if (backPressure.isBackPressureApplied()) {
                        
                        String workDescription = this.workReporter.getDescription(this.session, workInfo.getWork());
                        throw new WdeWorkDiscardedException(workDescription, workInfo.getSizeOfWorkInBytes());
                    }
                    break;
                case DISCARD_SILENTLY:
                    if (backPressure.isBackPressureApplied()) {
                        return false;
                    }
                    break;
            }

            // The lock is reentrant, so this nested call takes it a second time and repeats the
            // state check; this overload never looks at back pressure itself.
            addWork(workInfo);
            
            return true;
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Adds Work To This Work Queue To Be Processed
     *
     * @param workInfo the work to process
     * @throws WdeWorkAcceptanceException if the work queue is failed or not in a state that accepts work
     */
    public void addWork(WdeWorkInfo<WdeWork> workInfo) throws WdeWorkAcceptanceException {
        queueLock.lock();

        try {
            verifyInAStateThatIsAcceptingWork();
            
            WdeNormalWork<WdeSession, WdeWork> work = this.wdeWorkQueueContext.getUnitOfWorkFactory().createWork(this.unitOfWorkContext, workInfo);
            addWorkToQueue(work);
        } finally {
            queueLock.unlock();
        }
    }

    private void addWorkToQueue(WdeNormalWork<WdeSession, WdeWork> wdeWork) {
        // Lock is already acquired by the public addWork() method
        log.trace("{}:: Q{}:Work Added. Work: {}", internalName, this.workQueueId, wdeWork);


        // Back pressure is charged before the unit becomes visible in the queue.
        backPressure.workAdded(wdeWork.getWorkInfo());
        addUnitOfWorkToQueue(wdeWork);
        
        
        // The queue is added to the global notifications that more work is ready AFTER
        // adding to the internal work queue and accounting for the back pressure.
        
        this.wdeWorkQueueContext.notifyMoreWork(this);
    }

    private void addUnitOfWorkToQueue(WdeUnitOfWork<WdeSession, WdeWork> unitOfWork) {
        queue.add(unitOfWork);
        // Counts startup and shutdown units too and is never decremented; it is reported as
        // "Accepted".
        totalWorkAdded++;
        
    }

    /**
     * The failure check comes first, so a failed queue reports its cause rather than its state.
     */
    private void verifyInAStateThatIsAcceptingWork() throws WdeWorkAcceptanceException {
        // Lock is already acquired.
        if (failedStateReason != null) {
            String failureReason = failedStateReason.getMessage();
            
            throw new WdeWorkAcceptanceException("Work queue is in a failed state due to: " + failureReason, failedStateReason);
        } 
        
        if (!state.isAcceptingWork()) {
            throw new WdeWorkAcceptanceException("The work distribution engine is in a state that is not accepting work.  State: " + state);
        }
    }

    /**
     * Returns the shared state object itself, which only the WDE thread may use.
     */
    WdeMaintainedWorkStateForWorkQueue getWdeMaintainedWorkStateForWorkQueue() {
        WdeThreadChecker.verifyWDEThread();

        return this.wdeMaintainedWorkStateForWorkQueue;
    }
    
    /**
     * @return the next unit of work to process. This may return null if no unit of work is found. When this is called, the {@link #workComplete(WdeUnitOfWork)} needs to be called (even on failure) as the work is to process
     * Potentially be processed in one or more Threads (depends on whatever threading mechanism the {@link IWdeUnitOfWorkProcessor} is using).
     * <pre>
     * NOTE: The Behavior Is Undefined If {@link #workComplete(WdeUnitOfWork)} is not called after processing the work
     * @throws IllegalStateException if the next work requested while a unit of work is already being processed
     */
    WdeUnitOfWork<WdeSession, WdeWork> getNextUnitOfWork() {
        WdeThreadChecker.verifyWDEThread();
        
        queueLock.lock();
        
        try {
            boolean running = state.isRunning();

            // Only STARTING, RUNNING and SHUTTING_DOWN hand out work; in any other state nothing
            // is polled and the field is returned as it stands.
            if (running) {
                if (isWorkInProgress()) {
                    throw new IllegalStateException("Attempt to get next unit of work while a unit of work was already in process");
                }

                currentUnitOfWork = resolveNextUnitOfWork();
            }
        } finally {
            queueLock.unlock();
        }

        // Read after unlocking; in the code shown, only WDE thread paths write this field.
        return currentUnitOfWork;
    }

    private WdeUnitOfWork<WdeSession, WdeWork> resolveNextUnitOfWork() {
        // A failed queue hands out nothing; remaining units stay queued and are not removed from
        // back pressure accounting.
        if (this.failedStateReason != null) {
            return null;
        }

        WdeUnitOfWork<WdeSession, WdeWork> unitOfWork = queue.poll();

        if (unitOfWork == null) {
            return null;
        }

        // Only normal work was charged to back pressure when added, so only normal work is removed
        // here; startup and shutdown units bypass it.
        if (unitOfWork instanceof WdeNormalWork) {
            WdeNormalWork<WdeSession, WdeWork> wdeNormalWork = (WdeNormalWork<WdeSession, WdeWork>) unitOfWork;
            backPressure.workRemoved(wdeNormalWork.getWorkInfo(), backPressureReleaseCondition);
        }

        // Each unit is stamped with the queue's previous completion time and the time it left the
        // queue.
        unitOfWork.setLastTimeWorkCompletedForWorkQueue(this.wdeMaintainedWorkStateForWorkQueue.getLastTimeWorkCompleted());
        unitOfWork.setWdeWorkQueuePullTime(this.wdeWorkQueueContext.getClock().currentTimeMillis());
        
        return unitOfWork;
    }

    /**
     * Called When Work Is Complete
     */
    void workComplete(WdeUnitOfWork<WdeSession, WdeWork> completedUnitOfWork) {
        WdeThreadChecker.verifyWDEThread();

        // No need to acquire the lock in this method as no other thread will be changing internal non-thread safe variables here
        
        if (this.currentUnitOfWork != completedUnitOfWork) {
            if (completedUnitOfWork instanceof WdeShutdownWork) {
                finishShutdown();
            } else {
                failWithUnitOfWorkMismatch(completedUnitOfWork);
            }
            
            return;
        }

        WdeWorkResult workResult = completedUnitOfWork.getResult();

        if (workResult == null) {
            fail(new IllegalStateException("Work Result Must Not Be Null"));
            return;
        }

        // Check for failure in a special manner (as FAIL is a special flag to move the queue into a fail state)
        if (WdeWorkResult.FAILED_SHUTDOWN_QUEUE.equals(workResult)) {
            // A unit that returned this result without throwing has no failure, so it gets a cause
            // here: fail() rejects a null one.
            fail(Objects.requireNonNullElseGet(completedUnitOfWork.getFailure(), () -> new IllegalStateException("Unit of work returned " + workResult)));
            return;
        }

        // Only successful completions update the last completed time; the failure paths above
        // return first.
        wdeMaintainedWorkStateForWorkQueue.markWorkCompleted(completedUnitOfWork.getEndTime());
        
        // Cleared before finishing start or shutdown so the next getNextUnitOfWork call does not
        // see work in progress.
        clearCurrentUnitOfWork();

        if (completedUnitOfWork instanceof WdeShutdownWork) {
            finishShutdown();
        } else if (completedUnitOfWork instanceof WdeStartupWork) {
            finishStart();
        }
    }

    private void failWithUnitOfWorkMismatch(WdeUnitOfWork<WdeSession, WdeWork> completedUnitOfWork) {
        // This should never happen.  The queue is moved into a failed state.
        String message = "Completed Work Does Not Match Submitted Work.  This should never happen. Submitted Work: " + currentUnitOfWork + ",  Completed Work: " + completedUnitOfWork;
        IllegalStateException failureStateException = new IllegalStateException(message);

        fail(failureStateException);
    }

    private void finishShutdown() {
        // Locks are needed here as the state is used as a flag to attempt to add work to the Work Queue concurrently - which has the requirement
        // That the state is accepting work.  So we must ensure that the manipulation of state and the state flag is under lock
        queueLock.lock();

        try {
            // A queue already destroyed stays CLOSED, so a later shutdown() is ignored.
            setStateIfNotClosed(State.SHUTDOWN);
            this.wdeWorkQueueContext.markWorkQueueForRemoval(this);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Performs An Asynchronous Shutdown Of This Work Queue Such That Any Work Queued Will Be Processed Before Shutting Down
     * <pre>
     * NOTE: The ordering of Events Is As Follows
     * 
     *   1. Shutdown Phase Of the Work Queue Completed
     *   2. The Work Queue State Moves To Shutdown
     *   3. The Shutdown Event Occurs Providing The Event Of Shutdown.
     *   
     * NOTE: That the shutdown event occurs asynchronously with the attempt to shutdown the work queue.
     * 
     * <pre>
     * 
     */
    public void shutdown() {
        queueLock.lock();

        try {
            // Repeated calls while shutting down or after close are ignored. From any other state
            // a shutdown unit is queued, even before start.
            if (State.SHUTTING_DOWN == state || State.CLOSED == state) {
                return;
            }

            log.debug("{}:: Q{}:Shutting Down Work Queue For: {}", internalName, this.workQueueId, session);
            
            setStateIfNotClosed(State.SHUTTING_DOWN);
            
            WdeShutdownWork<WdeSession, WdeWork> shutdownWork = this.wdeWorkQueueContext.getUnitOfWorkFactory().createShutdownWork(this.unitOfWorkContext);
            // Shutdown work goes to the tail, so units already queued run first. SHUTTING_DOWN
            // rejects new work but still counts as running, so the queue drains.
            addUnitOfWorkToQueue(shutdownWork);
            
            this.wdeWorkQueueContext.notifyMoreWork(this);
        } finally {
            queueLock.unlock();
        }
    }

    public State getState() {
        queueLock.lock();

        try {
            return state;
        } finally {
            queueLock.unlock();
        }
    }

    void destroy() {
        WdeThreadChecker.verifyWDEThread();

        queueLock.lock();
        
        try {
            // CLOSED is terminal: setStateIfNotClosed ignores every later transition.
            setStateIfNotClosed(State.CLOSED);

            try {
                // The release condition is passed so addWork callers blocked in WAIT can wake, see
                // CLOSED and throw.
                this.backPressure.releaseBackPressure(backPressureReleaseCondition);
            } catch (ClosedSelectorException cse) {
                log.debug("{}:: Unable to release back pressure for '{}' due to selector engine being closed.", internalName, name);
            } catch (Exception e) {
                log.warn("{}:: Unable to release back pressure for '{}'.", internalName, name, e);
            }

            // Units dropped here are not reported to back pressure through workRemoved.
            queue.clear();

            log.debug("{}:: Q{}:Work Queue Shutdown Complete For: {}", internalName, this.workQueueId, session);
        } finally {
            queueLock.unlock();
        }
    }

    private void setStateIfNotClosed(State newState) {
        // The lock is reentrant, so callers that already hold it may call this.
        queueLock.lock();
        
        try {
            State existingState = state;
            
            if (State.CLOSED == existingState) {
                return;
            }
            
            state = newState;
            
            // Closing also drops the unit in progress, so a later workComplete for it is handled
            // as a mismatch, unless it is the shutdown unit.
            if (State.CLOSED == newState) {
                clearCurrentUnitOfWork();
            }
        } finally {
            queueLock.unlock();
        }
    }

    /*******************************************
     * END - WDE/QUEUE: Start/Shutdown Processes
     *******************************************/

    /**
     * @return true if a unit of work has been retrieved for processing and the processing of that unit of work has not been completed.
     */
    private boolean isWorkInProgress() {
        return currentUnitOfWork != null;
    }

    private void clearCurrentUnitOfWork() {
        // No need to lock as no other threads will touch this value
        currentUnitOfWork = null;
    }

    private void fail(Throwable cause) {
        queueLock.lock();

        try {
            clearCurrentUnitOfWork();
            // Set before the shutdown work runs, so every later addWork reports this cause. It is
            // never reset, and from now on resolveNextUnitOfWork returns null.
            failedStateReason = Objects.requireNonNull(cause, "Cause Was Null");

            WdeShutdownWork<WdeSession, WdeWork> shutdownWork = this.wdeWorkQueueContext.getUnitOfWorkFactory().createShutdownWork(this.unitOfWorkContext);

            try {
                // Shutdown work runs here on the calling thread while the lock is held, not
                // through the queue, so addWork callers block until it returns.
                shutdownWork.handleWork(session);
            } catch (Exception e) {
                // Eat Exception. Shutdown work should never throw an exception
                log.warn("{}:: Failure during handling of shutdown work due to another failure. Shutdown Failure: {}.  Original Cause: {}", internalName, String.valueOf(e), String.valueOf(cause), e);
            }

            // Failure ends in SHUTDOWN and marks the queue for removal even if units are still
            // queued.
            finishShutdown();
        } finally {
            queueLock.unlock();
        }
    }

    Throwable getFailedStateReason() {
        queueLock.lock();

        try {
            return failedStateReason;
        } finally {
            queueLock.unlock();
        }
    }

    void populateInternalReport(StringBuilder stringBuilder, WdeReportLevel wdeReportLevel) {
        queueLock.lock();

        try {
            if (WdeReportLevel.UNCLEAN_ONLY.equals(wdeReportLevel) &&
                queue.isEmpty() &&
                !isWorkInProgress()) {
                return;
            }

            stringBuilder.append("\n-----").append(name).append("-----");
            stringBuilder.append("\n  State: ").append(state);
            // Size is the back pressure data total; Current is the number of queued units, not
            // counting the one in process.
            stringBuilder.append("\n  Size: ").append(backPressure.getTotalWorkDataSize());
            stringBuilder.append("\n  Current: ").append(queue.size());
            stringBuilder.append("\n  Accepted: ").append(totalWorkAdded);
            // getHoldCount counts only the current thread's holds, including the one this method
            // took.
            stringBuilder.append("\n  Locks Held: ").append(queueLock.getHoldCount());
            
            if (isWorkInProgress()) { 
                stringBuilder.append("\n  Work In Process:");
                stringBuilder.append("\n    Work: ");
                this.workReporter.reportWork(this.wdeWorkQueueContext.getClock(), stringBuilder, currentUnitOfWork);

            } else {
                stringBuilder.append("\n  No Work In Process");
            }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Snapshot taken under the queue lock; it does not follow later changes.
     */
    public static class WorkCounts {
        private final int totalCount;
        private final long totalSize;

        WorkCounts(int totalCount, long totalSize) {
            this.totalCount = totalCount;
            this.totalSize = totalSize;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public long getTotalSize() {
            return totalSize;
        }
    }
}
