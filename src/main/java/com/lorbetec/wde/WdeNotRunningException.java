/*
 * Unchecked exception that carries the engine RunState seen when an operation was refused, so
 * callers can tell which state caused it.
 */
package com.lorbetec.wde;

public class WdeNotRunningException extends IllegalStateException {

    private static final long serialVersionUID = 1L;
    private final WdeState.RunState state;

    public WdeNotRunningException(final String message,
                                  final WdeState.RunState state) {
        super(message);
        this.state = state;
    }

    public WdeState.RunState getState() {
        return state;
    }
}
