/*
 * Checked exception offering the usual Exception constructors, including the protected one that
 * controls suppression and writable stack traces, and adding no fields of its own.
 */
package com.lorbetec.wde;

public class WdeWorkAcceptanceException  extends Exception {
    public WdeWorkAcceptanceException() {
    }

    public WdeWorkAcceptanceException(String message) {
        super(message);
    }

    public WdeWorkAcceptanceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WdeWorkAcceptanceException(Throwable cause) {
        super(cause);
    }

    protected WdeWorkAcceptanceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
