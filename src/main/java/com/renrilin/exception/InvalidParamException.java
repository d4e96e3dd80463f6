/*
 * Has only the varargs constructor, so ("bad", e) keeps the message "bad" and takes e as the
 * cause.
 */
package com.renrilin.exception;

/**
 * A method was called with a parameter it can't use.
 */
public class InvalidParamException extends DebugRuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidParamException(String message, Object... objects) {
        super(message, objects);
    }
}
