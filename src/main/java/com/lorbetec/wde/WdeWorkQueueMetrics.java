package com.lorbetec.wde;

/**
 * Metrics for collections of work queues.
 *
 * @param workCountMetrics Work count metrics for all queues
 * @param workSizeMetrics  Work size metrics for all queues
 */
public record WdeWorkQueueMetrics(WdeMetrics workCountMetrics, WdeMetrics workSizeMetrics) {
}
