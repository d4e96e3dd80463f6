/*
 * Schedules periodic RDE telemetry events from two triggers: WDE lifecycle callbacks and property
 * changes. Each creation callback builds a consumer over the engine object it receives and then
 * calls the matching update method. That method hands the consumer to the telemeter when the
 * kind's flag is on, or cancels the existing schedule when it is off. The property callbacks
 * registered in the constructor call the same three update methods. Until the matching creation
 * callback has run, the consumer is null, so an update only logs. Each kind owns one consumer
 * field and one schedule field, and its update method is the only code that replaces that
 * schedule.
 */
package com.renrilin.rest.requester.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.telemetry.RestRequesterMetricsEvents;
import com.renrilin.rest.telemetry.RestRequesterMetricsTelemeter;
import com.renrilin.telemetry.TelemetryPublishSchedule;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyChangeListener;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.lorbetec.wde.IWdeListener;
import com.lorbetec.wde.IWdeWorkExecutor;
import com.lorbetec.wde.IWdeWorkGroup;
import com.lorbetec.wde.IWdeWorkQueueManager;
import com.lorbetec.wde.WdeMetrics;
import com.lorbetec.wde.WdeState;
import com.lorbetec.wde.WdeWorkQueueMetrics;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Publishes three kinds of RDE telemetry: general status, work queue stats and work executor
 * stats. Each can be enabled and timed separately. Changes to these properties re-run the matching
 * update method while running, even though they are marked requiresRestart.
 */
public class RdeTelemetryListener implements IWdeListener {

    /**
     * Only the three update methods log through this logger, once per call, at info level.
     */
    private static final Logger log = LoggerFactory.getLogger(RdeTelemetryListener.class, "REST:: ");
    /**
     * Creates and returns the schedules for all three event kinds. The consumers given to it fill
     * in the event objects.
     */
    private final RestRequesterMetricsTelemeter telemeter;
    /**
     * Each schedule field stays null until the first enabled update for its kind and is set back
     * to null when that kind is disabled. Keeping the reference is what lets the next update
     * cancel it.
     */
    private TelemetryPublishSchedule queueSchedule;
    private TelemetryPublishSchedule generalSchedule;
    private TelemetryPublishSchedule executorSchedule;
    /**
     * The consumer fields stay null until the engine reports the matching object. This is what
     * stops property changes that arrive first from scheduling anything.
     */
    private RdeGeneralStatusEventConsumer generalStatusEventConsumer;
    private RdeQueueTelemetryConsumer queueTelemetryConsumer;
    private WorkExecutorTelemetryEventConsumer workExecutorTelemetryEventConsumer;

    /**
     * Holds six static properties, an enabled flag and an interval for each telemetry kind. The
     * update methods read them afresh on every call instead of caching them.
     */
    @PropertyContainer
    public static class Config {

        /**
         * Defaults are: work queue telemetry on, general and executor telemetry off, and all
         * intervals 60 seconds.
         */
        @Property(
                name = "cpg.rde.telemetry.work.queue.interval.sec",
                defaultValue = "60",
                requiresRestart = true
        )
        @PropertyDescription("The time in seconds between gathering work queue stats for telemetry")
        public static final TimeProperty TELEMETRY_WORK_QUEUE_INTERVAL_SEC = TimeProperty.create(TimeUnit.SECONDS);

        @Property(
                name = "cpg.rde.telemetry.work.queue.enabled",
                defaultValue = "true",
                requiresRestart = true
        )
        @PropertyDescription("Enable rest distribution engine work queue telemetry")
        public static final BooleanProperty TELEMETRY_WORK_QUEUE_ENABLED = BooleanProperty.create();

        @Property(
                name = "cpg.rde.telemetry.general.interval.sec",
                defaultValue = "60",
                requiresRestart = true
        )
        @PropertyDescription("The time in seconds between gathering work executor stats for telemetry")
        public static final TimeProperty TELEMETRY_GENERAL_INTERVAL_SEC = TimeProperty.create(TimeUnit.SECONDS);

