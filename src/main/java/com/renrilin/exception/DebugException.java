/*
 * Checked exception whose varargs constructors build the message with log4j's
 * ParameterizedMessage.format. A trailing Throwable argument becomes the cause, e.g. ("bad id {}",
 * 7, ioException) gives "bad id 7" with ioException as the cause. The explicit-cause overload
 * keeps its given cause and only formats. format and cause are package-private so that
 * DebugRuntimeException reuses them.
 */
package com.renrilin.exception;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Checked exception whose message is a {} format: the arguments fill the placeholders, and a
 * trailing Throwable becomes the cause.
 */
public class DebugException extends Exception {

    private static final long serialVersionUID = 1L;

    public DebugException() {
        super();
    }

    public DebugException(String message) {
        super(message);
    }

    public DebugException(String message, Throwable cause) {
        super(message, cause);
    }

    public DebugException(String message, Object... objects) {
        super(format(message, objects), cause(objects));
    }

    public DebugException(String message, Throwable cause, Object... objects) {
        super(format(message, objects), cause);
    }

    static String format(String message, Object... objects) {
        // A null or empty array leaves the message as written, placeholders included.
        return objects == null || objects.length == 0 ? message : ParameterizedMessage.format(message, objects);
    }

    static Throwable cause(Object... objects) {
        return objects != null && objects.length > 0 && objects[objects.length - 1] instanceof Throwable
                ? (Throwable) objects[objects.length - 1] : null;
    }
}
