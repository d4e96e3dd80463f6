package com.lorbetec.wde;

import java.util.concurrent.ThreadPoolExecutor;

public interface IWdeWorkExecutor {

    // An external name used for metrics and reporting:
    String getName();

    //An internal name used for logging:  If a dotted path, this is the last node of the path
    String getInternalName();

    /**
     * A snapshot that may be stale by the time it is read; use it only for reporting.
     */
    int getApproxWorkInProgressCount();

    int getLargestWorkerPoolSize();

    /**
     * Allows access to the underlying ThreadPoolExecutor for more detailed introspection.  Must be used with
     * care only for diagnostic purposes.
     *
     * @return The underlying ThreadPoolExecutor
     */
    ThreadPoolExecutor getExecutorService();

    int getMaxThreads();
}
