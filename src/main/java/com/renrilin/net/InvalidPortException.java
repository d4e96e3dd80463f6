/*
 * Signals a port number out of range; it is unchecked because it extends IllegalArgumentException.
 */
package com.renrilin.net;

/**
 * A port number outside the valid range was given.
 */
public class InvalidPortException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InvalidPortException(String message) {
        super(message);
    }
}
