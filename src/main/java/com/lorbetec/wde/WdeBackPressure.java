package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 Provides logic for applying and releasing backpressure to a work queue, or anything else that needs backpressure.
 If no backpressure listener is used, assignment to BACK_PRESSURE_LISTENER_NO_OP is recommended.
 Note that since backpressure uses a lock, even a NOOP method will add overhead.

 Note that a BACKPRESSURE_ENABLED flag was not used since the NOOP method is used to eliminate the need for null checks.
 */
class WdeBackPressure<WdeWork> {
    private static final Logger log = LoggerFactory.getLogger(WdeBackPressure.class, "WDE::");

    public static final Consumer<Boolean> BACK_PRESSURE_LISTENER_NO_OP = value -> {};

    // Used to make back pressure logging unique between all WdeBackpressure instances
    private final String wdeName;

    private final String name;
    private final Consumer<Boolean> backPressureListener;
    private final long highWaterMark;
    private final long lowWaterMark;
    private final ReentrantLock lock;

    private long totalWorkDataSize;
    private boolean isBackPressureApplied;

    WdeBackPressure(String wdeName, String name, Consumer<Boolean> backPressureListener, long lowWaterMark, long highWaterMark) {
        this.wdeName = wdeName;
        this.name = name;
        this.backPressureListener = Objects.requireNonNull(backPressureListener, "BackPressureListener must not be null");
        this.highWaterMark = highWaterMark;
        this.lowWaterMark = lowWaterMark;
        this.lock = new ReentrantLock();
    }

    /**
     * Shares the caller's lock. Any Condition passed to workRemoved or releaseBackPressure must
     * come from this same lock, or signalAll throws IllegalMonitorStateException. The listener is
     * not null-checked here; pass BACK_PRESSURE_LISTENER_NO_OP instead of null.
     */
    WdeBackPressure(String wdeName, String name, Consumer<Boolean> backPressureListener, long lowWaterMark, long highWaterMark, ReentrantLock lock) {
        this.wdeName = wdeName;
        this.name = name;
        this.backPressureListener = backPressureListener;
        this.highWaterMark = highWaterMark;
        this.lowWaterMark = lowWaterMark;
        this.lock = lock;
    }

    public long getTotalWorkDataSize() {
        lock.lock();
        try {
            return totalWorkDataSize;
        } finally {
            lock.unlock();
        }
    }

    boolean isBackPressureApplied() {
        lock.lock();
        try {
            return isBackPressureApplied;
        } finally {
            lock.unlock();
        }
    }

    void workAdded(WdeWorkInfo<WdeWork> workInfo) {
        int sizeOfWorkInBytes = workInfo.getSizeOfWorkInBytes();
        // Zero-size work neither changes the total nor takes the lock.
        if (sizeOfWorkInBytes == 0) {
            return;
        }

        lock.lock();
        try {
            totalWorkDataSize += sizeOfWorkInBytes;
            log.trace("{}:: Size increased to {} for {}", wdeName, totalWorkDataSize, name);

            // The flag stops repeated notifications while the total stays above the high mark.
            if (!isBackPressureApplied && totalWorkDataSize >= highWaterMark) {
                applyBackPressure();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Caller must hold the lock. The listener runs under it, so a slow listener stalls every add
     * and remove.
     */
    private void applyBackPressure() {
        log.debug("{}:: Applying back pressure for {}", wdeName, name);
        isBackPressureApplied = true;
        backPressureListener.accept(true);
    }

    /**
     * The size must equal the one passed to workAdded, or the running total drifts.
     */
    void workRemoved(WdeWorkInfo<WdeWork> workInfo, Condition backPressureReleaseCondition) {
        int sizeOfWorkInBytes = workInfo.getSizeOfWorkInBytes();
        if (sizeOfWorkInBytes == 0) {
            return;
        }

        lock.lock();
        try {
            totalWorkDataSize -= sizeOfWorkInBytes;
            log.trace("{}:: Size decreased to {} for {}", wdeName, totalWorkDataSize, name);

            if (isBackPressureApplied && totalWorkDataSize <= lowWaterMark) {
                releaseBackPressure(backPressureReleaseCondition);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reentrant, so it can be called from workRemoved with the lock already held. Called directly,
     * it notifies the listener and wakes waiters even when pressure was not applied.
     */
    void releaseBackPressure(Condition backPressureReleaseCondition) {
        lock.lock();
        try {
            log.debug("{}:: Releasing back pressure for {}", wdeName, name);
            isBackPressureApplied = false;
            backPressureListener.accept(false);

            // Notify other Wde threads waiting on this queue to wake accordingly
            backPressureReleaseCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
