/*
 * Runs all publishing on one daemon scheduler thread shared by every schedule: each schedule
 * method joins a supplier of a fresh event and the caller's filler into a fixed-rate task, and
 * returns a handle whose cancel stops it. Because the thread is single, a slow consumer delays
 * every other schedule.
 */
package com.renrilin.rest.telemetry;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.telemetry.TelemetryPublishSchedule;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Publishes the REST distribution engine's telemetry events at fixed intervals. At each interval a new event is
 * made, the consumer fills it, and it is published. No telemetry backend exists here: publishing writes the event
 * to the log.
 */
public class RestRequesterMetricsTelemeter {

    private static final Logger log = LoggerFactory.getLogger(RestRequesterMetricsTelemeter.class, "REST:: ");

    /**
     * A daemon thread, so pending schedules do not keep the JVM from exiting.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("RestTelemetry").setDaemon(true).build());

    public TelemetryPublishSchedule scheduleRdeGeneralStatusEvent(
            Consumer<RestRequesterMetricsEvents.RdeGeneralStatusEvent> consumer, long interval, TimeUnit unit) {
        return schedule(RestRequesterMetricsEvents.RdeGeneralStatusEvent::new, consumer, interval, unit);
    }

    public TelemetryPublishSchedule scheduleRdeWorkQueueStatusEvent(
            Consumer<RestRequesterMetricsEvents.RdeWorkQueueStatusEvent> consumer, long interval, TimeUnit unit) {
        return schedule(RestRequesterMetricsEvents.RdeWorkQueueStatusEvent::new, consumer, interval, unit);
    }

    public TelemetryPublishSchedule scheduleRdeWorkExecutorStatusEvent(
            Consumer<RestRequesterMetricsEvents.RdeWorkExecutorStatusEvent> consumer, long interval, TimeUnit unit) {
        return schedule(RestRequesterMetricsEvents.RdeWorkExecutorStatusEvent::new, consumer, interval, unit);
    }

    private <E extends RestRequesterMetricsEvents.RdeEvent> TelemetryPublishSchedule schedule(
            Supplier<E> newEvent, Consumer<E> consumer, long interval, TimeUnit unit) {
        // A new event per run keeps runs from sharing fields. With interval 30 and SECONDS, runs
        // aim at 30s, 60s and 90s after scheduling; the first run comes one interval in, and a run
        // that overruns makes the next start late, never concurrently.
        return new TelemetryPublishSchedule(scheduler.scheduleAtFixedRate(() -> {
            try {
                E event = newEvent.get();
                consumer.accept(event);
                publish(event);
            } catch (RuntimeException e) {
                log.warn("Unable to publish telemetry event", e);
            }
        }, interval, interval, unit));
    }

    /** Publishes one event: here, a line in the log. */
    protected void publish(RestRequesterMetricsEvents.RdeEvent event) {
        // Protected so a subclass can route events elsewhere; it runs on the scheduler thread
        // after the consumer has filled the event.
        log.info("Telemetry event {}", event);
    }
}
