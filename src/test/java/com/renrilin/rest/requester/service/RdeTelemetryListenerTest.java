package com.renrilin.rest.requester.service;

import com.lorbetec.wde.WorkDistributionEngine;
import com.lorbetec.wde.WorkDistributionEngineBuilder;
import com.renrilin.rest.requester.service.RdeTelemetryListener.Config;
import com.renrilin.rest.telemetry.RestRequesterMetricsEvents;
import com.renrilin.rest.telemetry.RestRequesterMetricsTelemeter;
import com.renrilin.telemetry.TelemetryPublishSchedule;
import com.renrilin.utils.properties.PropertyChangeListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class RdeTelemetryListenerTest {

    /** Keeps the published events, and notes a general schedule made without a consumer. */
    static class CapturingTelemeter extends RestRequesterMetricsTelemeter {
        final BlockingQueue<RestRequesterMetricsEvents.RdeEvent> events = new LinkedBlockingQueue<>();
        final AtomicBoolean scheduledWithoutConsumer = new AtomicBoolean();

        @Override
        public TelemetryPublishSchedule scheduleRdeGeneralStatusEvent(
                Consumer<RestRequesterMetricsEvents.RdeGeneralStatusEvent> consumer, long interval, TimeUnit unit) {
            scheduledWithoutConsumer.compareAndSet(false, consumer == null);
            return super.scheduleRdeGeneralStatusEvent(consumer, interval, unit);
        }

        @Override
        protected void publish(RestRequesterMetricsEvents.RdeEvent event) {
            events.add(event);
        }

        <E> E next(Class<E> type) throws InterruptedException {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            while (System.nanoTime() < deadline) {
                RestRequesterMetricsEvents.RdeEvent event = events.poll(100, TimeUnit.MILLISECONDS);
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
            return fail("no " + type.getSimpleName() + " published");
        }
    }

    @AfterEach
    void restoreDefaults() {
        Config.TELEMETRY_GENERAL_ENABLED.setValue(null);
        Config.TELEMETRY_WORK_QUEUE_ENABLED.setValue(null);
        Config.TELEMETRY_EXECUTOR_ENABLED.setValue(null);
        Config.TELEMETRY_GENERAL_INTERVAL_SEC.setValue(null);
        Config.TELEMETRY_WORK_QUEUE_INTERVAL_SEC.setValue(null);
        Config.TELEMETRY_EXECUTOR_INTERVAL_SEC.setValue(null);
    }

    @Test
    void propertyChangesScheduleRetimeAndCancelTelemetry() throws Exception {
        CapturingTelemeter telemeter = new CapturingTelemeter();
        RdeTelemetryListener listener = new RdeTelemetryListener(telemeter, new PropertyChangeListener());

        // A change before the engine exists must not schedule a consumer that is not there yet.
        Config.TELEMETRY_GENERAL_INTERVAL_SEC.setValue("1");
        Config.TELEMETRY_GENERAL_ENABLED.setValue("true");
        assertFalse(telemeter.scheduledWithoutConsumer.get());

        WorkDistributionEngine<RestSession, RestWork> engine = new WorkDistributionEngineBuilder<RestSession, RestWork>()
                .setName("TEL")
                .setWdeListener(listener)
                .setUnitOfWorkFactory(new RestRequestUnitOfWorkFactory())
                .build();
        engine.start();
        engine.createWorkQueue("q", new RestSession("q"), pressure -> { }).start();
        try {
            var general = telemeter.next(RestRequesterMetricsEvents.RdeGeneralStatusEvent.class);
            assertEquals(1, general.getFields().get("numWorkQueues"));

            // The work queue schedule is on by default at 60 seconds: retimed to one second.
            Config.TELEMETRY_WORK_QUEUE_INTERVAL_SEC.setValue("1");
            telemeter.next(RestRequesterMetricsEvents.RdeWorkQueueStatusEvent.class);

            Config.TELEMETRY_EXECUTOR_INTERVAL_SEC.setValue("1");
            Config.TELEMETRY_EXECUTOR_ENABLED.setValue("true");
            var executor = telemeter.next(RestRequesterMetricsEvents.RdeWorkExecutorStatusEvent.class);
            assertNotNull(executor.getFields().get("name"));
            assertTrue((Integer) executor.getFields().get("maxThreads") > 0);

            Config.TELEMETRY_GENERAL_ENABLED.setValue("false");
            Config.TELEMETRY_WORK_QUEUE_ENABLED.setValue("false");
            Config.TELEMETRY_EXECUTOR_ENABLED.setValue("false");
            Thread.sleep(50);
            telemeter.events.clear();
            assertNull(telemeter.events.poll(1500, TimeUnit.MILLISECONDS));
        } finally {
            engine.shutdown(5, TimeUnit.SECONDS);
        }
    }
}
