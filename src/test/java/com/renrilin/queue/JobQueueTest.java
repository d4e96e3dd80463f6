/*
 * Tests JobQueue of CopyJob: ordering with add and addTop, a getNextJob and finish worker loop
 * with listener events, and wakeups of waitUntilCompleted. It also covers pause, resume, cancel
 * and remove, locking while a job starts, and saving to and loading from a file. Waiter threads
 * park in waitUntilCompleted; helpers wait until they reach WAITING before the action that should
 * release them, then check they ended. The queue under test is kept in a field so closeQueue
 * closes it even when an assertion fails.
 */
package com.renrilin.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renrilin.event.Listener;
import com.renrilin.io.CopyJob;

class JobQueueTest {

	/**
	 * Null if a test fails before creating its queue, which closeQueue checks.
	 */
	private JobQueue<CopyJob> queue;

	@AfterEach
	void closeQueue() {
		if (queue != null) {
			queue.close();
		}
	}

	public static class Recorder implements JobQueue.Listener { // public: the listener invokes it reflectively
		/**
		 * A blocking queue so the test thread can poll with a timeout for events raised on other
		 * threads.
		 */
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

		@Override
		public void handleEvent(JobQueue.JobStartedEvent event) {
			events.add("started:" + event.getJob().getId());
		}

		@Override
		public void handleEvent(JobQueue.JobUpdateEvent event) {
			events.add("update:" + event.getJob().getId());
		}

		@Override
		public void handleEvent(JobQueue.JobStoppedEvent event) {
			events.add("stopped:" + event.getJob().getId());
		}
	}

	private static List<Long> ids(List<CopyJob> jobs) {
		return jobs.stream().map(CopyJob::getId).toList();
	}

	/** Starts a thread in waitUntilCompleted and returns once it waits. */
	private static Thread waiter(JobQueue<?> queue) throws InterruptedException {
		Thread thread = new Thread(() -> {
			try {
				queue.waitUntilCompleted();
			} catch (InterruptedException e) {
				// ends the thread
			}
		});
		// A daemon thread, so a waiter that is never woken cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		// Returning only once the thread is WAITING means the action under test comes after it is
		// parked, so a wakeup cannot be missed by a late start.
		awaitState(thread, Thread.State.WAITING);
		return thread;
	}