        @Property(
                name = "cpg.rde.telemetry.general.enabled",
                defaultValue = "false",
                requiresRestart = true
        )
        @PropertyDescription("Enable rest distribution engine general telemetry")
        public static final BooleanProperty TELEMETRY_GENERAL_ENABLED = BooleanProperty.create();

        @Property(
                name = "cpg.rde.telemetry.executor.interval.sec",
                defaultValue = "60",
                requiresRestart = true
        )
        @PropertyDescription("The time in seconds between gathering work executor stats for telemetry")
        public static final TimeProperty TELEMETRY_EXECUTOR_INTERVAL_SEC = TimeProperty.create(TimeUnit.SECONDS);

        @Property(
                name = "cpg.rde.telemetry.executor.enabled",
                defaultValue = "false",
                requiresRestart = true
        )
        @PropertyDescription("Enable rest distribution engine executor telemetry")
        public static final BooleanProperty TELEMETRY_EXECUTOR_ENABLED = BooleanProperty.create();
    }

    /**
     * Creates no schedule. It only wires two callbacks per kind, so changing either the flag or
     * the interval of one kind re-runs only that kind's update.
     */
    public RdeTelemetryListener(
            RestRequesterMetricsTelemeter telemeter, PropertyChangeListener propertyChangeListener
    ) {
        this.telemeter = telemeter;
        propertyChangeListener.registerCallback(
                Config.TELEMETRY_GENERAL_INTERVAL_SEC,
                this::updateGeneralTelemetryConfig
        );
        propertyChangeListener.registerCallback(Config.TELEMETRY_GENERAL_ENABLED, this::updateGeneralTelemetryConfig);
        propertyChangeListener.registerCallback(
                Config.TELEMETRY_WORK_QUEUE_INTERVAL_SEC,
                this::updateWorkQueueTelemetryConfig
        );
        propertyChangeListener.registerCallback(
                Config.TELEMETRY_WORK_QUEUE_ENABLED,
                this::updateWorkQueueTelemetryConfig
        );
        propertyChangeListener.registerCallback(
                Config.TELEMETRY_EXECUTOR_INTERVAL_SEC,
                this::updateWorkExecutorTelemetryConfig
        );
        propertyChangeListener.registerCallback(
                Config.TELEMETRY_EXECUTOR_ENABLED,
                this::updateWorkExecutorTelemetryConfig
        );
    }

    /**
     * If the engine is reported again, the consumer is replaced, and the update cancels the old
     * general schedule before scheduling the new consumer.
     */
    @Override
    public void onWdeCreate(WdeState wdeState, IWdeWorkQueueManager wdeWorkQueueManager) {
        // Must be created before the schedule update, which hands this consumer to the telemeter.
        generalStatusEventConsumer = new RdeGeneralStatusEventConsumer(wdeState, wdeWorkQueueManager);
        updateGeneralTelemetryConfig();
    }

    /**
     * At most one general schedule exists at a time. A reschedule cancels the old one, and
     * disabling also clears the field, so repeated disables do nothing. The interval is passed in
     * milliseconds; the default 60 seconds becomes 60000 ms.
     */
    private void updateGeneralTelemetryConfig() {
        // Both conditions are required. With the flag on but no consumer yet, control goes to the
        // disabled branch.
        if (generalStatusEventConsumer != null && Config.TELEMETRY_GENERAL_ENABLED.getValueAsPrimitive()) {
            log.info(
                    "Scheduling RDE general stats for telemetry for every {} seconds",
                    Config.TELEMETRY_GENERAL_INTERVAL_SEC.getValue()
            );
            // Cancelling first keeps an interval change from leaving two schedules running.
            if (generalSchedule != null) {
                generalSchedule.cancel();
            }
            // The returned schedule is stored so that a later interval change or disable can
            // cancel it.
            generalSchedule = telemeter.scheduleRdeGeneralStatusEvent(
                    generalStatusEventConsumer,
                    Config.TELEMETRY_GENERAL_INTERVAL_SEC.getMillis(),
                    TimeUnit.MILLISECONDS
            );
        } else {
            // This message also appears when the flag is on but the engine has not been created
            // yet, for example when a property changes at startup.
            log.info("RDE general telemetry is disabled.");
            if (generalSchedule != null) {
                generalSchedule.cancel();
                generalSchedule = null;
            }
        }
    }

