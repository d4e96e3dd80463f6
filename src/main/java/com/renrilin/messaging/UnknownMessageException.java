/*
 * Signals that a message uid has no registered type; the uid or context goes in the text.
 */
package com.renrilin.messaging;

/**
 * No message type is registered for a message uid.
 */
public class UnknownMessageException extends MessageException {
    private static final long serialVersionUID = 1L;

    public UnknownMessageException(String message) {
        super(message);
    }
}
