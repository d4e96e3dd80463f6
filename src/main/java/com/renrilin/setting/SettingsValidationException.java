/*
 * Reports an unparsable setting as an unchecked exception by passing its message and arguments
 * unchanged to DebugRuntimeException.
 */
package com.renrilin.setting;

import com.renrilin.exception.DebugRuntimeException;

/**
 * A setting value that cannot be parsed. The message is a {} format; a trailing Throwable becomes the cause.
 */
public class SettingsValidationException extends DebugRuntimeException {

    private static final long serialVersionUID = 1L;

    public SettingsValidationException(String message, Object... objects) {
        super(message, objects);
    }
}