    @Override
    public void onWdeWorkQueueManagerCreate(WdeState wdeState, IWdeWorkQueueManager workQueueManager) {
        // A new queue manager replaces the previous consumer. When the flag is on, the update
        // cancels the old queue schedule and schedules the new consumer.
        queueTelemetryConsumer = new RdeQueueTelemetryConsumer(workQueueManager);
        updateWorkQueueTelemetryConfig();
    }

    private void updateWorkQueueTelemetryConfig() {
        // A null consumer falls through to the disabled branch, as in the general update.
        if (queueTelemetryConsumer != null && Config.TELEMETRY_WORK_QUEUE_ENABLED.getValueAsPrimitive()) {
            log.info(
                    "Scheduling RDE work queue stats for telemetry for every {} seconds.",
                    Config.TELEMETRY_WORK_QUEUE_INTERVAL_SEC.getValue()
            );
            if (queueSchedule != null) {
                queueSchedule.cancel();
            }
            // Same cancel-then-replace rule as the general schedule.
            queueSchedule = telemeter.scheduleRdeWorkQueueStatusEvent(
                    queueTelemetryConsumer,
                    Config.TELEMETRY_WORK_QUEUE_INTERVAL_SEC.getMillis(),
                    TimeUnit.MILLISECONDS
            );
        } else {
            log.info("RDE work queue telemetry is disabled.");
            if (queueSchedule != null) {
                queueSchedule.cancel();
                queueSchedule = null;
            }
        }
    }

    /**
     * Work groups get no telemetry of their own; only executors, queues and the engine are
     * tracked.
     */
    @Override
    public void onWdeWorkGroupCreate(IWdeWorkGroup group, String name) {
        // no-op
    }

    @Override
    public void onWdeWorkExecutorCreate(IWdeWorkExecutor executor, String name) {
        // Only one executor consumer is kept. A second executor replaces the first, and the
        // rescheduled telemetry then reports only the newest one.
        workExecutorTelemetryEventConsumer = new WorkExecutorTelemetryEventConsumer(
                executor.getExecutorService(),
                executor.getName(),
                name
        );
        updateWorkExecutorTelemetryConfig();
    }

    private void updateWorkExecutorTelemetryConfig() {
        // A null consumer means no executor has been reported yet, so this kind only logs until
        // one is.
        if (workExecutorTelemetryEventConsumer != null && Config.TELEMETRY_EXECUTOR_ENABLED.getValueAsPrimitive()) {
            log.info(
                    "Scheduling RDE work executor stats for telemetry for every {} seconds",
                    Config.TELEMETRY_EXECUTOR_INTERVAL_SEC.getValue()
            );
            if (executorSchedule != null) {
                executorSchedule.cancel();
            }
            // Same cancel-then-replace rule as the general schedule.
            executorSchedule = telemeter.scheduleRdeWorkExecutorStatusEvent(
                    workExecutorTelemetryEventConsumer,
                    Config.TELEMETRY_EXECUTOR_INTERVAL_SEC.getMillis(),
                    TimeUnit.MILLISECONDS
            );
        } else {
            log.info("RDE work executor telemetry is disabled.");
            if (executorSchedule != null) {
                executorSchedule.cancel();
                executorSchedule = null;
            }
        }
    }

