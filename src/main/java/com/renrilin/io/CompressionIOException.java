/*
 * IOException with a message and a cause, so callers catching IOException also catch compression
 * failures.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * A gzip or gunzip of one file failed; the cause is the underlying I/O failure.
 */
public class CompressionIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public CompressionIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
