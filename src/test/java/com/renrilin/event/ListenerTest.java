/*
 * Checks that Listener, wrapped around a plain target object, sends each event to the target
 * method whose parameter type is the nearest superclass of the event. Methods are matched by
 * parameter type, not by name. Events that no method accepts are dropped. The nested event classes
 * form a three-level chain under Event plus one unrelated sibling, and QueuePublisherTest reuses
 * them.
 */
package com.renrilin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListenerTest {

	public static class BaseEvent extends Event {
		public BaseEvent(Object source) {
			super(source);
		}
	}

	public static class FooEvent extends BaseEvent {
		public FooEvent(Object source) {
			super(source);
		}
	}

	public static class DerivedFooEvent extends FooEvent {
		public DerivedFooEvent(Object source) {
			super(source);
		}
	}

	public static class OtherEvent extends Event {
		public OtherEvent(Object source) {
			super(source);
		}
	}

	public static class Target {
		final List<String> calls = new ArrayList<>();

		public void handleEvent(BaseEvent event) {
			calls.add("handleEvent(Base):" + event.getSource());
		}

		public void handleFooEvent(FooEvent event) {
			calls.add("handleFooEvent:" + event.getSource());
		}
	}

	@Test
	void dispatchesToTheClosestHandler() {
		Target target = new Target();
		Listener listener = new Listener(target);
		listener.handleEvent(new FooEvent(1));
		listener.handleEvent(new DerivedFooEvent(2)); // no handler for itself: its superclass's
		listener.handleEvent(new BaseEvent(3));
		listener.handleEvent(new OtherEvent(4)); // none: ignored
		// DerivedFooEvent lands in handleFooEvent, not handleEvent(BaseEvent), because FooEvent is
		// one step closer to it.
		assertEquals(List.of("handleFooEvent:1", "handleFooEvent:2", "handleEvent(Base):3"), target.calls);
	}
}
