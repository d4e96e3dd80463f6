/*
 * Builds text reports of an engine's state, with the work group, executor and work queue managers
 * each appending their own section. While the engine is running, getInternalReport only queues a
 * future, and each call to dumpInternalReportIfTime answers the queue and, with trace logging on,
 * logs a full report at most every five seconds. Once the engine is not running, reports are built
 * at once on the caller's thread.
 */
package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Builds text reports of engine state. Requests made while the engine is running are answered from
 * dumpInternalReportIfTime, on the thread that calls it, or at once when the engine stops meanwhile.
 */
class WdeStateReporter<WdeSession, WdeWork> {

    private static final Logger log = LoggerFactory.getLogger(WdeStateReporter.class, "WDE::");
    private static final long LOG_REPORT_EVERY_MS = TimeUnit.SECONDS.toMillis(5);

    private final ConcurrentLinkedQueue<SettableFuture<String>> reportRequests = new ConcurrentLinkedQueue<>();
    private final IClock clock;
    private final WdeState wdeState;
    private final WdeWorkToProcessCollector<WdeSession, WdeWork> workToProcessCollector;
    private final WdeWorkQueueManager<WdeSession, WdeWork> wdeWorkQueueManager;
    private final WdeWorkGroupManager<WdeSession, WdeWork> workGroupManager;
    private final WdeWorkExecutorManager<WdeSession, WdeWork> workExecutorManager;

    /**
     * Starts at zero, so the first traced check reports at once for any clock reading above five
     * seconds.
     */
    private long lastReportTime = 0;

    WdeStateReporter(final IClock clock,
                     final WdeState wdeState,
                     final WdeWorkToProcessCollector<WdeSession, WdeWork> workToProcessCollector,
                     final WdeWorkQueueManager<WdeSession, WdeWork> wdeWorkQueueManager,
                     final WdeWorkGroupManager<WdeSession, WdeWork> workGroupManager,
                     final WdeWorkExecutorManager<WdeSession, WdeWork> workExecutorManager) {

        this.clock = clock;
        this.wdeState = wdeState;
        this.workToProcessCollector = workToProcessCollector;
        this.wdeWorkQueueManager = wdeWorkQueueManager;
        this.workGroupManager = workGroupManager;
        this.workExecutorManager = workExecutorManager;
    }

    void dumpInternalReportIfTime() {
        if (log.isTraceEnabled()) {
            // The comparison is strict, so a check exactly 5000 ms after the last report waits for
            // a later call.
            if (clock.currentTimeMillis() - lastReportTime > LOG_REPORT_EVERY_MS) {
                lastReportTime = clock.currentTimeMillis();
                dumpInternalReportNow();
            }
        }
        // Runs whether or not trace is enabled, so queued requests are answered on every call.
        answerReportRequests();
    }

    private void answerReportRequests() {
        // One FULL report is built only when requests are pending, and every future drained in
        // this pass shares it, including requests added while the loop runs.
        if (! reportRequests.isEmpty()) {
            String report = generateInternalReport(WdeReportLevel.FULL);
            SettableFuture<String> settableFuture;
            while ((settableFuture = reportRequests.poll()) != null) {
                settableFuture.set(report);
            }
        }
    }

    void dumpInternalReportNow() {
        String report = generateInternalReport(WdeReportLevel.FULL);
        log.infoWithNewlines(report);
    }

    /**
     * Returns a future at once; while running it completes on the next dumpInternalReportIfTime
     * call, otherwise it is already set.
     */
    Future<String> getInternalReport(final WdeReportLevel wdeReportLevel) {
        SettableFuture<String> settableFuture = SettableFuture.create();

        // isRunning reads the timeStopped marker, which stays -1 from markStarting until stop.
        if (wdeState.isRunning()) {
            reportRequests.add(settableFuture);
            // The engine may have stopped since the check, after its last drain: nothing else
            // would answer the request then.
            if (! wdeState.isRunning()) {
                answerReportRequests();
            }
        } else {
            // This path uses the caller's level, while queued requests are answered at FULL level.
            String report = generateInternalReport(wdeReportLevel);
            settableFuture.set(report);
        }

        return settableFuture;
    }

    String generateInternalReport(final WdeReportLevel wdeReportLevel) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n>>>>Work Distribution Engine<<<<");
        stringBuilder.append("\n Name: ").append(wdeState.getInternalName());
        stringBuilder.append("\n State: ").append(wdeState.getRunState());
        stringBuilder.append("\n Last Task: ").append(wdeState.getEngineTask());
        stringBuilder.append("\n Started: ").append(ReportUtility.formatDate(wdeState.getTimeStarted()));
        stringBuilder.append("\n Stopped: ");
        long timeStopped = wdeState.getTimeStopped();
        // Zero means markStarting was never called.
        if (timeStopped == 0) {
            stringBuilder.append("Never Started");
        } else {
            stringBuilder.append(ReportUtility.formatDate(timeStopped));
        }
        stringBuilder.append("\n Last Round: ").append(ReportUtility.formatDate(wdeState.getTimeOfLastCompletedRound()));
        stringBuilder.append("\n Report Time: ").append(ReportUtility.formatDate(clock.currentTimeMillis()));

        stringBuilder.append("\n NewWork: ").append(workToProcessCollector.getNewWorkCollector().getStateReport());

        // Each manager appends its own section at the given level, in this order.
        workGroupManager.populateInternalReport(stringBuilder, wdeReportLevel);
        workExecutorManager.populateInternalReport(stringBuilder, wdeReportLevel);
        wdeWorkQueueManager.populateInternalReport(stringBuilder, wdeReportLevel);

        return stringBuilder.toString();
    }
}
