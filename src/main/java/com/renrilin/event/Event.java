/*
 * Base event that records its source object. toString prints the runtime class name, so each
 * subclass shows its own name before the source.
 */
package com.renrilin.event;

import java.io.Serializable;

/**
 * Base event: it carries the object it comes from.
 */
public class Event implements IEvent, Serializable {

	private static final long serialVersionUID = 2203624938713417372L;

	private final Object source;

	public Event(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[source=" + source + "]";
	}
}
