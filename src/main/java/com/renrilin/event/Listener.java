/*
 * Dispatches each event to a public one-argument handler method on a wrapped target object, chosen
 * by reflection from the event's runtime class. handleEvent asks findMethod for the method, which
 * walks from the event class up its superclass chain, and then invokes it on the target. When no
 * method matches, it only logs at debug level. Resolved methods are cached per event class under
 * this object's lock. Equality and hashing follow the target, so two listeners over equal targets
 * compare equal.
 */
package com.renrilin.event;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 *
 * Default implementation of {@link IListener}.
 * 
 */
public class Listener implements IListener {
	private static final Logger log = LoggerFactory.getLogger(Listener.class);

	/**
	 * Prefix for "handle" methods. Methods should be named handleFooEvent(FooEvent event)
	 */
	public final String METHOD_PREFIX = "handle";
	private final Object target;
	/**
	 * Keys are the event class first asked about, not the superclass where the match was found.
	 * Map access is guarded by this object's monitor, but the search itself runs outside it.
	 */
	private final HashMap<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

	public Listener(Object target) {
		this.target = target;
	}

	@Override
	public void handleEvent(IEvent event) {

		Method method = findMethod(event.getClass());
		if (method != null) {
			try {
				method.invoke(target, event);
			} catch (Exception e) {
				// A handler's own exception arrives wrapped in InvocationTargetException, so
				// callers find it as the cause of the cause.
				throw new RuntimeException(e);
			}
		} else {
			log.debug("No handle found for event {} on target {}", event, target);
		}
	}

	/**
	 * Locates an appropriate method that takes the given type of event as a parameter. For instance, given an event of type
	 * com.xxx.codeforty.common.notification.TaskMessageLoadedEvent it would look for the following in order until one is found: 1)
	 * handleEvent(TaskMessageLoadedEvent) 2) handleTaskMessageLoadedEvent(TaskMessageLoadedEvent) 3) if the previous 2 fail, then it
	 * tries the same two strategies recursively with the parent class for the event.
	 */
	private final Method findMethod(Class<?> paramType) {
		Method targetMethod = null;
		synchronized (this) {
			targetMethod = methodCache.get(paramType);
		}
		if (targetMethod == null) {
			Class<?> currentEvent = paramType;
			// Only superclasses are walked, not interfaces. getMethod also needs the parameter
			// type to be exactly currentEvent.
			while (targetMethod == null && !currentEvent.equals(Object.class)) {
				String methodName = "handleEvent";
				try {
					targetMethod = target.getClass().getMethod(methodName, currentEvent);
				} catch (NoSuchMethodException e) {
					try {
						String eventName = currentEvent.getName();
						// For a nested-class binary name such as a.b.Outer$FooEvent, the text
						// after the last '$' is FooEvent, giving handleFooEvent.
						int pos = eventName.lastIndexOf('$');
						if( pos > 0 ) {
							eventName = eventName.substring(pos+1);
						}
						// For eventNames that are actually Classes, strip out all package names
						methodName = METHOD_PREFIX + eventName.substring(eventName.lastIndexOf('.') + 1);
						targetMethod = target.getClass().getMethod(methodName, currentEvent);
					} catch (NoSuchMethodException ex) {
						currentEvent = currentEvent.getSuperclass();
					}
				}
			}

			synchronized (this) {
				methodCache.put(paramType, targetMethod);
			}
		}
		return targetMethod;
	}

	@Override
	public String toString() {
		return super.toString() + ": target=" + target;
	}

	@Override
	public boolean equals(Object o) {
		if ((o instanceof Listener)) {
			Listener l = (Listener) o;
			// Listeners are equal only when both targets are non-null and equal.
			if ((target != null) && (l.target != null)) {
				// Equality is based on the underlying object, not this class instance

				return target.equals(l.target);
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		return (target == null) ? super.hashCode() : target.hashCode();
	}
}
