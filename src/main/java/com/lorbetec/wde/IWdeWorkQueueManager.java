package com.lorbetec.wde;

/**
 * Interface used to access work queue details.
 * These methods access the work queue data currently used for
 * logging throughput details in {@link com.lorbetec.wde.WdeState}.
 */
public interface IWdeWorkQueueManager {
    /**
     * Used for logging throughput; the values are not consistent with one another.
     */
    int getQueueCount();

    WdeWorkQueueMetrics getWorkQueueMetrics();
}
