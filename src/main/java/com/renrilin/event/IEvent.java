package com.renrilin.event;

/**
 * Something that happened, handed by a publisher to its listeners.
 */
public interface IEvent {
}
