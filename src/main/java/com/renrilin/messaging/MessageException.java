/*
 * Serves as the base of the messaging exceptions, carrying only a text message.
 */
package com.renrilin.messaging;

import com.renrilin.exception.DebugException;

public class MessageException extends DebugException {
    private static final long serialVersionUID = 1L;

    public MessageException(String message) {
        super(message);
    }
}
