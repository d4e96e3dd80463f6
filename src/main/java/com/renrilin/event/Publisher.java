/*
 * Keeps, under one lock, an insertion-ordered map from each listener to the set of event classes
 * it asked for. addListener merges classes into that set, removeListener drops the whole entry,
 * and send filters the map through accepts. send copies the matching listeners while holding the
 * lock and calls them after releasing it. Listeners are therefore called in registration order and
 * may add or remove listeners from inside handleEvent.
 */
package com.renrilin.event;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands each event, on the sender's thread, to the listeners registered for the event's class or one of its supertypes.
 * A listener registered with no class receives every event. A listener that throws is logged and the others still
 * receive the event.
 */
public class Publisher {
	private static final Logger log = LoggerFactory.getLogger(Publisher.class);

	private final Map<IListener, Set<Class<?>>> listeners = new LinkedHashMap<IListener, Set<Class<?>>>();

	public void addListener(IListener listener, Class<?>... eventClassTypes) {
		synchronized (listeners) {
			// A second registration adds to the existing class set instead of replacing it. So a
			// listener first added with no classes, and receiving everything, is narrowed to Foo
			// events alone once Foo.class is added.
			Set<Class<?>> classes = listeners.get(listener);
			if (classes == null) {
				classes = new LinkedHashSet<Class<?>>();
				listeners.put(listener, classes);
			}
			for (Class<?> eventClassType : eventClassTypes) {
				classes.add(eventClassType);
			}
		}
	}

	public void removeListener(IListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public int getNumListeners() {
		synchronized (listeners) {
			return listeners.size();
		}
	}

	public void send(IEvent event) {
		List<IListener> targets = new ArrayList<IListener>();
		synchronized (listeners) {
			for (Map.Entry<IListener, Set<Class<?>>> entry : listeners.entrySet()) {
				if (accepts(entry.getValue(), event)) {
					targets.add(entry.getKey());
				}
			}
		}
		// Runs outside the lock: a listener removed after the copy still gets this event, and a
		// slow listener does not hold up registration.
		for (IListener listener : targets) {
			try {
				listener.handleEvent(event);
			} catch (Throwable t) {
				log.warn("Listener failed to handle event. listener={}, event={}", listener, event, t);
			}
		}
	}

	private static boolean accepts(Set<Class<?>> classes, IEvent event) {
		// An empty set means the listener was registered without any class.
		if (classes.isEmpty()) {
			return true;
		}
		for (Class<?> eventClassType : classes) {
			if (eventClassType.isInstance(event)) {
				return true;
			}
		}
		return false;
	}
}
