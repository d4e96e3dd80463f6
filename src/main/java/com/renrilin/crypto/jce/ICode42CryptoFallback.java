/*
 * Runs a caller's action with non-FIPS providers available and returns its result. The method
 * declares the action's own checked exception type E, so callers handle only what their action
 * throws.
 */
package com.renrilin.crypto.jce;

/**
 * Runs crypto work with the non-FIPS JCE providers available, for the few places (platform trust stores, the JVM's
 * default SSL context) that need them. The application hands in the implementation that fits its provider setup.
 */
public interface ICode42CryptoFallback {

    <T, E extends Exception> T withNonFipsProviders(NonFipsAction<T, E> action) throws E;

    @FunctionalInterface
    interface NonFipsAction<T, E extends Exception> {
        T run() throws E;
    }
}
