/*
 * Runs on its own daemon thread, taking items one at a time from a shared Queue and passing each
 * to the subclass's handle until the queue reports it is closed. Any error during one pass is
 * logged, and the loop goes on.
 */
package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public abstract class QueueWorker<T> extends Thread {

	private static final Logger log = LoggerFactory.getLogger(QueueWorker.class);
	protected final Queue<T> queue;
	private T item;

	public QueueWorker(String threadName, Queue<T> queue) {
		super(threadName);
		super.setDaemon(true); //make sure we exit when the system is exiting if no other non-daemon thread is running.
		this.queue = queue;
	}

	public T getItem() {
		return item;
	}

    @Override
    public void run() {
        while (!queue.isClosed()) {
            try {
                T obj;
                // removeFirst and the item assignment happen under the queue's monitor, so getItem
                // reports the item taken in that step; a null result is skipped.
                synchronized (queue) {
                    obj = queue.removeFirst();
                    item = obj;
                }
                if (obj != null) {
                    handle(obj);
                    item = null;
                }
            } catch (Queue.QueueStateException e) {
                log.info("Problem with the queue state while trying to do work. msg={}", e.getMessage());
            } catch (Throwable e) {
                log.warn("Problem handling item in QueueWorker! {}, {}", e.getMessage(), this, e);
            }
        }
    }

	protected abstract void handle(T item);

}
