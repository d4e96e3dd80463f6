/*
 * Publishes events asynchronously by putting them on a queue that a dedicated worker thread
 * drains. send only enqueues. The worker's handle calls sendSynch, which passes each event to the
 * inherited Publisher.send for delivery. Two meters count events accepted and events delivered,
 * and their five-minute rates are reported by log and getQueueStats. Closing the queue is what
 * close, closeAndWait and restart use to end a worker; restart waits for the old thread before
 * reopening the queue and starting a new one.
 */
package com.renrilin.event;

import com.codahale.metrics.Meter;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.TimeUnit;

/**
 * Publishes events to local (same-jvm) listeners through a queue that is processed by a worker thread.
 */
@Deprecated
public class QueuePublisher extends Publisher {
	private static final Logger log = LoggerFactory.getLogger(QueuePublisher.class);

	private final Queue<IEvent> queue = new Queue<IEvent>();
	private final String workerName;
	/**
	 * Not final because restart replaces it; restart and getPublisherWorker access it under this
	 * object's lock.
	 */
	private PublisherWorker queueWorker;
	/**
	 * getFiveMinuteRate on these meters gives an exponentially weighted average in events per
	 * second.
	 */
	private final Meter INBOUND_RATE = new Meter();
	private final Meter OUTBOUND_RATE = new Meter();

	/**
	 * @param workerName - this will be used in the name of the worker thread (useful for associating in the debugger, logs,
	 *            etc.)
	 */
	public QueuePublisher(final String workerName) {
		// A null name falls back to this object's identity hash code; a given name such as
		// "orders" becomes QPub-orders.
		this.workerName = "QPub-" + ((workerName == null) ? ("" + hashCode()) : workerName);
		queueWorker = new PublisherWorker(this.workerName, queue);
		// The thread starts inside the constructor, so events can be sent as soon as construction
		// returns.
		queueWorker.start();
	}

	synchronized PublisherWorker getPublisherWorker() {
		return queueWorker;
	}

	/**
	 * Closes the queue.
	 */
	public synchronized void close() {
		queue.closeQueue();
	}

	/**
	 * Calls {@link #close()} and waits up to five seconds for the worker thread to finish.
	 */
	public void closeAndWait() {
		closeAndWait(5, TimeUnit.SECONDS);
	}

	/**
	 * Calls {@link #close()} and waits for the worker thread to finish (or the maximum wait time expires)
	 *
	 * @param timeout The amount of time to wait
	 * @param unit The units for the timeout
	 */
	public void closeAndWait(final long timeout, final TimeUnit unit) {
		close();

		try {
			// Thread.join(0) waits without limit, so a timeout that converts to zero milliseconds
			// (for example 500 microseconds) blocks until the worker ends.
			queueWorker.join(unit.toMillis(timeout));
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; the worker may still be running at this
			// point.
			Thread.currentThread().interrupt();
		}
	}

	/** @return true if the queue is closed, false otherwise */
	public boolean isClosed() {
		return queue.isClosed();
	}

	/**
	 * Restarts the queue and starts a new worker thread if the queue has been closed. Does nothing if the queue is still open.
	 */
	public synchronized void restart() {
		// The join below has no time limit and this method holds the lock while it waits, so close
		// and getPublisherWorker block until the old worker exits.
		if (!queue.isClosed()) {
			return;
		}

		// The old worker is ended first: a worker still blocked in the queue would otherwise miss
		// the close and keep taking items beside the new one.
		Uninterruptibles.joinUninterruptibly(queueWorker);
		queue.restartQueue();
		queueWorker = new PublisherWorker(workerName, queue);
		queueWorker.start();
	}

	@Override
	public void send(final IEvent event) {
		INBOUND_RATE.mark();
		// Returns at once; delivery to listeners happens later on the worker thread through
		// handle.
		queue.add(event);
	}

	@VisibleForTesting
	class PublisherWorker extends QueueWorker<IEvent> {
		public PublisherWorker(final String threadName, final Queue<IEvent> queue) {
			super(threadName, queue);
		}

		@Override
		protected void handle(final IEvent event) {
			// The outbound meter is marked only after delivery returns, so an event whose delivery
			// throws is not counted.
			sendSynch(event);
			OUTBOUND_RATE.mark();
		}
	}

	public void sendSynch(final IEvent event) {
		// Only a warning: the event is still delivered, on the calling thread, without going
		// through the queue.
		if (isClosed()) {
			log.warn("Sending IEvent while queue is closed. event={}", event);
		}
		super.send(event);
	}

	/** Log the current stats of this {@code QueuePublisher} using the static logger for this class. */
	public void log() {
		log(log);
	}

	/**
	 * Log the current stats of this {@code QueuePublisher} using the given logger.
	 *
	 * @param log - the logger to use
	 */
	public void log(final Logger log) {
		// Rates are floored to whole events per second, so a rate of 2.7 logs as 2.0.
		log.info("{} stats: queueSize={}, inboundRate(events/s)={}[5min], outboundRate(events/s)={}[5min]", workerName, queue.size(),
				Math.floor(INBOUND_RATE.getFiveMinuteRate()), Math.floor(OUTBOUND_RATE.getFiveMinuteRate()));
	}

	public QueueStats getQueueStats() {
		// Unlike log, the rates keep their fractions; the values are a snapshot taken at call
		// time.
		return new QueueStats(workerName, queue.size(), INBOUND_RATE.getFiveMinuteRate(), OUTBOUND_RATE.getFiveMinuteRate());
	}

	/**
	 * Immutable snapshot of one publisher's queue length and five-minute rates.
	 */
	public static class QueueStats {
		private final String workerName;
		private final int queueSize;
		private final double fiveMinuteInboundRate;
		private final double fiveMinuteOutboundRate;

		public QueueStats(String workerName, int queueSize, double fiveMinuteInboundRate, double fiveMinuteOutboundRate) {
			super();
			this.workerName = workerName;
			this.queueSize = queueSize;
			this.fiveMinuteInboundRate = fiveMinuteInboundRate;
			this.fiveMinuteOutboundRate = fiveMinuteOutboundRate;
		}

		public String getWorkerName() {
			return workerName;
		}

		public int getQueueSize() {
			return queueSize;
		}

		public double getFiveMinuteInboundRate() {
			return fiveMinuteInboundRate;
		}

		public double getFiveMinuteOutboundRate() {
			return fiveMinuteOutboundRate;
		}
	}
}
