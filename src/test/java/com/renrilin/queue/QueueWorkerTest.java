/*
 * Checks that a QueueWorker thread takes items off a Queue in order and passes each to handle. It
 * keeps going when handle throws and stops once the queue is closed, after which the queue refuses
 * new items.
 */
package com.renrilin.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class QueueWorkerTest {

	@Test
	void drainsIntoHandleUntilTheQueueCloses() throws Exception {
		Queue<String> queue = new Queue<>();
		List<String> handled = new CopyOnWriteArrayList<>();
		QueueWorker<String> worker = new QueueWorker<String>("qw", queue) {
			@Override
			protected void handle(String item) {
				// Throwing on "bad" checks that the worker survives a failing item, since "b" is
				// still handled after it.
				if (item.equals("bad")) {
					throw new IllegalStateException(item);
				}
				handled.add(item);
			}
		};
		worker.start();
		queue.add("a");
		queue.add("bad");
		queue.add("b");
		long deadline = System.currentTimeMillis() + 5000;
		// Polls for up to five seconds because handle runs on the worker thread.
		while (handled.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		assertEquals(List.of("a", "b"), handled);

		queue.closeQueue(); // wakes the worker blocked in removeFirst
		worker.join(5000);
		assertFalse(worker.isAlive());
		// Once closed, the queue rejects add with QueueStateException.
		assertThrows(Queue.QueueStateException.class, () -> queue.add("late"));
	}
}
