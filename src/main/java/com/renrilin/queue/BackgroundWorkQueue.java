package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * A very simple dynamic queue. When instantiated using {@link #BackgroundWorkQueue(String, int, BlockingQueue)} it will
 * consist of a set of {@link BackgroundWorker}'s which each grabs work (a {@link ABackgroundWork}) from an instance of
 * {@link java.util.concurrent.BlockingQueue BlockingQueue}. If configured using the constructor
 * {@link #BackgroundWorkQueue(String, int, BlockingQueue)} with a {@link PriorityBlockingQueue} (the same default used
 * when using the constructor {@link #BackgroundWorkQueue(String, int)}) it will place the ABackgroundWork's in a
 * {@link java.util.PriorityQueue PriorityQueue} and dequeue them using {@link ABackgroundWork#getPriority()} to select
 * them.
 *
 * When work is enqueued while all workers are busy, the number of workers is expanded up to the maximum set. There is
 * no mechanism for shrinking the number of workers.
 */
public class BackgroundWorkQueue {
	private final Logger log;
	private final String name;
	private final String shortName;
	protected final BlockingQueue<ABackgroundWork> queue;

	private final List<BackgroundWorker> workers = new ArrayList<BackgroundWorker>();
	private final int numWorkers;
	private final boolean telemetryEnabled;

	private int maxWorkers;
	/**
	 * The zero-length array serves only as a lock object for lastEnqueueTimestamp.
	 */
	private final Object[] enqueueTimestampMonitor = new Object[0];
	private long lastEnqueueTimestamp;
	private final AtomicInteger busyWorkerCount = new AtomicInteger(0);
	private final AtomicInteger shutdownWorkerCount = new AtomicInteger(0);
	private final AtomicLong lastReportedQueueSize = new AtomicLong(0);

	private volatile boolean closed;

	/**
	 * <p>
	 * Create a new instance of BackgroundWorkQueue
	 * </p>
	 *
	 * @param name
	 *            the name of the BackgroundWorkQueue instance.
	 * @param numWorkers
	 *            the number of worker threads to start by default
	 * @param queue
	 *            the type of queue to be used to create the BackgroundWorker's
	 */
	protected BackgroundWorkQueue(
			final String name,
			final int numWorkers,
			final BlockingQueue<ABackgroundWork> queue) {
		// Telemetry defaults to on when the c42.telemetry.validation property is absent.
		this(name, numWorkers, queue, SystemProperties.getOptionalBoolean("c42.telemetry.validation", true));
	}

	protected BackgroundWorkQueue(
			final String name,
			final int numWorkers,
			final BlockingQueue<ABackgroundWork> queue,
			boolean telemetryEnabled) {

		this.telemetryEnabled = telemetryEnabled;
		// The prefixed name is used in log output, and the plain name is used to build thread
		// names.
		this.name = "BWQ::" + name + ":: ";
		// A shorter version for use in thread names
		this.shortName = name;
		this.log = LoggerFactory.getLogger(BackgroundWorkQueue.class, this.name);
		this.numWorkers = numWorkers;
		this.queue = queue;
		for (int i = 0; i < numWorkers; i++) {
			addWorker();
		}
		this.log.info("Initialized - numWorkers={}", numWorkers);
	}

	/**
	 * A predicate matching every item, for use with exists, query and remove.
	 */
	public static final Predicate<ABackgroundWork> ALL_BACKGROUND_WORK = backgroundWork -> true;

	/**
	 * <p>
	 * Create a new instance of BackgroundWorkQueue
	 * </p>
	 *
	 * @param name
	 *            the name of the BackgroundWorkQueue instance.
	 * @param numWorkers
	 *            the number of worker threads to start by default.
	 */
	public BackgroundWorkQueue(
			final String name,
			final int numWorkers) {
		// PriorityBlockingQueue is unbounded, so the offer in enqueue always accepts the work. 25
		// is only the initial capacity.
		this(name, numWorkers, new PriorityBlockingQueue<ABackgroundWork>(25, new BackgroundWorkComparator()));
	}

	/**
	 * <p>
	 * Create a new instance of BackgroundWorkQueue
	 * </p>
	 *
	 * @param name
	 *            the name of the BackgroundWorkQueue instance.
	 * @param numWorkers
	 *            the number of worker threads to start by default.
	 * @param telemetryEnabled
	 * 		      whether each processed work item is logged with timing details
	 */
	public BackgroundWorkQueue(
			final String name,
			final int numWorkers,
			final boolean telemetryEnabled) {
		this(name, numWorkers, new PriorityBlockingQueue<ABackgroundWork>(25, new BackgroundWorkComparator()), telemetryEnabled);
	}

	private void addWorker() {
		// Every caller except the constructor holds the workers lock here.
		if (closed) {
			log.info("Refusing to add worker since background work queue is closed");
			return;
		}
		final BackgroundWorker backgroundWorker = createWorker();
		workers.add(backgroundWorker);
		// Numbering is 1-based from the list size, e.g. shortName "x" gives "xBWQ1". Daemon
		// threads do not keep the JVM alive.
		final Thread thread = new Thread(backgroundWorker, shortName + "BWQ" + workers.size());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Hook for more advanced work queues to extend workers
	 *
	 */
	protected BackgroundWorker createWorker() {
		return new BackgroundWorker(queue);
	}

	/**
	 * <p>
	 * Set the maximum number of workers that will be allowed. The number of busy workers will be used to determine if
	 * more workers should be added when work is enqueued.
	 *
	 * @param maxWorkers
	 *            the maximum number of workers that will be allowed
	 */
	public void setMaxWorkers(
			final int maxWorkers) {
		synchronized (workers) {
			// The maximum may never be below the starting worker count.
			if (maxWorkers < this.numWorkers) {
				throw new RuntimeException("Invalid max workers! maxWorkers=" + maxWorkers + ", numWorkers=" + this.numWorkers);
			}

			if (maxWorkers != this.maxWorkers) {
				final int oldMaxWorkers = this.maxWorkers;
				this.maxWorkers = maxWorkers;

				log.info("maxWorkers changed from {} to {}", oldMaxWorkers, this.maxWorkers);
			}
		}
	}

	/**
	 * @return the maximum number of workers that will be allowed
	 */
	public int getMaxWorkers() {
		synchronized (workers) {
			return this.maxWorkers;
		}
	}

	/**
	 * @return the number of workers busy executing work on the queue
	 */
	public int getNumBusyWorkers() {
		return busyWorkerCount.get();
	}

	/**
	 * <p>
	 * This also resets maxWorkers, so no further workers are added.
	 */
	public void close() {
		synchronized (workers) {
			if (!this.closed) {

				final int workerCount = workers.size();
				log.info("Shutting down: size={}, #busy={}, #workers={}", queue.size(), busyWorkerCount.get(), workerCount);

				this.closed = true;
				// maxWorkers = 0 also makes the enqueue of each StopWork below skip
				// expandWorkersIfNecessary, so closing cannot grow the pool.
				maxWorkers = 0; // reset maxWorkers, so we don't consider adding more workers.

				/* Put 1 instance of StopWork on the queue for each worker to shut it down. */
				shutdownWorkerCount.set(workerCount);
				for (int i = 0; i < workerCount; i++) {
					enqueue(new StopWork());
				}
				// Once cleared, getWorkerCount, exists, query and log no longer see the old
				// workers or their executing work.
				workers.clear();
			}
		}
	}

	/**
	 *
	 * @return the number of items waiting to be executed
	 */
	public int size() {
		return queue.size();
	}

	public String getName() {
		return name;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * @return number of worker threads
	 */
	public int getWorkerCount() {
		synchronized (workers) {
			return workers.size();
		}
	}

	/**
	 * <p>
	 * WARNING: Use this method for unit testing only! If anything has been enqueued, it will prevent it from being
	 * executed by the workers.
	 *
	 * <p>
	 * This method's main purpose is to clear out any items left on the queue so a new unit test can be executed without
	 * the executed work from the previous unit test trying to execute.
	 *
	 * <p>
	 * NOTE: If {@link ABackgroundWork#executeWork()} method of any work object accesses data structures external to that
	 * work object, those data structures may need to be cleared also.
	 *
	 * @return an array of ABackgroundWork objects that were on queue
	 */
	public ABackgroundWork[] clear() {
		// The returned array holds what was queued when the snapshot was taken, and none of it
		// will run.
		final ABackgroundWork[] backgroundWorkQueueCopy = queue.toArray(new ABackgroundWork[queue.size()]);
		queue.clear();
		return backgroundWorkQueueCopy;
	}

	/**
	 * <p>
	 * This will add the work to the queue and additional instances of {@link BackgroundWorker}'s may be used. The work
	 * shall execute in the same order they were enqueued. If a particular ABackgroundWork needs to be executed before
	 * work that has already been added, then that ABackgroundWork should probably have it's
	 * {@link ABackgroundWork#getPriority()} method overridden to reflect that the work should be executed much sooner
	 * than it would normally.
	 *
	 * @param work
	 */
	public void enqueue(
			final ABackgroundWork work) {
		// The timestamp is set before the offer because the comparator reads it while the item is
		// being inserted into the priority queue.
		work.setEnqueueTimestamp(getNextEnqueueTimestamp());
		queue.offer(work);

		log.debug("work={}", work);
		expandWorkersIfNecessary();

		// this will log the size and log on 1st round of growth, then every doubling
		final long queueSize = queue.size();
		final long reportedQueueSize = lastReportedQueueSize.get();
		// The size is logged only past numWorkers and then on each doubling. With numWorkers=2 it
		// logs at 3, 7, 15 and so on, and a shrinking queue lowers the mark so growth is reported
		// again.
		if (queueSize > numWorkers && queueSize > (reportedQueueSize * 2)) {
			lastReportedQueueSize.set(queueSize);
			log.info("queue growth - time={}, #queued={}, #busy={}, #workers={}", Time.getNowInMillis(), queue.size(), busyWorkerCount.get(), workers.size());
		} else if (queueSize < reportedQueueSize) {
			lastReportedQueueSize.set(queueSize);
		}
	}

	protected void expandWorkersIfNecessary() {
		// maxWorkers is 0 until setMaxWorkers is called, and again after close, so the pool only
		// grows when a maximum is configured.
		if (maxWorkers > 0) {
			final int currentBusyWorkerCount = busyWorkerCount.get();
			final int workerCount = workers.size();

			// If all of the workers are busy and we aren't configured for the maximum number of workers,
			// then add another worker. If the current worker pool is expanding, then use the synchronize lock.
			// This may happen over time as more work is added.
			if (currentBusyWorkerCount >= workerCount && workerCount < maxWorkers) {
				synchronized (workers) {
					if (workers.size() < maxWorkers) {
						addWorker();
						log.debug("after enqueue, adding worker. #workers={}, #busy={}, maxWorkers={}", workers.size(), currentBusyWorkerCount, maxWorkers);
					}
				}
			}
		}
	}

	/**
	 * This is a simple implementation to ensure that enqueue timestamps are unique and strictly increasing. It will
	 * increase the enqueue timestamp if this is not later than the previous enqueued timestamp. Note that it always calls
	 * Time.getNowInMillis() just in case there was a change in the system clock.
	 */
	private long getNextEnqueueTimestamp() {
		synchronized (enqueueTimestampMonitor) {
			final long ts = Time.getNowInMillis();
			// If the clock stalls or goes back, the last value is incremented instead. For
			// example, two enqueues at 1000 ms get 1000 and 1001, and a later clock reading of 995
			// gets 1002.
			if (ts > lastEnqueueTimestamp) {
				lastEnqueueTimestamp = ts;
				return lastEnqueueTimestamp;
			}
			lastEnqueueTimestamp++; // make sure they are strictly monotonically increasing.
			return lastEnqueueTimestamp;
		}
	}

	/**
	 * <p>
	 * Each BackgroundWorker grabs instances of ABackgroundWork from the queue as they become available and call
	 * {@link ABackgroundWork#executeWork()}.
	 */
	protected class BackgroundWorker implements Runnable {
		protected BlockingQueue<ABackgroundWork> myQueue;
		protected volatile ABackgroundWork work;

		public BackgroundWorker(
				final BlockingQueue<ABackgroundWork> queue) {
			this.myQueue = queue;
		}

		@Override
		public void run() {
			final Thread thread = Thread.currentThread();
			// closed is volatile so each worker sees close() on its next pass. Work taken after
			// that is still processed before the loop exits.
			while (!closed) {
				try {
					work = myQueue.take();
					if (telemetryEnabled) {
						log.info("time={}, queueSize={}, itemType={}, durationQueued={}, {}={}",
							Time.getNowInMillis(), queue.size(), work.getClass(), (Time.getNowInMillis() - work.getEnqueueTimestamp()), work.getIdTag(), work.getId());
					}

					if (work != null) {
						if (telemetryEnabled) {
							log.info("time={}, itemType={}, {}={}", Time.getNowInMillis(), work.getClass(), work.getIdTag(), work.getId());
						}
						processWork(thread);
					}
				} catch (final Exception e) {
					// Catch to use the toString of the BWQ.
					log.warn("{} Unexpected exception in BackgroundWorkQueue {}, {}", name, this, e.toString(), e);
				} finally {
					if (work != null) {
						if (telemetryEnabled) {
							log.info("time={}, result={}, duration={}, {}={}",
								Time.getNowInMillis(), ABackgroundWork.ResultCode.get(work.getResultCode()), work.getDurationTime(), work.getIdTag(), work.getId());
						}
						// This pairs with the increment at the start of processWork. It is guarded
						// by work != null so a failed take does not decrement.
						busyWorkerCount.decrementAndGet();
						// Cleared so exists, query and log stop reporting this item as executing.
						work = null;
					}
				} // finally
			}

			final int left = shutdownWorkerCount.decrementAndGet();
			if (left == 0) {
				log.info("All background workers have shutdown");
			}

			log.debug("{} BackgroundWorker finished..{}", name, this);
		}

		protected void processWork(Thread thread) {
			// dequeued one successfully
			busyWorkerCount.incrementAndGet();

			final boolean valid = work.isValid();
			// Invalid work is skipped but still counted as busy until the finally block in run
			// decrements it.
			if (valid) {
				// Most worker threads aren't going to be naming their threads properly, so if we
				// set the id, it makes it easier to diagnose what the thread was
				// doing.
				final long start = System.currentTimeMillis();
				final String originalThreadName = thread.getName();
				try {
					// The thread name carries the work id while it runs and is restored in
					// finally, even if executeWork throws. The duration is only recorded when
					// executeWork returns normally.
					thread.setName(originalThreadName + "_" + work.getId());
					work.executeWork();
				} finally {
					thread.setName(originalThreadName);
				}
				final long duration = System.currentTimeMillis() - start;
				work.setDurationTime(duration);
				log.debug("Completed work - duration(ms)={}, {}", duration, this);
			} else {
				log.debug("Skipping invalid work. {}", this);
			}

			log.debug("after dequeue - size={}, #busy={}, {}", myQueue.size(), busyWorkerCount.get(), this);
		}

		public String toString() {
			return Thread.currentThread().getName() + "; " + work;
		}

	}

	/**
	 * <p>
	 * Prioritize the queue to execute work with the highest priority value first and then use the first timestamp as a
	 * tie breaker if they are at the same priority.
	 * 
	 */
	static class BackgroundWorkComparator implements Comparator<ABackgroundWork> {
		@Override
		public int compare(
				final ABackgroundWork o1,
				final ABackgroundWork o2) {
			final int p1 = o1.getPriority();
			final int p2 = o2.getPriority();

			// Compared rather than subtracted, since StopWork uses Integer.MAX_VALUE and p2 - p1
			// could overflow and flip the order. A higher priority sorts first.
			int compare = p1 > p2 ? -1 : (p1 == p2 ? 0 : 1);

			if (compare == 0) { // prioritize in the order they went in.
				final long t1 = o1.getEnqueueTimestamp();
				final long t2 = o2.getEnqueueTimestamp();
				// Ties fall back to the earlier enqueue timestamp. Timestamps are unique per
				// queue, so two items enqueued here never compare as equal.
				compare = t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
			}

			return compare;
		}
	}

	/**
	 * <p>
	 * When {@link BackgroundWorkQueue#close()} is called this is enqueued once per worker, so that every worker wakes
	 * up, notices the queue is closed and stops.
	 * 
	 */
	private static class StopWork extends ABackgroundWork {
		@Override
		public int getPriority() {
			// The maximum priority places each StopWork ahead of every pending item.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isValid() {
			return true;
		}

		/**
		 * Does nothing; the worker that takes this work exits because the queue is closed.
		 */
		@Override
		public void performWork() {
			// no-op
		}

		@Override
		public String getId() {
			return "StopWork";
		}
	}

	public void log() {
		log(log);
	}

	public boolean exists(Predicate<ABackgroundWork> predicate, BWQWorkState workState) {
		Objects.requireNonNull(workState, "workState cannot be null");
		synchronized (workers) {
			if (workState.isExecuting()) {
				for (BackgroundWorker worker : workers) {
					final ABackgroundWork work = worker.work;
					if (work != null && predicate.test(work)) {
						return true;
					}
				}
			}
			if (workState.isQueued()) {
				// This works on a snapshot. With the default PriorityBlockingQueue, the array is
				// not in priority order.
				ABackgroundWork[] queuedItems = queue.toArray(new ABackgroundWork[0]);
				for (ABackgroundWork queuedItem : queuedItems) {
					if (predicate.test(queuedItem))  {
						return true;
					}
				}
			}
		}
		return false;
	}

	public List<ABackgroundWork> remove(Predicate<ABackgroundWork> predicate) {
		List<ABackgroundWork> results = new ArrayList<>();
		synchronized (workers) {
			ABackgroundWork[] queuedItems = queue.toArray(new ABackgroundWork[0]);
			for (ABackgroundWork queuedItem : queuedItems) {
				// remove returns false if a worker took the item after the snapshot, so only items
				// actually removed are returned. Holding the workers lock does not stop workers
				// from taking items.
				if (predicate.test(queuedItem) && queue.remove(queuedItem)) {
					results.add(queuedItem);
				}
			}
		}
		return results;
	}

	public List<ABackgroundWork> query(Predicate<ABackgroundWork> predicate, BWQWorkState workState) {
		Objects.requireNonNull(workState, "workState cannot be null");
		List<ABackgroundWork> results = new ArrayList<>();
		synchronized (workers) {
			if (workState.isExecuting()) {
				for (BackgroundWorker worker : workers) {
					final ABackgroundWork work = worker.work;
					if (work != null && predicate.test(work)) {
						results.add(work);
					}
				}
			}
			if (workState.isQueued()) {
				ABackgroundWork[] queuedItems = queue.toArray(new ABackgroundWork[0]);
				for (ABackgroundWork queuedItem : queuedItems) {
					if (predicate.test(queuedItem))  {
						results.add(queuedItem);
					}
				}
			}
		}

		return results;
	}


	/**
	 * The goal of this method is to take a quick snapshot that can be captured in logs for run time diagnosis.
	 * This should work on busy and/or not stopped work queues.
	 * @param log a logger
	 */
	public void log(final Logger log) {
		synchronized (workers) {
			// Pending items are listed in the order of the queue's toArray, which for a
			// PriorityBlockingQueue is not execution order.
			final Object[] queuedItems = queue.toArray();
			log.info("================ {} - #items={} ================", name, queuedItems.length);
			log.info("numWorkers={}", numWorkers);
			if (maxWorkers > 0) {
				log.info("maxWorkers={}", maxWorkers);
				log.info("workerCount={}", workers.size());
			}
			final int busyWorkerCountForLog = busyWorkerCount.get();
			if (busyWorkerCountForLog > 0) {
				log.info("busyWorkerCount={}", busyWorkerCountForLog);
			}
			for (BackgroundWorker worker : workers) {
				final ABackgroundWork work = worker.work;
				if (work == null) {
					continue;
				}
				log.info("Executing: {}", worker.work);
			}
			for (Object queuedItem : queuedItems) {
				log.info("Pending: {}", queuedItem);
			}
		}
	}
}
