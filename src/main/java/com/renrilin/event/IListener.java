/*
 * Callback that a publisher invokes once for each event that the listener's registration accepts.
 */
package com.renrilin.event;

/**
 * Receives the events of the classes it was registered for with a publisher.
 */
public interface IListener {

	void handleEvent(IEvent event);
}
