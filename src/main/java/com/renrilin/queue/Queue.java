/*
 * Wraps the untyped BlockingQueue base with typed add and remove calls and translates its
 * closed-state exception: add throws unchecked, removal returns null.
 */
package com.renrilin.queue;

import com.renrilin.utils.BlockingQueue;

/**
 * A typed, unbounded {@link BlockingQueue} that can be closed and opened again. {@link #removeFirst()} blocks until an
 * item arrives and returns null once the queue is closed; closing drops what is queued.
 */
public class Queue<T> extends BlockingQueue {

	public void add(T item) {
		try {
			enqueue(item);
		} catch (ClosedException e) {
			// A ClosedException from enqueue becomes the unchecked QueueStateException with the
			// same message, so callers need no checked catch.
			throw new QueueStateException(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	public T removeFirst() {
		try {
			// The cast is unchecked; it holds as long as every item entered through add.
			return (T) dequeue();
		} catch (ClosedException e) {
			return null;
		}
	}

	public boolean isClosed() {
		synchronized (monitor) {
			return closed;
		}
	}

	public void closeQueue() {
		close();
	}

	public void restartQueue() {
		// Clears the closed flag under the same monitor the base class reads, so add and
		// removeFirst work again afterwards.
		synchronized (monitor) {
			closed = false;
		}
	}

	public static class QueueStateException extends RuntimeException {
		private static final long serialVersionUID = -2407011335823493361L;

		public QueueStateException(String message) {
			super(message);
		}
	}
}
