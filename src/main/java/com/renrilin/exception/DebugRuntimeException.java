/*
 * Unchecked counterpart of DebugException that reuses its format and cause helpers. A call with
 * exactly one Throwable argument picks the (String, Throwable) constructor over the varargs one,
 * so the message is used unformatted.
 */
package com.renrilin.exception;

/**
 * Unchecked form of {@link DebugException}: a {} format message, a trailing Throwable as the cause.
 */
public class DebugRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DebugRuntimeException(String message) {
        super(message);
    }

    public DebugRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DebugRuntimeException(String message, Object... objects) {
        super(DebugException.format(message, objects), DebugException.cause(objects));
    }
}
