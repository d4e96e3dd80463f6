/*
 * A bounded FIFO queue guarded by a single private monitor lock, where producers block in enqueue
 * when there is no room and consumers block in dequeue when it is empty. Items that cannot be
 * added at once are parked as WaitingItem entries in a second list. Each successful dequeue moves
 * at most the first parked item into the main list and wakes all waiters, so the parked producer
 * sees its added flag set and returns. close clears both lists and wakes every waiter, which then
 * throws ClosedException.
 */
package com.renrilin.utils;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class BlockingQueue {

  private static final Logger log = LoggerFactory.getLogger(BlockingQueue.class);

  protected final LinkedList<Object> items = new LinkedList<Object>();
  protected final LinkedList<Object> waiting = new LinkedList<Object>();
  protected boolean closed;
  protected int queueSize;
  /**
   * Upper bound checked by hasRoom against queueSize; lowering it below the current size just
   * makes hasRoom false until enough items are dequeued.
   */
  protected int maxSize;
  protected final Monitor monitor = new Monitor();

  public BlockingQueue() {
    this(Integer.MAX_VALUE);
  }

  /**
   * Rejects sizes below 1 with a RuntimeException; the no-arg constructor passes
   * Integer.MAX_VALUE, which leaves the queue effectively unbounded.
   */
  public BlockingQueue(int maxSize) {
    if (maxSize < 1) {
      throw new RuntimeException("Queue size must be at least 1!");
    }
    this.maxSize = maxSize;
    queueSize = 0;
  }

  public void setMaxSize(int maxSize) {
    this.maxSize = maxSize;
  }

  /**
   * The size hooks and hasRoom receive the item, so a subclass can weigh items differently; the
   * base class counts each item as one.
   */
  protected void decrementQueueSize(Object queued) {
    queueSize--;
  }

  protected void incrementQueueSize(Object newItem) {
    queueSize++;
  }

  protected boolean hasRoom(Object newItem) {
    return queueSize < maxSize;
  }

  /** Indefinitely enqueue. Calling this method will block until an entry is added to the queue OR the queue is closed. */
  public void enqueue(Object newItem) throws ClosedException {
    enqueue(newItem, 0);
  }

  /**
   * Thread safe queue.
   *
   * <pre>
   *  Enter the synchronized block
   *  if ( nothing currently waiting AND  addToList returns true) {
   *  		notify()
   *  } else {
   * 		add item to waiting
   * 		if (waitTime >= 0){
   *      	-while ( NOT waiting item has been added  AND 	(-wait(stay in synch block)
   *      														-when notified (no longer waiting) check the closed state
   * 			      										  checking if waitTime has expired
   *        													)
   *        	    }
   *  }
   * Leave synchronized block
   * </pre>
   *
   * @param waitTime (time to wait to successfully enqueue, 0 wait indefinitely, -1 do not wait)
   */
  public void enqueue(Object newItem, long waitTime) throws ClosedException {
    // All state is read and changed under the monitor lock, so the wait calls below release it
    // while blocked.
    synchronized (monitor) {
      checkClosed();
      // Adding directly only when nothing is parked keeps FIFO order, so a new item never
      // overtakes producers already waiting for room.
      if (!(waiting.isEmpty() && addToList(newItem))) {
        // The item is parked even when waitTime is -1; that case returns at once and leaves
        // placement to a later dequeue.
        WaitingItem waitingItem = new WaitingItem(newItem);
        waiting.add(waitingItem);
        if (waitTime >= 0) {
          boolean finer = log.isTraceEnabled();
          if (finer) {
            finer("enqueue...waiting: waitTime=" + waitTime + ", newItem=" + newItem.hashCode() + ":" + newItem);
          }
          long startTime = System.currentTimeMillis();
          do {
            try {
              // wait(0) blocks until notified; waitedLongEnough is always false for 0, so an
              // indefinite enqueue loops until its item is added or the queue closes.
              monitor.wait(waitTime);
            } catch (InterruptedException e) {
              Thread.interrupted();
            }
            checkClosed();
          } while (!waitingItem.added && !waitedLongEnough(waitTime, startTime));
          if (finer) {
            finer("Waiting item has been added or we waited long enough...returning: waited(ms)=" + (System.currentTimeMillis() - startTime)
                + ", newItem=" + newItem.hashCode() + ":" + newItem);
          }
        }
      } else {
        // Wakes one thread blocked in hasItemToDequeue now that an item is in the list.
        monitor.notify();
      }
    }
  }

  public final boolean contains(Object o) {
    synchronized (monitor) {
      return items.contains(o);
    }
  }

  private void checkClosed() throws ClosedException {
    if (closed) {
      throw new ClosedException(this);
    }
  }

  protected boolean addToList(Object newItem) {
    boolean added = false;
    if (hasRoom(newItem)) {
      incrementQueueSize(newItem);
      items.add(newItem);
      added = true;
    }
    return added;
  }

  public Object dequeue() throws ClosedException {
    return dequeue(0);
  }

  /** Dequeue with wait */
  public Object dequeue(long waitTime) throws ClosedException {
    return dequeue(waitTime, false);
  }

  public Collection<?> dequeueAll() throws ClosedException {
    return dequeueAll(0);
  }

  public Collection<?> dequeueAll(long waitTime) throws ClosedException {
    return (Collection<?>) dequeue(waitTime, true);
  }

  /**
   * Returns null when no item arrives within the wait; with all set it returns a copy of every
   * item and resets queueSize to 0 directly instead of calling decrementQueueSize.
   */
  protected Object dequeue(long waitTime, boolean all) throws ClosedException {
    synchronized (monitor) {
      checkClosed();
      Object queued = null;
      if (hasItemToDequeue(waitTime)) {
        if (all) {
          queued = new ArrayList<Object>(items);
          items.clear();
          queueSize = 0;
        } else {
          queued = items.removeFirst();
          decrementQueueSize(queued);
        }
        // Only the first parked item is moved per dequeue, even after dequeueAll empties the list;
        // notifyAll wakes every enqueuer so the one whose flag changed can leave its loop.
        if (waiting.size() > 0) {
          addWaiting();
          monitor.notifyAll();
        }
      }
      return queued;
    }
  }

  protected void addWaiting() {
    WaitingItem waitingItem = (WaitingItem) waiting.getFirst();
    // If the parked item still does not fit, it stays first in waiting and is retried on the next
    // dequeue.
    if (addToList(waitingItem.newItem)) {
      if (log.isTraceEnabled()) {
        finer("addWaiting...added: newItem=" + waitingItem.newItem.hashCode() + ":" + waitingItem.newItem);
      }
      waitingItem.added = true;
      waiting.removeFirst();
    }
  }

  private boolean hasItemToDequeue(long waitTime) {
    // The start time is only taken for a positive timeout, since waitedLongEnough ignores it
    // otherwise.
    long startTime = (waitTime > 0 ? System.currentTimeMillis() : 0);
    while (items.size() == 0) {
      if (waiting.size() > 0) {
        String msg = "SEVERE! items list is empty but waiting has items...unexpected situation!! - items.size=" + items.size()
            + ", waiting.size=" + waiting.size() + ", waiting=" + waiting;
        log.error(msg, new DebugException(msg));
      }
      // A waitTime of -1 returns false at once on an empty list instead of blocking.
      if (waitTime == -1) {
        return false;
      }
      try {
        monitor.wait(waitTime);
      } catch (InterruptedException e) {
        Thread.interrupted();
      }
      // A close during the wait surfaces here as ClosedException rather than a null result.
      checkClosed();
      if (items.size() == 0 && waitedLongEnough(waitTime, startTime)) {
        return false;
      }
    }
    return true;
  }

  private boolean waitedLongEnough(long waitTime, long startTime) {
    return (waitTime > 0 && (System.currentTimeMillis() - startTime >= waitTime));
  }

  public final Object front() {
    synchronized (monitor) {
      if (items.size() > 0) {
        return items.getFirst();
      }
      return null;
    }
  }

  public void close() {
    synchronized (monitor) {
      // Clearing both lists and notifying all lets every blocked enqueue and dequeue wake and
      // throw from checkClosed.
      closed = true;
      items.clear();
      waiting.clear();
      monitor.notifyAll();
    }
  }

  public final int size() {
    synchronized (monitor) {
      return items.size();
    }
  }

  // monitor is Object whose lock is used for all synchronization
  private class Monitor {
  };

  protected final class WaitingItem {
    public Object newItem;
    /**
     * Set by addWaiting under the monitor lock; the parked enqueuer reads it after waking to
     * decide whether to keep waiting.
     */
    public boolean added;

    public WaitingItem(Object newItem) {
      this.newItem = newItem;
    }
  }

  /**
   * Being unchecked, callers need not catch it even though the methods declare it.
   */
  public static class ClosedException extends RuntimeException {
    private static final long serialVersionUID = 1711111891558207824L;

    public ClosedException(BlockingQueue bq) {
      super("BlockingQueue has been closed. " + bq);
    }
  }

  protected final void finer(String msg) {
    log.trace("BQ-" + hashCode() + ": " + msg);
  }
}
