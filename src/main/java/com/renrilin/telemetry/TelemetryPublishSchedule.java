/*
 * Wraps the future of a scheduled task; cancel(false) lets a run in progress finish and prevents
 * any later runs.
 */
package com.renrilin.telemetry;

import java.util.concurrent.Future;

/**
 * A running schedule that publishes a telemetry event at a fixed interval, until cancelled.
 */
public class TelemetryPublishSchedule {

    private final Future<?> future;

    public TelemetryPublishSchedule(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }
}
