/*
 * Keeps a registry of named work executors, building each through the factory and announcing it to
 * the listener. The registry is a copy-on-write immutable map: writers rebuild it under a lock and
 * publish it through a volatile field, so lookups, listings and reports read a consistent snapshot
 * without locking. Names are keyed in lower case, so lookups and duplicate checks ignore case.
 * Shutdown walks every registered executor in insertion order.
 */
package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

class WdeWorkExecutorManager<WdeSession, WdeWork> {

    private static final Logger log = LoggerFactory.getLogger(WdeWorkExecutorManager.class, "WDE::");

    private final WdeWorkExecutorFactory<WdeSession, WdeWork> workExecutorFactory;
    private final IWdeListener wdeListener;
    /**
     * Replaced as a whole, never mutated. Its keys are lower-cased names.
     */
    private volatile Map<String, WdeWorkExecutor<WdeSession, WdeWork>> workExecutorMap;
    private final ReentrantLock lock = new ReentrantLock();

    WdeWorkExecutorManager(WdeWorkExecutorFactory<WdeSession, WdeWork> workExecutorFactory,
                           IWdeListener wdeListener) {
        this.workExecutorFactory = workExecutorFactory;
        this.wdeListener = wdeListener;
        this.workExecutorMap = new ImmutableMap.Builder<String, WdeWorkExecutor<WdeSession, WdeWork>>().build();
    }

    WdeWorkExecutor<WdeSession, WdeWork> createWorkExecutor(String wdeName,
                                                            String name,
                                                            int minThreads,
                                                            int maxThreads,
                                                            int sizeOfWorkBackLogQueue) {
        Objects.requireNonNull(name, "Work executor name must not be null");

        String searchableName = name.toLowerCase();
        lock.lock();
        try {
            // The duplicate check and the map rebuild happen under one lock hold, so two creators
            // of the same name cannot both succeed. For example, 'Io' and 'IO' collide.
            WdeWorkExecutor<WdeSession, WdeWork> old = workExecutorMap.get(searchableName);
            if (old != null) {
                throw new IllegalArgumentException("Work executor with name '" + name + "' already exists.");
            }

            // Built before the map is touched, so a factory failure leaves the registry unchanged.
            WdeWorkExecutor<WdeSession, WdeWork> workExecutor =
                workExecutorFactory.create(wdeName, name, minThreads, maxThreads, sizeOfWorkBackLogQueue);

            ImmutableMap.Builder<String, WdeWorkExecutor<WdeSession, WdeWork>> workExecutorMapBuilder = new ImmutableMap.Builder<>();
            workExecutorMapBuilder.putAll(workExecutorMap);
            workExecutorMapBuilder.put(searchableName, workExecutor);
            workExecutorMap = workExecutorMapBuilder.build();

            // The listener runs while the lock is held and after the new map is published. If it
            // throws, the executor stays registered but is not returned.
            wdeListener.onWdeWorkExecutorCreate(workExecutor, wdeName);

            return workExecutor;
        } finally {
            lock.unlock();
        }
    }

    Collection<WdeWorkExecutor<WdeSession, WdeWork>> getWorkExecutors() {
        // Returns the values of the snapshot current at call time, so executors created later do
        // not appear in it.
        return workExecutorMap.values();
    }


    boolean shutdown(long timeout, TimeUnit unit, boolean graceful) {
        boolean result = true;
        lock.lock();
        try {
            for (WdeWorkExecutor<WdeSession, WdeWork> workExecutor : workExecutorMap.values()) {
                boolean success = false;
                try {
                    // Each executor gets the full timeout in turn. With three executors and a 5
                    // second timeout, the call can wait up to 15 seconds.
                    success = workExecutor.shutdown(timeout, unit, graceful);
                    if (success) {
                        log.info("{}:: Work executor shut down.", workExecutor.getInternalName());
                    } else {
                        log.info("{}:: Timed out shutting down work executor.", workExecutor.getInternalName());
                    }
                } catch (InterruptedException e) {
                    Thread.interrupted(); // clear the interrupt flag so we don't immediately throw another interrupted here..
                    log.infoWithDebugStack("{}:: Work executor interrupted during shutdown.",
                        e,
                        workExecutor.getInternalName());
                }
                // The result stays true only if every executor stopped in time without being
                // interrupted.
                result &= success;
            }
        } finally {
            lock.unlock();
        }
        return result;
    }


    void populateInternalReport(StringBuilder stringBuilder, WdeReportLevel wdeReportLevel) {
        int startLength = stringBuilder.length();
        stringBuilder.append("\n\n>>>>Work Executors<<<<");
        int itemsStartLength = stringBuilder.length();
        workExecutorMap.values().forEach(workExecutor -> workExecutor.populateInternalReport(stringBuilder, wdeReportLevel));
        // If no executor wrote anything, the heading is removed again. This happens when none
        // exist, or when all are shut down under UNCLEAN_ONLY.
        if (itemsStartLength == stringBuilder.length()) {
            stringBuilder.setLength(startLength);
        }
    }

    Optional<WdeWorkExecutor<WdeSession, WdeWork>> getWorkExecutorByName(String executorName) {
        Objects.requireNonNull(executorName, "Executor name must not be null");
        String searchableName = executorName.toLowerCase();

        return Optional.ofNullable(workExecutorMap.get(searchableName));
    }

    List<String> getWorkExecutorNames() {
        // Returns the lower-cased keys, not the names as given, in a fresh mutable list.
        return new ArrayList<>(workExecutorMap.keySet());
    }

}
