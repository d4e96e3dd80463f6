/*
 * Unchecked wrapper that holds a JCE failure as its cause; RuntimeException(Throwable) takes the
 * message from that cause.
 */
package com.renrilin.crypto.jce;

/**
 * Unchecked wrapper for a failure of the Java Cryptography Extension, such as a missing algorithm.
 */
public class Code42JceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public Code42JceException(Throwable cause) {
        super(cause);
    }
}
