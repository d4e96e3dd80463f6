/*
 * Min-heap of pending units of work ordered by their work queue's last completion time, so the
 * unit whose queue has gone longest without finished work comes out first.
 */
package com.lorbetec.wde;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Unsynchronized queue of units of work, ordered by the last time work was completed for their work queue.
 *
 * @param <WdeSession>
 * @param <WdeWork>
 */
class WdeUnitOfWorkQueue<WdeSession, WdeWork> {
    private static final int INITIAL_CAPACITY = 1000;
    private final Queue<WdeUnitOfWork<WdeSession, WdeWork>> queue;

    WdeUnitOfWorkQueue() {
        // The key must not change while a unit is queued, and equal keys come out in no fixed
        // order.
        queue = new PriorityQueue<>(INITIAL_CAPACITY, Comparator.comparingLong(WdeUnitOfWork::getLastTimeWorkCompletedForWorkQueue));
    }

    final boolean isEmpty() {
        return queue.isEmpty();
    }

    void add(final WdeUnitOfWork<WdeSession, WdeWork> unitOfWork) {
        queue.add(unitOfWork);
    }

    WdeUnitOfWork<WdeSession, WdeWork> peekNext() {
        return queue.peek();
    }

    void removeNext(final WdeUnitOfWork<WdeSession, WdeWork> unitOfWork) {
        // Callers peek, then remove that same unit; poll has already taken the head off when a
        // mismatch is detected.
        WdeUnitOfWork<WdeSession, WdeWork> nextUnitOfWork = queue.poll();
        if (nextUnitOfWork != unitOfWork) {
            throw new IllegalStateException("Expected to remove UnitOfWork: " + unitOfWork + ", but removed UnitOfWork: " + nextUnitOfWork);
        }
    }

    int getSize() {
        return queue.size();
    }
}
