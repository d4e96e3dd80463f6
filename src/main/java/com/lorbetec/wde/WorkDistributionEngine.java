package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ExceptionUtils;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 *
 * Handles the distribution of work for a collection of named work queues that are composed of units of work.  The wde doesn't
 * understand what the units of work are, it knows only that it receives them from one or more work queues and is responsible
 * for delegation of the work to the appropriate work executors.
 *
 * Internally the wde creates its own default work executor.  This is the work executor of last resort.
 *
 */
public class WorkDistributionEngine<WdeSession, WdeWork> implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(WorkDistributionEngine.class, "WDE::");

    private final ThreadFactory engineThreadFactory;

    private final WdeWorkQueueContext<WdeSession, WdeWork> wdeWorkQueueContext;
    private final WdeState wdeState;
    private final WdeStateReporter<WdeSession, WdeWork> wdeStateReporter;
    private final WdeWorkGroupManager<WdeSession, WdeWork> wdeWorkGroupManager;
    private final WdeWorkQueueManager<WdeSession, WdeWork> wdeWorkQueueManager;
    private final WdeWorkExecutorManager<WdeSession, WdeWork> wdeWorkExecutorManager;
    private final WdeWorkExecutor<WdeSession, WdeWork> defaultWorkExecutor;
    private final WdeWorkRouter<WdeSession, WdeWork> wdeWorkRouter;
    private final WdeWorkDistributor<WdeSession, WdeWork> wdeWorkDistributor;


    private final ReentrantLock runStateLock = new ReentrantLock();

    private final IClock clock;
    private final WdeWorkToProcessCollector<WdeSession, WdeWork> wdeWorkToProcessCollector;
    private final IWdeListener wdeListener;

    private Thread wdeThread;

    /**
     * Starts empty and stays empty until shutdown has been called.
     */
    private String shutdownResult = "";

    /**
     * Provided by {@link WdeFactory}
     *
     * @param wdeName Developer friendly name for the WDE.  Used for naming threads and in logs.
     * @param minThreadsForDefaultExecutor minimum number of threads, Min &lt;= MAX, if specified min is used as core/max thread count.
     * @param maxThreadsForDefaultExecutor maximum number of threads, MAX &gt; 0
     * @param telemetryIntervalMs telemetry interval handed to the {@link WdeState}.
     * @param sizeOfWorkBackLogQueueForDefaultExecutor 0 == direct hand off, &gt;0 back log queue size, -1 == infinite size
     * @param threadFactoryBuilder factory to make handler threads for the work queues.
     * @param unitOfWorkFactory factory to create the {@link WdeUnitOfWork} for the work queues.
     * @param clock used for timing of things.  Allows tests to advance time procedurally.
     */
    protected WorkDistributionEngine(String wdeName,
                                     int minThreadsForDefaultExecutor,
                                     int maxThreadsForDefaultExecutor,
                                     long telemetryIntervalMs,
                                     int sizeOfWorkBackLogQueueForDefaultExecutor,
                                     ThreadFactoryBuilder threadFactoryBuilder,
                                     IWdeUnitOfWorkFactory<WdeSession, WdeWork> unitOfWorkFactory,
                                     WdeWorkExecutorFactory<WdeSession, WdeWork> wdeWorkExecutorFactory,
                                     WdeWorkQueueFactory<WdeSession, WdeWork> wdeWorkQueueFactory,
                                     IClock clock,
                                     IWdeListener wdeListener) {
        Objects.requireNonNull(threadFactoryBuilder, "WDE requires a thread factory builder");
        Objects.requireNonNull(unitOfWorkFactory, "WDE requires a unit of work factory");
        Objects.requireNonNull(wdeWorkExecutorFactory, "WDE requires a work executor factory");
        Objects.requireNonNull(wdeWorkQueueFactory, "WDE requires a work queue factory");

        this.clock = Objects.requireNonNull(clock, "WDE requires a clock");
        this.wdeState = new WdeState(wdeName, this.clock, telemetryIntervalMs);
        // A null listener becomes the no-op listener, so later calls never need a null check.
        this.wdeListener = wdeListener == null ? IWdeListener.NOOP_INSTANCE : wdeListener;
        this.engineThreadFactory = threadFactoryBuilder
                .setNameFormat("wde" + wdeState.getInternalName())
                .setDaemon(true)
                .build();
        this.wdeWorkQueueManager = new WdeWorkQueueManager<>(wdeState, wdeWorkQueueFactory, this.wdeListener);
        this.wdeWorkToProcessCollector = new WdeWorkToProcessCollector<>(wdeState.getInternalName());
        this.wdeWorkQueueContext = new WdeWorkQueueContext<>(wdeWorkToProcessCollector,
                unitOfWorkFactory,
                this.clock,
                wdeState.getInternalName());
        this.wdeWorkExecutorManager = new WdeWorkExecutorManager<>(wdeWorkExecutorFactory, this.wdeListener);
        // The default executor is created before any work group, because the group manager takes
        // it as the fallback for work no group claims.
        this.defaultWorkExecutor = wdeWorkExecutorManager.createWorkExecutor(
                wdeState.getInternalName(),
                "Default",
                minThreadsForDefaultExecutor,
                maxThreadsForDefaultExecutor,
                sizeOfWorkBackLogQueueForDefaultExecutor);
        this.wdeWorkGroupManager = new WdeWorkGroupManager<>(defaultWorkExecutor,
                this.wdeListener, wdeState.getInternalName());
        this.wdeWorkRouter = new WdeWorkRouter<>(wdeWorkToProcessCollector, wdeWorkGroupManager);
        this.wdeWorkDistributor = new WdeWorkDistributor<>(wdeWorkGroupManager);
        this.wdeStateReporter = new WdeStateReporter<>(this.clock, wdeState, wdeWorkToProcessCollector, wdeWorkQueueManager, wdeWorkGroupManager, wdeWorkExecutorManager);
        // Called last, after every field is set, so the listener sees a fully built engine.
        this.wdeListener.onWdeCreate(wdeState, wdeWorkQueueManager);
    }

    /**
     * Provided so that tests can construct this class without using the {@link WdeFactory}
     *
     * @param engineThreadFactory {@link #engineThreadFactory}
     * @param wdeWorkExecutorManager {@link #wdeWorkExecutorManager}
     * @param defaultWorkExecutor {@link #defaultWorkExecutor}
     * @param clock {@link #clock}
     * @param wdeState    {@link #wdeState}
     * @param wdeWorkQueueContext {@link #wdeWorkQueueContext}
     * @param wdeWorkQueueManager {@link #wdeWorkQueueManager}
     * @param wdeWorkToProcessCollector {@link #wdeWorkToProcessCollector}
     * @param wdeStateReporter {@link #wdeStateReporter}
     * @param wdeWorkGroupManager {@link #wdeWorkGroupManager}
     * @param wdeWorkRouter {@link #wdeWorkRouter}
     * @param wdeWorkDistributor {@link #wdeWorkDistributor}
     */
    WorkDistributionEngine(
            ThreadFactory engineThreadFactory,
            WdeWorkExecutorManager<WdeSession, WdeWork> wdeWorkExecutorManager,
            WdeWorkExecutor<WdeSession, WdeWork> defaultWorkExecutor,
            IClock clock,
            WdeState wdeState,
            WdeWorkQueueContext<WdeSession, WdeWork> wdeWorkQueueContext,
            WdeWorkQueueManager<WdeSession, WdeWork> wdeWorkQueueManager,
            WdeWorkToProcessCollector<WdeSession, WdeWork> wdeWorkToProcessCollector,
            WdeStateReporter<WdeSession, WdeWork> wdeStateReporter,
            WdeWorkGroupManager<WdeSession, WdeWork> wdeWorkGroupManager,
            WdeWorkRouter<WdeSession, WdeWork> wdeWorkRouter, WdeWorkDistributor<WdeSession, WdeWork> wdeWorkDistributor) {
        this.engineThreadFactory = engineThreadFactory;
        this.wdeWorkExecutorManager = wdeWorkExecutorManager;
        this.defaultWorkExecutor = defaultWorkExecutor;
        this.wdeState = wdeState;
        this.wdeWorkQueueManager = wdeWorkQueueManager;
        this.wdeWorkToProcessCollector = wdeWorkToProcessCollector;
        this.clock = clock;
        this.wdeWorkQueueContext = wdeWorkQueueContext;
        this.wdeWorkGroupManager = wdeWorkGroupManager;
        this.wdeStateReporter = wdeStateReporter;
        this.wdeWorkRouter = wdeWorkRouter;
        this.wdeWorkDistributor = wdeWorkDistributor;
        // Tests built this way get no listener callbacks, and onWdeCreate is never called.
        wdeListener = IWdeListener.NOOP_INSTANCE;
    }

    public WdeState getState() {
        return wdeState;
    }

    /**
     * Must be called in order for the WDE to process tasks.
     */
    public void start() {
        runStateLock.lock();
        try {
            // start() is allowed once only. A second call, or a call after shutdown, fails this
            // check.
            Preconditions.checkState(WdeState.RunState.CREATED == wdeState.getRunState(),
                    "Work Distribution Engine can only be started from a created state.");
            log.info("{}:: Starting", wdeState.getInternalName());
            wdeState.markStarting();
            wdeThread = engineThreadFactory.newThread(this);
            // setDaemon must be called before start(). The factory is also built with daemon true,
            // so this holds even for a factory passed in through the test constructor.
            wdeThread.setDaemon(true);
            wdeThread.start();
        } finally {
            runStateLock.unlock();
        }
    }

    @Override
    public final void run() {
        try {
            // Registers the current thread as the WDE thread before any round runs. This call must
            // come before the other steps.
            WdeThreadChecker.setWDEThread();
            wdeState.markStarted();
            // Marks a round complete before the first real round, so round timing starts from when
            // the engine thread starts.
            wdeState.markRoundCompletion();
            mainLoop();
            // Answers the requests added after the last round's drain.
            wdeStateReporter.dumpInternalReportIfTime();
        } catch (Exception e) {
            // Any exception ends the engine thread for good. The state is left at FAILURE and no
            // round is retried.
            wdeState.setRunState(WdeState.RunState.FAILURE);
            // Ends isRunning, so report requests are answered at once instead of waiting for a round;
            // the requests already waiting are answered here.
            wdeState.stop();
            log.error("{}:: FATAL::Work Distribution Engine stopped due to error: {}", wdeState.getInternalName(), e.getMessage(), e);
            wdeStateReporter.dumpInternalReportNow();
            wdeStateReporter.dumpInternalReportIfTime();
        } finally {
            // Runs on both normal exit and failure. shutdownMainThread relies on it through
            // isStopped to tell a clean stop from a timeout.
            wdeState.markStopped();
        }
    }


    private void mainLoop() {
        // Ends once shutdownMainThread calls wdeState.stop(). The interrupt there is meant to
        // break the wait inside waitForWork.
        while (wdeState.isRunning()) {
            executeRound();
        }
    }

    private void executeRound() {
        final int workRoutedCount = routeCollectedWork();
        log.trace("{}:: Work Routed Count: {}", wdeState.getInternalName(), workRoutedCount);

        executeRoutedWork();
        houseKeeping();
        updateReports();
        waitForMoreWork();
    }

    private int routeCollectedWork() {
        // Notifications are cleared before routing, not after. A notice raised while routing then
        // stays set for waitForWork in the same round.
        wdeWorkToProcessCollector.clearMoreWorkNotifications();
        return wdeWorkRouter.routeCollectedWork();
    }

    private void executeRoutedWork() {
        wdeState.setEngineTask(WdeState.EngineTask.EXECUTING);
        wdeWorkDistributor.distributeWork();
    }

    private void houseKeeping() {
        wdeState.setEngineTask(WdeState.EngineTask.HOUSE_KEEPING);
        wdeWorkQueueContext.drainWorkQueuesMarkedForRemovalTo(wdeWorkQueueManager::removeWorkQueue);
    }

    private void updateReports() {
        wdeState.setEngineTask(WdeState.EngineTask.REPORTING);
        wdeStateReporter.dumpInternalReportIfTime();
        wdeState.markRoundCompletion();
    }

    private void waitForMoreWork() {
        wdeState.setEngineTask(WdeState.EngineTask.WAITING_FOR_WORK);
        wdeWorkToProcessCollector.waitForWork();
    }

    /**
     * Creates a new work group that will be executed by the default work executor.
     * All work groups must be created prior to starting the WDE.
     *
     * @param name                      Used as the name of the work group.  Should be set to something {@link WdeWorkInfo#getWorkType()}
     * @param maxNumberOfWorkers        If the predicate returns true, then only this fixed number of work items for that work group will be processed.
     * @param isWorkInGroupPredicate Returns true if the given {@link WdeWorkInfo} is in the the work group this predicate represents.
     */
    public void createWorkGroup(String name,
                                int maxNumberOfWorkers,
                                Predicate<WdeWorkInfo<WdeWork>> isWorkInGroupPredicate){
        // Checked before taking the lock, so a bad limit fails even after the engine has started.
        Preconditions.checkArgument(maxNumberOfWorkers > 0, "Work group must have > 0 max threads but was " + maxNumberOfWorkers);
        runStateLock.lock();
        try {
            // Work groups are fixed once the engine is started. The lock keeps this check and the
            // creation from racing start() or shutdown().
            Preconditions.checkState(WdeState.RunState.CREATED == wdeState.getRunState(),
                    "Creation of work groups only allowed before the WDE is started.");
            wdeWorkGroupManager.createWorkGroup(name, maxNumberOfWorkers, defaultWorkExecutor, isWorkInGroupPredicate);
        } finally {
            runStateLock.unlock();
        }
    }


    /**
     * Creates a new work group with its own separate work executor / thread pool.
     * All work groups must be created prior to starting the WDE.
     */
    void createWorkGroupWithSeparateThreadPool(String name,
                                               int maxNumberOfThreads,
                                               int sizeOfWorkBackLogQueue,
                                               Predicate<WdeWorkInfo<WdeWork>> isWorkInGroupPredicate) {
        runStateLock.lock();
        try {
            Preconditions.checkState(WdeState.RunState.CREATED == wdeState.getRunState(),
                    "Creation of work groups only allowed before the WDE is started.");
            WdeWorkExecutor<WdeSession, WdeWork> workExecutor = wdeWorkExecutorManager.createWorkExecutor(getState().getInternalName(),
                    name,
                    maxNumberOfThreads,
                    maxNumberOfThreads,
                    sizeOfWorkBackLogQueue);
            // The group limit is Integer.MAX_VALUE, so only the executor's own thread count bounds
            // this group. Core and max threads are both set to maxNumberOfThreads.
            wdeWorkGroupManager.createWorkGroup(name, Integer.MAX_VALUE, workExecutor, isWorkInGroupPredicate);
        } finally {
            runStateLock.unlock();
        }
    }

    /**
     * Creates a new work queue under control of the WDE.  The Queue will be ready for work on return.
     * Work Queues can be created while the WDE is executing.
     *
     * @param name Name that appears in logs and reports.
     * @param backPressureListener Called whenever the queue's back pressure state changes. True implies back pressure is being exerted.
     */
    public WdeWorkQueue<WdeSession, WdeWork> createWorkQueue(String name,
                                                             WdeSession session,
                                                             Consumer<Boolean> backPressureListener) {
        return wdeWorkQueueManager.createWorkQueue(getState().getInternalName(), name, session, wdeWorkQueueContext, backPressureListener);
    }

    /**
     * Shutdown the work queues and processor
     * @param timeout  The maximum time to wait
     * @param unit     The time unit of the timeout argument
     * @return true if shutdown was successfully, this returns before the timeout elapses if everything shuts down early, otherwise false is returned
     * @throws InterruptedException if interrupted while waiting
     */
    public boolean shutdown(long timeout, TimeUnit unit) throws InterruptedException {
        return shutdown(timeout, unit, WdeReportLevel.UNCLEAN_ONLY);
    }

    /**
     * Shutdown the work queues and processor
     * @param timeout  The maximum time to wait
     * @param unit     The time unit of the timeout argument
     * @return true if shutdown was successfully, this returns before the timeout elapses if everything shuts down early, otherwise false is returned
     * @throws InterruptedException if interrupted while waiting
     */
    public boolean shutdown(long timeout, TimeUnit unit, WdeReportLevel shutdownReportLevel) throws InterruptedException {
        runStateLock.lock();
        try {
            // A second shutdown after a successful one, or after the engine thread ended on an
            // error, lands here and reports success without touching queues or executors.
            if (wdeState.isStopped()) {
                shutdownResult = "WDE was not running";
                return true;
            }

            final long shutdownStartTime = clock.currentTimeMillis();
            // Setting SHUTTING_DOWN under runStateLock means a start() or createWorkGroup() that
            // gets the lock afterwards fails its CREATED check.
            wdeState.setRunState(WdeState.RunState.SHUTTING_DOWN);

            // Queues are shut down first, then executors, then the engine thread. Each phase gets
            // the full timeout on its own, so a call can block for up to about three times the
            // timeout plus the 10 second report wait. A failed phase returns false at once,
            // leaving the run state at SHUTTING_DOWN and the later phases not run.
            if (!shutdownWorkQueues(timeout, unit)) {
                shutdownResult = "Failed to shutdown work queues.";
                return false;
            }

            if (!shutdownWorkExecutors(timeout, unit)) {
                shutdownResult = "Failed to shutdown work executors.";
                return false;
            }

            final boolean stopped = shutdownMainThread(timeout, unit, shutdownReportLevel);

            // At this point shutdownResult holds the internal report, or the report failure
            // message, written by shutdownMainThread. It is folded into the final summary, so the
            // two assignments must stay in this order.
            shutdownResult = String.format("%s:: Shutdown ran for %sms.  Success: %s.  Internal Report: %s",
                    wdeState.getInternalName(), clock.currentTimeMillis() - shutdownStartTime, stopped, shutdownResult);

            log.infoWithNewlines(shutdownResult);

            return stopped;
        } finally {
            runStateLock.unlock();
        }
    }

    private boolean shutdownWorkQueues(long timeout, TimeUnit unit) throws InterruptedException {
        if (!wdeWorkQueueManager.shutdownQueues(timeout, unit)) {
            wdeStateReporter.dumpInternalReportNow();
            return false;
        }
        return true;
    }

    private boolean shutdownWorkExecutors(long timeout, TimeUnit unit) {
        if (!wdeWorkExecutorManager.shutdown(timeout, unit, true)) {
            wdeStateReporter.dumpInternalReportNow();
            return false;
        }
        return true;
    }

    private boolean shutdownMainThread(long timeout,
                                       TimeUnit unit,
                                       WdeReportLevel shutdownReportLevel) throws InterruptedException {
        log.info("{}:: Shutting down main thread...", wdeState.getInternalName());
        wdeState.stop();
        // wdeThread is null if start() was never called. The stop then depends only on the state
        // change above.
        if (wdeThread != null) {
            wdeThread.interrupt();
            // Thread.join treats 0 as wait forever, so a timeout under one millisecond blocks
            // until the engine thread ends. For example, 5 SECONDS becomes 5000 ms.
            wdeThread.join(unit.toMillis(timeout));
        }

        try {
            //Everything is shutdown at this point.  Wait max of 10 seconds for wde to report back
            shutdownResult = wdeStateReporter.getInternalReport(shutdownReportLevel).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            //A report failure is logged and recorded, not rethrown.
            log.warn("{}:: Failure Getting Internal Report", wdeState.getInternalName(), e);
            // A failed or timed out report does not change the return value. Only isStopped below
            // decides success.
            shutdownResult = "Failure getting internal Report.  Reason:" + ExceptionUtils.messageChainToString(e);
        }
        // False here means the engine thread did not finish within the join timeout.
        if (!wdeState.isStopped()) {
            log.info("{}:: Timed out shutting down main thread", wdeState.getInternalName());
            return false;
        }
        log.info("{}:: Main thread shut down", wdeState.getInternalName());
        return true;
    }

    public String getShutdownResult() {
        return shutdownResult;
    }

    /**
     * Requests that the WDE dump its internal state.  This is done back in the handler thread
     * so there can be a slight delay in its completion.  Future.get should be called with a timeout.
     *
     * @return Report of the WDE internal state.
     */
    public Future<String> requestWdeStateReport() {
        return wdeStateReporter.getInternalReport(WdeReportLevel.FULL);
    }

    public List<String> getWorkGroupNames() {
        return wdeWorkGroupManager.getWorkGroupNames();
    }

    public List<String> getWorkExecutorNames() {
        return wdeWorkExecutorManager.getWorkExecutorNames();
    }

    /**
     * Checks to make sure there's a workExecutor with this name and that maxThreads is > 0.
     */
    public synchronized void setWorkExecutorMaxThreads(String workExecutorName, int maxThreads) {
        final Optional<WdeWorkExecutor<WdeSession, WdeWork>> foundWorkExecutorOptional = wdeWorkExecutorManager.getWorkExecutorByName(workExecutorName);
        Preconditions.checkArgument(foundWorkExecutorOptional.isPresent(), "No work executor found for name '" + workExecutorName + "'.  Max threads was not changed");
        Preconditions.checkArgument(maxThreads > 0, "Attempt to set max threads to a value of less than one.  The value was not changed.");
        WdeWorkExecutor<WdeSession, WdeWork> workExecutor = foundWorkExecutorOptional.get();
        verifyNotBelowWorkGroupsThatShareThisExecutor(maxThreads, workExecutor);
        // Called only after every check passes, so a rejected value leaves the executor unchanged.
        workExecutor.setMaxThreads(maxThreads);
    }

    public synchronized Optional<ThreadCounts> getWorkExecutorThreadCounts(String workExecutorName) {
        final Optional<WdeWorkExecutor<WdeSession, WdeWork>> workExecutorOptional = wdeWorkExecutorManager.getWorkExecutorByName(workExecutorName);
        return workExecutorOptional.map(we -> new ThreadCounts(we.getApproxWorkInProgressCount(), we.getMaxThreads()));
    }

    /**
     * Checks to make sure there's a workGroup with this name and that threadLimit is > 0.
     */
    public synchronized void setWorkGroupThreadLimit(String workGroupName, int threadLimit) {
        final Optional<WdeWorkGroup<WdeSession, WdeWork>> foundWorkGroupOptional = wdeWorkGroupManager.getWorkGroupByName(workGroupName);
        Preconditions.checkArgument(foundWorkGroupOptional.isPresent(), "No work group found for name '" + workGroupName + "'.  Thread limit was not changed");
        Preconditions.checkArgument(threadLimit > 0, "Attempt to set thread limit to a value of less than one.  The value was not changed.");
        WdeWorkGroup<WdeSession, WdeWork> workGroup = foundWorkGroupOptional.get();
        // No check is made against the executor's max threads here. A group limit above the
        // executor's threads can be set, which later makes setWorkExecutorMaxThreads refuse values
        // below it.
        workGroup.setThreadLimit(threadLimit);
    }

    /**
     * A shared executor must have at least as many threads as the largest limit of any work group
     * using it. For example, groups limited to 3 and 5 on the default executor make max threads 4
     * fail, naming the group limited to 5. Groups with no sharers set no floor, so any value above
     * zero passes.
     */
    private void verifyNotBelowWorkGroupsThatShareThisExecutor(final int threadLimit,
                                                               final WdeWorkExecutor<WdeSession, WdeWork> workExecutor) {
        final WorkGroupMinThreadFinder<WdeSession, WdeWork> workGroupMinThreadFinder = new WorkGroupMinThreadFinder<>(workExecutor);
        wdeWorkGroupManager.forEachWorkGroup(workGroupMinThreadFinder);
        Preconditions.checkArgument(threadLimit >= workGroupMinThreadFinder.getLargestThreadLimit(),
                "Max threads can not be lower than the limit that is configured for work group '" + workGroupMinThreadFinder.getWorkGroupName() + "'.  The value was not changed.");
    }

    public synchronized Optional<WorkGroupThreadCounts> getWorkGroupThreadCounts(String workGroupName) {
        final Optional<WdeWorkGroup<WdeSession, WdeWork>> workGroupOptional = wdeWorkGroupManager.getWorkGroupByName(workGroupName);
        return workGroupOptional.map(wg -> new WorkGroupThreadCounts(wg.getTotalInProcess(), wg.getThreadLimit(), wg.getWorkExecutor().getName()));
    }

    private static class WorkGroupMinThreadFinder<WdeSession, WdeWork> implements Consumer<WdeWorkGroup<WdeSession, WdeWork>> {
        /**
         * Starts at 0, so with no matching group the check against any positive value passes and
         * workGroupName stays null.
         */
        private int largestThreadLimit;
        private String workGroupName;
        private final WdeWorkExecutor<WdeSession, WdeWork> workExecutor;

        WorkGroupMinThreadFinder(WdeWorkExecutor<WdeSession, WdeWork> workExecutor) {
            this.workExecutor = workExecutor;
        }

        @Override
        public void accept(WdeWorkGroup wdeWorkGroup) {
            // Executors are matched by identity, not by name.
            if (workExecutor == wdeWorkGroup.getWorkExecutor()) {
                final int threadLimit = wdeWorkGroup.getThreadLimit();
                // Groups made by createWorkGroupWithSeparateThreadPool carry Integer.MAX_VALUE as
                // their limit. They are skipped so that they never block resizing their own
                // executor.
                if (threadLimit != Integer.MAX_VALUE) {
                    // A strict comparison keeps the first group seen when two share the largest
                    // limit. That group's name is the one reported in the error.
                    if (threadLimit > largestThreadLimit) {
                        largestThreadLimit = threadLimit;
                        workGroupName = wdeWorkGroup.getName();
                    }
                }
            }
        }

        int getLargestThreadLimit() {
            return largestThreadLimit;
        }

        String getWorkGroupName() {
            return workGroupName;
        }

    }

    public static class ThreadCounts {
        private final int current;
        private final int max;

        public ThreadCounts(int current, int max) {
            this.current = current;
            this.max = max;
        }

        public int getCurrent() {
            return current;
        }

        public int getMax() {
            return max;
        }
    }

    public static class WorkGroupThreadCounts extends ThreadCounts {
        private final String workExecutorName;
        public WorkGroupThreadCounts(int current, int max, String workExecutorName) {
            super(current, max);
            this.workExecutorName = workExecutorName;
        }

        public String getWorkExecutorName() {
            return workExecutorName;
        }
    }

}
