/*
 * Checks that RdeTelemetryListener turns property changes into scheduled telemetry for a work
 * distribution engine. A telemeter subclass keeps the published events in a queue instead of
 * sending them, and records whether a general status schedule was ever asked for with a null
 * consumer. The test sets values before the engine exists, then builds and starts an engine with
 * the listener. It then retimes and enables each schedule, and finally disables them all, watching
 * which event kinds arrive. After each test every config value is set back to null so that no
 * setting carries over.
 */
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

import java.util.HashMap;
import java.util.Map;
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
            // compareAndSet from false turns the flag true on the first call with a null consumer,
            // and it stays true even if later calls pass a consumer.
            scheduledWithoutConsumer.compareAndSet(false, consumer == null);
            return super.scheduleRdeGeneralStatusEvent(consumer, interval, unit);
        }

        @Override
        protected void publish(RestRequesterMetricsEvents.RdeEvent event) {
            // The blocking queue lets the test thread wait in poll while events are being added.
            events.add(event);
        }

        /** The first event of each kind published within five seconds, until {@code kinds} kinds are seen. */
        Map<Class<?>, RestRequesterMetricsEvents.RdeEvent> firstOfEach(int kinds) throws InterruptedException {
            Map<Class<?>, RestRequesterMetricsEvents.RdeEvent> seen = new HashMap<>();
            // Polls in 100 ms slices until the requested number of distinct event classes is seen
            // or five seconds pass. Only the first event of each class is kept, so a caller
            // detects a timeout by checking the size of the result.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            while (seen.size() < kinds && System.nanoTime() < deadline) {
                RestRequesterMetricsEvents.RdeEvent event = events.poll(100, TimeUnit.MILLISECONDS);
                if (event != null) {
                    seen.putIfAbsent(event.getClass(), event);
                }
            }
            return seen;
        }
    }

    @AfterEach
    void restoreDefaults() {
        // Setting null on each value this test changes keeps enabled flags and intervals from
        // reaching other tests.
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
        // The flag stays false only if no general status schedule was requested with a null
        // consumer.
        assertFalse(telemeter.scheduledWithoutConsumer.get());

        WorkDistributionEngine<RestSession, RestWork> engine = new WorkDistributionEngineBuilder<RestSession, RestWork>()
                .setName("TEL")
                .setWdeListener(listener)
                .setUnitOfWorkFactory(new RestRequestUnitOfWorkFactory())
                .build();
        engine.start();
        // Creating and starting one work queue makes the general status report numWorkQueues=1 and
        // gives the work queue schedule something to report; the pressure callback does nothing.
        engine.createWorkQueue("q", new RestSession("q"), pressure -> { }).start();
        try {
            // The work queue schedule is on by default at 60 seconds: retimed to one second.
            Config.TELEMETRY_WORK_QUEUE_INTERVAL_SEC.setValue("1");
            // The executor interval is set before the executor schedule is enabled, so it starts
            // at one second.
            Config.TELEMETRY_EXECUTOR_INTERVAL_SEC.setValue("1");
            Config.TELEMETRY_EXECUTOR_ENABLED.setValue("true");
            // The three kinds are general, work queue and executor status. A smaller result means
            // a kind did not arrive within five seconds, and the message lists the kinds that did.
            var seen = telemeter.firstOfEach(3);
            assertEquals(3, seen.size(), "published: " + seen.keySet());
            assertTrue(seen.get(RestRequesterMetricsEvents.RdeGeneralStatusEvent.class).toString().contains("numWorkQueues=1"));
            assertTrue(seen.containsKey(RestRequesterMetricsEvents.RdeWorkQueueStatusEvent.class));
            String executor = seen.get(RestRequesterMetricsEvents.RdeWorkExecutorStatusEvent.class).toString();
            // The executor event describes the engine's default executor, reported with the name
            // Default and 100 maximum threads.
            assertTrue(executor.contains("name=Default") && executor.contains("maxThreads=100"), executor);

            Config.TELEMETRY_GENERAL_ENABLED.setValue("false");
            Config.TELEMETRY_WORK_QUEUE_ENABLED.setValue("false");
            Config.TELEMETRY_EXECUTOR_ENABLED.setValue("false");
            // The short sleep lets a publish already under way finish before the queue is cleared.
            // No event may then arrive for 1.2 s, which is longer than the one-second intervals,
            // so all three schedules must have been cancelled.
            Thread.sleep(50);
            telemeter.events.clear();
            assertNull(telemeter.events.poll(1200, TimeUnit.MILLISECONDS));
        } finally {
            engine.shutdown(5, TimeUnit.SECONDS);
        }
    }
}
