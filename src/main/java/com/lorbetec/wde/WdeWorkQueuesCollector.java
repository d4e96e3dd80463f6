package com.lorbetec.wde;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * A thread safe collection that can collect work queues and then wait for them to be pulled.
 * <p>
 * This class is thread-safe, allowing multiple threads to add queues and then another thread to pull them.
 * This class was designed to have multiple points that would indicate recent changes to work
 * queus and would add queues to this collector.  Then another thread would pull the queues
 * and deal with each queue to determine whether work should be routed.</p>
 * <p>
 * This class tries to provide a thread safe way to have a producer/consumer relationship between
 * the queue collector and the eventual consumption of the queues.
 * </p>
 *
 * The goal here to build a Set and then send the set to another thread to
 * be consumed and emptied repeatedly.  The queues themselves are thread safe.
 * <p>
 * Example Usage:
 * <code>
 * <pre>
 * //ThreadA:
 * workToProcessCollector.addNewWork(workQueueA);
 * workToProcessCollector.addNewWork(workQueueB);
 * //ThreadB:
 * newWorkCollector.drainTo(workQueue -> {
 *     //Handle each work queue
 * });
 * </pre>
 * </code>
 * <p>
 * This class utilizes two sets and will pass one set to the caller at a time.  The two sets taken together
 * are being used as a collection.  The call to swapTheSet will determine which set is 'current' and the other
 * will be returned.
 *
 * @param <WdeSession> The WdeSession object types that will be created and consumed during work processing.
 * @param <WdeWork>    The type of the base 'work' object that will be assigned to the work.
 */
@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "UnusedReturnValue"})
class WdeWorkQueuesCollector<WdeSession, WdeWork> {

    // Concurrent key sets let producers keep adding while drainTo iterates over the other set and
    // removes from it. A queue added twice before a drain is handed out only once.
    private final Set<WdeWorkQueue<WdeSession, WdeWork>> set1 = ConcurrentHashMap.newKeySet();
    private final Set<WdeWorkQueue<WdeSession, WdeWork>> set2 = ConcurrentHashMap.newKeySet();

    //Start on Set1; volatile allows atomic swap of which is current
    private volatile Set<WdeWorkQueue<WdeSession, WdeWork>> currentSet = set1;

    /**
     * Adds the provided work queue to this collector.
     *
     * @param wdeWorkQueue The work queue to add.
     */
    public void add(final WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue) {
        // The volatile field is read once per add. If an add races with a swap, it can land in the
        // set that is being drained. It is then either seen by the current iteration or left there
        // until that set is drained again, two drains later. It is never dropped.
        currentSet.add(wdeWorkQueue);
    }

    /**
     * Let's the caller use the passed consumer to consume all the queues added so far.
     * <p>
     * This method swaps the internal set and then iterates through the swapped out set until it is empty, passing each
     * queue added to the consumer.  This allows a large amount of work to be processed as a group, without having to
     * try to coordinate each work queue to work processing thread.
     *
     * @param workQueueConsumer The consumer to receive the queues.
     *
     * @return The count of work queues given to the consumer.
     */
    public int drainTo(final Consumer<WdeWorkQueue<WdeSession, WdeWork>> workQueueConsumer) {
        int count = 0;
        // This is the set that was swapped out, and new adds now go to the other set.
        final Set<WdeWorkQueue<WdeSession, WdeWork>> swappedOutSet = swapTheSet();
        if (!swappedOutSet.isEmpty()) {
            Iterator<WdeWorkQueue<WdeSession, WdeWork>> workQueueIterator = swappedOutSet.iterator();
            while (workQueueIterator.hasNext()) {
                WdeWorkQueue<WdeSession, WdeWork> workQueue = workQueueIterator.next();
                workQueueConsumer.accept(workQueue);
                count++;
                // Each queue is removed only after the consumer has accepted it. If the consumer
                // throws, that queue and any not yet visited stay in the set for a later drain.
                workQueueIterator.remove();
            }
        }
        return count;
    }

    /**
     * Swaps the internal set so additional work queues will be placed into the other set.
     *
     * @return The set that was/had been active to collect work queues.
     */
    private Set<WdeWorkQueue<WdeSession, WdeWork>> swapTheSet() {
        // The swap is a plain read then write, not a compare-and-set. With a single draining
        // thread this is enough, but two concurrent drains could both receive the same set.
        Set<WdeWorkQueue<WdeSession, WdeWork>> swapOutSet = this.currentSet;
        if (this.currentSet == set1) {
            this.currentSet = set2;
        } else {
            this.currentSet = set1;
        }
        return swapOutSet;
    }

    public boolean hasItems() {
        // Both sets are checked, so items that landed in a just-swapped-out set still count as
        // pending work.
        return !set1.isEmpty() || !set2.isEmpty();
    }

    public void clear() {
        // No need to reset current set, will change anyways
        set1.clear();
        set2.clear();
    }

    String getStateReport() {
        final StringBuilder s = new StringBuilder("WorkQueuesCollector{");
        s.append("Set1 Size: ").append(set1.size());
        if (currentSet == set1) {
            s.append(" (current)");
        }
        s.append(", Set2 Size: ").append(set2.size());
        if (currentSet == set2) {
            s.append(" (current)");
        }
        s.append('}');
        return s.toString();
    }
}
