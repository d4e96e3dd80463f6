/*
 * Wraps one ThreadPoolExecutor under a display name and an internal log name, passing units of
 * work straight to it and exposing its counters for monitoring and reports. The pool itself queues
 * and runs the work, and this class holds no state beyond its three final fields. Shutdown,
 * resizing and report output all act on the same executor, which getExecutorService also hands out
 * directly.
 */
package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that work can be submitted to. Work is processed on a first-in-first-out basis.
 *
 */
class WdeWorkExecutor<WdeSession, WdeWork> implements IWdeWorkExecutor {

    private static final Logger log = LoggerFactory.getLogger(WdeWorkExecutor.class, "WDE::");

    private final String internalName;
    private final ThreadPoolExecutor executorService;
    private final String name;


    WdeWorkExecutor(String name,
                    String internalName,
                    ThreadPoolExecutor executorService) {
        this.name = name;
        this.internalName = internalName;
        this.executorService = executorService;
    }


    void executeWork(WdeUnitOfWork<WdeSession, WdeWork> unitOfWork) {
        // With the default abort policy, a RejectedExecutionException reaches the caller when the
        // pool is shut down, or when its bounded queue and all its threads are full.
        executorService.execute(unitOfWork);
    }

    boolean shutdown(long timeout, TimeUnit unit, boolean graceful) throws InterruptedException {
        log.info("{}:: Shutting down executors...", internalName);
        // A graceful shutdown lets queued and running work finish. Otherwise shutdownNow
        // interrupts running work, and the queued work it returns is dropped here.
        if (graceful) {
            executorService.shutdown();
        } else {
            executorService.shutdownNow();
        }
        // Waits at most the given timeout. False means threads were still running when it expired.
        if (executorService.awaitTermination(timeout, unit)) {
            log.info("{}:: Shut down of workers was successful.", internalName);
            return true;
        } else {
            log.info("{}:: Timed out waiting for workers to shutdown.", internalName);
            return false;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getInternalName() {
        return internalName;
    }

    @Override
    public int getApproxWorkInProgressCount() {
        // getActiveCount is an estimate, so the value can lag behind submissions and completions.
        return executorService.getActiveCount();
    }

    @Override
    public int getLargestWorkerPoolSize() {
        return executorService.getLargestPoolSize();
    }

    @Override
    public ThreadPoolExecutor getExecutorService() {
        return executorService;
    }

    void populateInternalReport(StringBuilder stringBuilder, WdeReportLevel wdeReportLevel) {
        // Under UNCLEAN_ONLY an executor that is shut down writes nothing, so the manager can drop
        // its heading when every executor is skipped.
        if (WdeReportLevel.UNCLEAN_ONLY.equals(wdeReportLevel)) {
            // unclean only: skip executors that have been shut down
            if (executorService.isShutdown()) return;
        }

        stringBuilder.append("\n-----").append(name).append("-----");
        stringBuilder.append("\n  Running: ").append(!executorService.isShutdown());
        stringBuilder.append("\n  Active Work: ").append(executorService.getActiveCount());
        stringBuilder.append("\n  Work Queued: ").append(executorService.getQueue().size());
        stringBuilder.append("\n  Largest Pool Size: ").append(executorService.getLargestPoolSize());
        stringBuilder.append("\n  Max Pool Size: ").append(executorService.getMaximumPoolSize());
        // getTaskCount is approximate and counts every task ever scheduled, including ones still
        // queued or running.
        stringBuilder.append("\n  Total Work Submitted: ").append(executorService.getTaskCount());

    }

    void setMaxThreads(int newMaxPoolSize) {
        int currentMaximumPoolSize = executorService.getMaximumPoolSize();
        // Core is kept equal to max. With a bounded queue, threads beyond core only start once the
        // queue is full, so this lets new work start threads up to the limit instead of waiting.
        // Max is raised first when growing, since core may never exceed max.
        executorService.setMaximumPoolSize(Math.max(newMaxPoolSize, executorService.getCorePoolSize()));
        // When shrinking from 8 to 4, the first call keeps max at 8, core then drops to 4, and max
        // drops to 4, so max is never below core at any step.
        executorService.setCorePoolSize(newMaxPoolSize);
        executorService.setMaximumPoolSize(newMaxPoolSize);
        log.info("{}:: Thread max pool size for work executor changed from {} to {}.  Queue Size: {}",
            internalName,
            currentMaximumPoolSize,
            executorService.getMaximumPoolSize(),
            executorService.getQueue().size());
    }

    @Override
    public int getMaxThreads() {
        return executorService.getMaximumPoolSize();
    }
}
