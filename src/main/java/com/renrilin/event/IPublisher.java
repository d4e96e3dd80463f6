/*
 * Contract for listener registration: adding names one event class at a time, while removal takes
 * only the listener.
 */
package com.renrilin.event;

/**
 * Something listeners can register with, per event class, and leave.
 */
public interface IPublisher {

	void addListener(IListener listener, Class<?> eventClassType);

	void removeListener(IListener listener);
}
