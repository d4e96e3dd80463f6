package com.lorbetec.wde;

/**
 * An enumeration of values that indicate work results, telling the work queue how to handle the result of the work.
 */
public enum WdeWorkResult {
    /**
     * Indicates the work succeeded.
     */
    SUCCESS,
    /**
     * Indicates the work failed and is discarded.
     */
    FAILED_DISCARD,
    /**
     * Indicates the work failed and the work queue should be shut down.
     */
    FAILED_SHUTDOWN_QUEUE;
}
