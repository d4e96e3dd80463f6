/*
 * Tests BackgroundWorkQueue ordering, growth and bookkeeping with a Work item that signals when it
 * starts, waits on a latch and then records its id in a shared list. In the first test, a first
 * item holds the single worker on a closed gate while the others pile up, so the order in which
 * they run afterwards shows the queue's choice. The second test checks the worker cap, queries by
 * state, remove, clear and close.
 */
package com.renrilin.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BackgroundWorkQueueTest {

	static class Work extends ABackgroundWork {
		final String id;
		final int priority;
		final List<String> done;
		/**
		 * Counted down on entry to performWork, so the test knows the item has left the queue and
		 * is executing.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		/**
		 * Shared between items; performWork waits on it for at most five seconds and then records
		 * its id anyway, even if the gate never opened.
		 */
		final CountDownLatch gate;

		Work(String id, int priority, List<String> done, CountDownLatch gate) {
			this.id = id;
			this.priority = priority;
			this.done = done;
			this.gate = gate;
		}

		@Override
		public void performWork() {
			started.countDown();
			try {
				gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			done.add(id);
		}

		@Override
		public boolean isValid() {
			// Ids starting with "invalid" report themselves as not valid, and the first test shows
			// such work never reaches done.
			return !id.startsWith("invalid");
		}

		@Override
		public int getPriority() {
			return priority;
		}

		@Override
		public String getId() {
			return id;
		}
	}

	@Test
	void runsHigherPriorityFirstThenInEnqueueOrder() throws Exception {
		BackgroundWorkQueue bwq = new BackgroundWorkQueue("prio", 1, false);
		List<String> done = new CopyOnWriteArrayList<>();
		CountDownLatch gate = new CountDownLatch(1);
		// A latch with count zero makes await return at once, so these items finish as soon as
		// they run.
		CountDownLatch open = new CountDownLatch(0);
		Work blocker = new Work("blocker", 0, done, gate);
		bwq.enqueue(blocker);
		// Waiting until blocker runs ensures it is taken before the others are queued, so it never
		// competes with them on priority.
		assertTrue(blocker.started.await(5, TimeUnit.SECONDS));
		bwq.enqueue(new Work("low", 1, done, open));
		bwq.enqueue(new Work("invalid", 9, done, open));
		bwq.enqueue(new Work("high", 5, done, open));
		bwq.enqueue(new Work("mid-1", 3, done, open));
		Work last = new Work("mid-2", 3, done, open);
		bwq.enqueue(last);
		// Expected order once the gate opens: "high" (5), then "mid-1" and "mid-2" (both 3, in
		// enqueue order), then "low" (1); "invalid" is skipped despite priority 9.
		gate.countDown();
		long deadline = System.currentTimeMillis() + 5000;
		// Polls for up to five seconds because the work runs on the queue's own thread.
		while (done.size() < 5 && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		assertEquals(List.of("blocker", "high", "mid-1", "mid-2", "low"), done);
		bwq.close();
	}

	@Test
	void growsToMaxWorkersAndFindsQueuedAndExecutingWork() throws Exception {
		BackgroundWorkQueue bwq = new BackgroundWorkQueue("grow", 1, false);
		bwq.setMaxWorkers(2);
		List<String> done = new CopyOnWriteArrayList<>();
		CountDownLatch gate = new CountDownLatch(1);
		Work first = new Work("first", 0, done, gate);
		bwq.enqueue(first);
		assertTrue(first.started.await(5, TimeUnit.SECONDS));
		Work second = new Work("second", 0, done, gate);
		bwq.enqueue(second); // the only worker is busy: a second one is added
		assertTrue(second.started.await(5, TimeUnit.SECONDS));
		assertEquals(2, bwq.getWorkerCount());

		// Both workers are blocked on the same closed gate, so these three stay queued.
		bwq.enqueue(new Work("a", 0, done, gate));
		bwq.enqueue(new Work("b", 0, done, gate));
		bwq.enqueue(new Work("c", 0, done, gate));
		assertEquals(2, bwq.getWorkerCount()); // at the maximum
		assertEquals(2, bwq.getNumBusyWorkers());
		assertTrue(bwq.exists(w -> w.getId().equals("a"), BWQWorkState.QUEUED));
		assertFalse(bwq.exists(w -> w.getId().equals("a"), BWQWorkState.EXECUTING));
		assertEquals(2, bwq.query(BackgroundWorkQueue.ALL_BACKGROUND_WORK, BWQWorkState.EXECUTING).size());
		// Two executing plus three queued gives five.
		assertEquals(5, bwq.query(BackgroundWorkQueue.ALL_BACKGROUND_WORK, BWQWorkState.QUEUED_AND_EXECUTING).size());
		// remove returns the removed items, leaving "a" and "c" queued.
		assertEquals("b", bwq.remove(w -> w.getId().equals("b")).get(0).getId());
		// clear returns the two items still queued, "a" and "c", and empties the queue.
		assertEquals(2, bwq.clear().length);
		assertEquals(0, bwq.size());

		bwq.close();
		assertTrue(bwq.isClosed());
		// The worker count drops to zero at close even though "first" and "second" are still
		// blocked on the gate.
		assertEquals(0, bwq.getWorkerCount());
		gate.countDown();
		// Work enqueued after close is expected never to show up in done.
		bwq.enqueue(new Work("after-close", 0, done, gate));
		long deadline = System.currentTimeMillis() + 5000;
		while (done.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		// The extra pause gives a late run of "after-close" time to appear before the check.
		Thread.sleep(50);
		// Sorted because the two workers finish in either order; "a", "b" and "c" never ran
		// because they were removed or cleared.
		assertEquals(List.of("first", "second"), done.stream().sorted().toList());
	}
}
