/*
 * Wraps a KeyStore and exposes only its aliases and the certificate stored under an alias, passing
 * each call straight through to the key store.
 */
package com.renrilin.pki;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Objects;

/**
 * A loaded {@link KeyStore}.
 */
public class KeyStoreWrapper {

    private final KeyStore keyStore;

    public KeyStoreWrapper(KeyStore keyStore) {
        // A null key store fails here with NullPointerException, so the delegating methods never
        // meet a null key store.
        this.keyStore = Objects.requireNonNull(keyStore);
    }

    public Enumeration<String> aliases() throws KeyStoreException {
        return keyStore.aliases();
    }

    public Certificate getCertificate(String alias) throws KeyStoreException {
        return keyStore.getCertificate(alias);
    }
}
