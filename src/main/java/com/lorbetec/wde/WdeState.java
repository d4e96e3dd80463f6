/*
 * Holds one engine's lifecycle and timing state: its run state, the task it is doing, its start
 * and stop times, and per-round cycle metrics. markStarting, markStarted, stop and markStopped
 * move it through the lifecycle, and each markRoundCompletion call records the time since the
 * previous one. runState, engineTask, timeOfLastCompletedRound and lastCapturedMetrics are
 * volatile and timeStopped is atomic, while the other mutable fields are plain.
 * lastCapturedMetrics is swapped in as a whole object that receives no further samples.
 */
package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class WdeState {
    private static final Logger log = LoggerFactory.getLogger(WdeState.class, "WDE::");

    /**
     * isAcceptingWork is true only for STARTING and STARTED.
     */
    public enum RunState {
        CREATED(false),
        STARTING(true),
        STARTED(true),
        SHUTTING_DOWN(false),
        STOPPED(false),
        FAILURE(false);

        private final boolean acceptingWork;

        RunState(final boolean acceptingWork) {
            this.acceptingWork = acceptingWork;
        }

        public boolean isAcceptingWork() {
            return acceptingWork;
        }
    }

    public enum EngineTask {
        WAITING_FOR_WORK,
        REPORTING,
        ROUTING,
        EXECUTING,
        HOUSE_KEEPING,
        STOPPED,

        ;
    }

    /**
     * The counter is static, so names may repeat but internal names do not: two engines named
     * "wde" become "wde1" and "wde2".
     */
    private static final AtomicInteger workDistributionEngineIdGen = new AtomicInteger(0);
    private final String internalName;
    private final String name;
    private final IClock clock;

    volatile private RunState runState = RunState.CREATED;
    /**
     * Zero until markStarting, -1 while running, then the clock time once stop is called;
     * isRunning and the reporter's "Never Started" text rely on these values.
     */
    private final AtomicLong timeStopped = new AtomicLong(0);
    private long timeStarted;
    volatile private long timeOfLastCompletedRound;
    volatile private EngineTask engineTask = EngineTask.STOPPED;
    private final long timeBetweenMetricCapturesMs;
    private WdeMetrics engineCycleMetrics;
    private long lastMetricsCaptureTime;
    volatile private WdeMetrics lastCapturedMetrics;

    WdeState(final String name, final IClock clock, final long timeBetweenMetricCapturesMs) {
        this.name = name;
        this.internalName = name + workDistributionEngineIdGen.incrementAndGet();
        this.clock = clock;
        this.timeBetweenMetricCapturesMs = timeBetweenMetricCapturesMs;
        // Both start at construction, so the first round's sample is measured from creation.
        this.lastMetricsCaptureTime = timeOfLastCompletedRound = clock.currentTimeMillis();
        this.lastCapturedMetrics = new WdeMetrics();
        this.engineCycleMetrics = new WdeMetrics();
        log.info("{}:: Created '{}'", internalName, internalName);
    }

    public EngineTask getEngineTask() {
        return engineTask;
    }

    void setEngineTask(final EngineTask engineTask) {
        this.engineTask = engineTask;
    }

    public String getName() {
        return name;
    }

    public String getInternalName() {
        return internalName;
    }

    public RunState getRunState() {
        return runState;
    }

    public long getTimeStarted() {
        return timeStarted;
    }

    public long getTimeStopped() {
        return timeStopped.get();
    }

    public boolean isRunning() {
        return timeStopped.get() == -1L;
    }

    void markStarting() {
        timeStopped.set(-1L);
        setRunState(RunState.STARTING);
    }

    void markStarted() {
        setRunState(RunState.STARTED);
        timeStarted = clock.currentTimeMillis();
        log.info("{}:: {} is running", internalName, Thread.currentThread().getName());
    }

    void markStopped() {
        setEngineTask(EngineTask.STOPPED);
        // A FAILURE state is kept, so a failed engine does not report a clean stop.
        if (runState != RunState.FAILURE) {
            setRunState(RunState.STOPPED);
        }
        log.info("{}:: {} is shut down", internalName, Thread.currentThread().getName());
    }

    void setRunState(final RunState runState) {
        this.runState = runState;
    }

    boolean isStopped() {
        // SHUTTING_DOWN is not counted as stopped.
        return runState == RunState.CREATED || runState == RunState.STOPPED || runState == RunState.FAILURE;
    }

    void stop() {
        timeStopped.set(clock.currentTimeMillis());
    }

    public boolean isAcceptingWork() {
        return runState.isAcceptingWork();
    }

    void markRoundCompletion() {
        long now = clock.currentTimeMillis();
        long timeSinceLastRound = now - timeOfLastCompletedRound;
        timeOfLastCompletedRound = now;
        engineCycleMetrics.addValue(timeSinceLastRound);
        // With a 1000 ms interval and a capture at 0, the rounds ending at 400 and 700 only add
        // samples, and the round at 1100 publishes all three samples and starts a fresh
        // WdeMetrics.
        if (now - lastMetricsCaptureTime >= timeBetweenMetricCapturesMs) {
            lastCapturedMetrics = engineCycleMetrics;
            engineCycleMetrics = new WdeMetrics();
            lastMetricsCaptureTime = now;
        }
    }

    public WdeMetrics getEngineCycleMetrics() {
        return lastCapturedMetrics;
    }

    public long getTimeOfLastCompletedRound() {
        return timeOfLastCompletedRound;
    }
}
