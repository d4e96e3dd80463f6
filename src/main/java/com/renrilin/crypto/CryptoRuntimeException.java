/*
 * Unchecked exception for cryptographic failures, carrying a message only and no cause.
 */
package com.renrilin.crypto;

/**
 * A cryptographic operation could not be done, e.g. an algorithm is missing from the JCA.
 */
public class CryptoRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CryptoRuntimeException(String message) {
        super(message);
    }
}
