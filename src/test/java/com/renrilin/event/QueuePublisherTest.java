/*
 * Exercises QueuePublisher, which delivers events to IListeners either on its own worker thread
 * (send) or on the caller's thread (sendSynch). Each listener receives only the event classes it
 * registered, together with their subclasses. Recorder stores every event with the name of the
 * thread that handled it, so the tests can tell the two paths apart. The first test also walks the
 * lifecycle of close, wait, restart and listener removal.
 */
package com.renrilin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.renrilin.event.ListenerTest.BaseEvent;
import com.renrilin.event.ListenerTest.FooEvent;
import com.renrilin.event.ListenerTest.OtherEvent;

class QueuePublisherTest {

	static class Recorder implements IListener {
		final LinkedBlockingQueue<IEvent> events = new LinkedBlockingQueue<>();
		final List<String> threads = new CopyOnWriteArrayList<>();

		@Override
		public void handleEvent(IEvent event) {
			threads.add(Thread.currentThread().getName());
			events.add(event);
		}

		/**
		 * Waits at most five seconds and returns null on timeout, so a lost event fails assertSame
		 * instead of hanging the test.
		 */
		IEvent next() throws InterruptedException {
			return events.poll(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void queuedAndSynchronousDeliveryCloseAndRestart() throws Exception {
		QueuePublisher publisher = new QueuePublisher("test");
		Recorder recorder = new Recorder();
		publisher.addListener(recorder, FooEvent.class);

		FooEvent queued = new FooEvent("queued");
		publisher.send(queued);
		assertSame(queued, recorder.next());
		// The worker thread's name is "QPub-" followed by the name given to the constructor.
		assertEquals("QPub-test", recorder.threads.get(0));

		FooEvent synch = new FooEvent("synch");
		publisher.sendSynch(synch);
		// sendSynch has already returned, so a non-blocking poll is enough and the delivery ran on
		// this test thread.
		assertSame(synch, recorder.events.poll());
		assertEquals(Thread.currentThread().getName(), recorder.threads.get(1));
		assertEquals("QPub-test", publisher.getQueueStats().getWorkerName());
		assertEquals(0, publisher.getQueueStats().getQueueSize());
		publisher.log();

		publisher.closeAndWait();
		assertTrue(publisher.isClosed());
		assertFalse(publisher.getPublisherWorker().isAlive());

		// After closeAndWait ended the old worker, restart must start a new one, as the following
		// send proves.
		publisher.restart();
		assertFalse(publisher.isClosed());
		FooEvent afterRestart = new FooEvent("again");
		publisher.send(afterRestart);
		assertSame(afterRestart, recorder.next());

		publisher.removeListener(recorder);
		assertEquals(0, publisher.getNumListeners());
		publisher.sendSynch(new FooEvent("gone"));
		// With no listeners left, even synchronous delivery reaches nobody.
		assertTrue(recorder.events.isEmpty());

		// a restart right after close ends the old worker first, so only one worker takes items
		QueuePublisher.PublisherWorker old = publisher.getPublisherWorker();
		publisher.close();
		publisher.restart();
		assertFalse(old.isAlive());
		publisher.closeAndWait();
	}

	@Test
	void listenersReceiveOnlyTheirClassesAndSubclasses() throws Exception {
		QueuePublisher publisher = new QueuePublisher("filter");
		Recorder base = new Recorder();
		Recorder other = new Recorder();
		publisher.addListener(other, OtherEvent.class); // called first, so checked before base gets foo
		publisher.addListener(base, BaseEvent.class);

		publisher.send(new OtherEvent("o"));
		FooEvent foo = new FooEvent("f");
		publisher.send(foo);
		// FooEvent extends BaseEvent, so base receives foo through the subclass rule, while
		// OtherEvent lies outside that hierarchy and reaches only other.
		assertSame(foo, base.next());
		assertEquals("o", ((Event) other.next()).getSource());
		assertTrue(base.events.isEmpty());
		assertTrue(other.events.isEmpty());
		publisher.closeAndWait();
	}
}