	private static void awaitState(Thread thread, Thread.State state) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		// The loop also stops if the thread dies, and it gives up after five seconds; the
		// assertion then reports the state actually reached.
		while (thread.getState() != state && thread.isAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(1);
		}
		assertEquals(state, thread.getState());
	}

	private static void assertEnds(Thread thread, String what) throws InterruptedException {
		// Joins for up to two seconds and notes whether the thread is still alive, then interrupts
		// it so a stuck thread leaves its wait before the assertion fails.
		thread.join(2000);
		boolean alive = thread.isAlive();
		thread.interrupt();
		assertFalse(alive, what);
	}

	@Test
	void workerLoopEventsPositionsAndCompletion() throws Exception {
		queue = new JobQueue<>();
		Recorder recorder = new Recorder();
		queue.addListeners(new Listener(recorder));
		queue.add(new CopyJob(1));
		queue.add(new CopyJob(2));
		// addTop puts job 0 ahead of the already queued jobs 1 and 2.
		queue.addTop(new CopyJob(0));
		assertEquals(List.of(0L, 1L, 2L), ids(queue.getJobs()));
		queue.incrementWorkerCount();
		// Positions count from the front: job 0 is at 0 and job 2 at 2.
		assertEquals(0, queue.getJobPositionInQueue(0));
		assertEquals(2, queue.getJobPositionInQueue(2));

		Thread waiter = waiter(queue);
		Thread secondWaiter = waiter(queue);
		Thread worker = new Thread(() -> {
			try {
				// The worker takes jobs without end and marks each finished with true; only the
				// interrupt at the end of the test stops it.
				while (true) {
					CopyJob job = queue.getNextJob();
					queue.finish(job, true);
				}
			} catch (InterruptedException e) {
				// stopped
			}
		});
		worker.setDaemon(true);
		worker.start();
		assertEnds(waiter, "the wait ends once every job is done");
		assertEnds(secondWaiter, "every waiter returns");
		List<String> events = new ArrayList<>();
		// Takes the first six events, waiting up to five seconds for each; a timeout yields null,
		// which then fails in the filters below.
		for (int i = 0; i < 6; i++) {
			events.add(recorder.events.poll(5, TimeUnit.SECONDS));
		}
		// started comes on the worker's thread, stopped through the publisher's queue
		assertEquals(List.of("started:0", "started:1", "started:2"), events.stream().filter(e -> e.startsWith("started")).toList());
		// The two kinds of event arrive on different threads, so only the order within each kind
		// is checked, not how they interleave.
		assertEquals(List.of("stopped:0", "stopped:1", "stopped:2"), events.stream().filter(e -> e.startsWith("stopped")).toList());
		assertTrue(queue.getJob(2).isDone());
		assertFalse(queue.isJobReady());
		worker.interrupt();
	}

	@Test
	void pausedJobsAreSkippedUntilResumed() throws Exception {
		queue = new JobQueue<>();
		queue.add(new CopyJob(1));
		queue.add(new CopyJob(2));
		queue.add(new CopyJob(3));
		// pause returns true for a known id and false for an unknown one, as with 99 below.
		assertTrue(queue.pause(1));
		assertEquals(List.of(2L, 3L), ids(queue.listTodo()));
		// getNextJob skips paused job 1 and takes 2, though 1 was added first.
		CopyJob second = queue.getNextJob();
		assertEquals(2, second.getId());
		assertTrue(queue.resume(1));
		// Once resumed, job 1 comes before job 3, keeping its original place.
		assertEquals(1, queue.getNextJob().getId());
		assertEquals(3, queue.getNextJob().getId());
		assertFalse(queue.pause(99));
	}

	@Test
	void pauseCancelAndRemoveOfTheLastReadyJobEndTheWait() throws Exception {
		queue = new JobQueue<>();
		// Each operation takes a job id; in every round a single job is added, and applying the
		// operation to that only ready job must wake both waiters.
		List<Consumer<Long>> ops = List.of(queue::pause, queue::cancel, queue::remove);
		for (int i = 0; i < ops.size(); i++) {
			// The rounds use ids 10, 11 and 12.
			long id = 10 + i;
			queue.add(new CopyJob(id));
			Thread waiter = waiter(queue);
			Thread secondWaiter = waiter(queue);
			ops.get(i).accept(id);
			assertEnds(waiter, "op " + i + " ends the wait");
			assertEnds(secondWaiter, "op " + i + " ends every wait");
		}
		// Only the paused job 10 remains listed.
		assertEquals(List.of(10L), ids(queue.list())); // cancelled and removed jobs are gone
	}

	@Test
	void listWaitsForTheQueueLock() throws Exception {
		queue = new JobQueue<>();
		// Counted down from inside start, while getNextJob is still in progress.
		CountDownLatch starting = new CountDownLatch(1);
		CountDownLatch gate = new CountDownLatch(1);
		queue.add(new CopyJob(1) {
			@Override
			public void start() {
				starting.countDown(); // getNextJob holds the queue lock here
				try {
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				super.start();
			}
		});
		Thread worker = new Thread(() -> {
			try {
				queue.getNextJob();
			} catch (InterruptedException e) {
				// stopped
			}
		});
		worker.start();
		assertTrue(starting.await(5, TimeUnit.SECONDS));
		LinkedBlockingQueue<List<CopyJob>> listed = new LinkedBlockingQueue<>();
		Thread lister = new Thread(() -> listed.add(queue.list()));
		lister.start();
		// The lister is parked before the gate opens, which shows that list waits for the lock
		// instead of returning early.
		awaitState(lister, Thread.State.WAITING);
		gate.countDown();
		// list can only return after start has finished, so the job it reports is already running.
		assertTrue(listed.poll(5, TimeUnit.SECONDS).get(0).isRunning());
		worker.join(5000);
	}

	@Test
	void saveAndLoadRoundTrip(@TempDir Path dir) throws Exception {
		String file = dir.resolve("jobs.ser").toString();
		// Given a file name, the queue keeps its jobs in that file.
		queue = new JobQueue<>(file);
		queue.add(new CopyJob(1));
		queue.add(new CopyJob(2));
		// The paused state is part of what is saved and must survive loading.
		queue.pause(2);
		queue.save();

		JobQueue<CopyJob> loaded = new JobQueue<>(file);
		loaded.load();
		assertEquals(List.of(1L, 2L), ids(loaded.list()));
		assertTrue(loaded.getJob(2).isPaused());
		assertEquals(1, loaded.getNextJob().getId()); // saves the started job too
		loaded.close();

		queue.remove(1);
		queue.remove(2); // an empty queue deletes its file
		assertFalse(Files.exists(dir.resolve("jobs.ser")));

		// Three bytes are not a saved queue; load leaves the queue empty and deletes the file.
		Files.write(dir.resolve("jobs.ser"), new byte[] {1, 2, 3});
		JobQueue<CopyJob> corrupt = new JobQueue<>(file);
		corrupt.load();
		assertEquals(0, corrupt.size());
		assertFalse(Files.exists(dir.resolve("jobs.ser")));
		corrupt.close();
		// The very string instance passed to the constructor is returned.
		assertSame(file, corrupt.getFilename());
	}
}
