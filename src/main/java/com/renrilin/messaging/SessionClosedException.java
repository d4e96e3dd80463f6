/*
 * Signals that a message was sent on a session that is already closed.
 */
package com.renrilin.messaging;

public class SessionClosedException extends MessageException {
    private static final long serialVersionUID = 1L;

    public SessionClosedException() {
        super("Session is closed");
    }
}