    /**
     * Reports the min, average and max work count only when at least one sample exists. Otherwise
     * the event fields are left unset.
     */
    public static class RdeQueueTelemetryConsumer
            implements Consumer<RestRequesterMetricsEvents.RdeWorkQueueStatusEvent> {

        private final IWdeWorkQueueManager wdeWorkQueueManager;

        RdeQueueTelemetryConsumer(IWdeWorkQueueManager wdeWorkQueueManager) {
            this.wdeWorkQueueManager = wdeWorkQueueManager;
        }

        @Override
        public void accept(RestRequesterMetricsEvents.RdeWorkQueueStatusEvent rdeWorkQueueStatusEvent) {
            // Queries the manager on every call instead of keeping a metrics object between
            // events.
            WdeWorkQueueMetrics workQueueMetrics = wdeWorkQueueManager.getWorkQueueMetrics();
            WdeMetrics countMetrics = workQueueMetrics.workCountMetrics();
            // A total count of zero leaves the min, average and max fields of the event unset.
            if (countMetrics.getTotalCount() > 0L){
                countMetrics.applyIntMinIfSet(rdeWorkQueueStatusEvent::minWorkCount);
                countMetrics.applyIntAverageIfSet(rdeWorkQueueStatusEvent::avgWorkCount);
                countMetrics.applyIntMaxIfSet(rdeWorkQueueStatusEvent::maxWorkCount);
            }
        }
    }

    /**
     * Holds the engine state and queue manager from onWdeCreate. Its only field that changes is
     * lastMetrics.
     */
    static class RdeGeneralStatusEventConsumer implements Consumer<RestRequesterMetricsEvents.RdeGeneralStatusEvent> {

        private final WdeState wdeState;
        private final IWdeWorkQueueManager wdeWorkQueueManager;
        /**
         * Compared by reference, so round times are published only when the engine returns a
         * different metrics object than last time.
         */
        private WdeMetrics lastMetrics;

        RdeGeneralStatusEventConsumer(WdeState wdeState, IWdeWorkQueueManager wdeWorkQueueManager) {
            this.wdeState = wdeState;
            this.wdeWorkQueueManager = wdeWorkQueueManager;
        }

        @Override
        public void accept(RestRequesterMetricsEvents.RdeGeneralStatusEvent event) {
            // The running flag and queue count are set on every event, even when round times are
            // skipped.
            event.mainThreadRunning(wdeState.isRunning());
            // The queue count comes from the manager on each call, so queues created later are
            // counted.
            event.numWorkQueues(wdeWorkQueueManager.getQueueCount());

            WdeMetrics engineCycleMetrics = wdeState.getEngineCycleMetrics();
            // A repeated or empty metrics object leaves the round-time fields unset for this
            // event.
            if (engineCycleMetrics != lastMetrics && engineCycleMetrics.getTotalCount() > 0L) {
                engineCycleMetrics.applyIntMinIfSet(event::minRoundTime);
                engineCycleMetrics.applyIntMaxIfSet(event::maxRoundTime);
                engineCycleMetrics.applyIntAverageIfSet(event::avgRoundTime);
                // Stored only after publishing, so an empty metrics object is checked again on the
                // next call. If that same object later has a count above zero, it is published
                // then.
                lastMetrics = engineCycleMetrics;
            }
        }
    }

    /**
     * Takes a snapshot of the thread pool each time it is called. The ThreadPoolExecutor counts
     * are approximate while tasks are running.
     */
    static class WorkExecutorTelemetryEventConsumer
            implements Consumer<RestRequesterMetricsEvents.RdeWorkExecutorStatusEvent> {

        /**
         * Kept as a reference, so every event reads the pool's counts at that moment.
         */
        private final ThreadPoolExecutor executorService;
        private final String name;

        WorkExecutorTelemetryEventConsumer(ThreadPoolExecutor executorService, String name, String wdeName) {
            this.executorService = executorService;
            // The stored name comes from executor.getName(), not from the name argument of
            // onWdeWorkExecutorCreate.
            this.name = name;
        }

        @Override
        public void accept(RestRequesterMetricsEvents.RdeWorkExecutorStatusEvent event) {
            event.name(name);
            event.activeThreads(executorService.getActiveCount());
            event.currentThreads(executorService.getPoolSize());
            // Counts the tasks waiting in the pool's queue. Tasks already running show up in
            // activeThreads instead.
            event.executorQueueSize(executorService.getQueue().size());
            // This is the configured ceiling, not current use. For example, currentThreads 4 with
            // maxThreads 10 leaves room for six more threads.
            event.maxThreads(executorService.getMaximumPoolSize());
        }
    }

}
