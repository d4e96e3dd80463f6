/*
 * Builds its trust manager eagerly, once, through createUnchecked, and hands out that same
 * instance on every call. The static trustManagerFor is also used by the platform provider with a
 * platform key store, so both share the default-algorithm lookup.
 */
package com.renrilin.ssl;

import com.renrilin.exception.DebugRuntimeException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The JVM's default trust: its default trust manager algorithm over its own CA certificates.
 */
public class DefaultTrustManagerProvider implements ITrustManagerProvider {

    private final X509TrustManager trustManager;

    private DefaultTrustManagerProvider(final X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    private static DefaultTrustManagerProvider create() throws GeneralSecurityException {
        return new DefaultTrustManagerProvider(trustManagerFor(null));
    }

    /** {@link #create()} with the (unexpected) security failure rethrown unchecked. */
    public static DefaultTrustManagerProvider createUnchecked() {
        try {
            return create();
        } catch (final GeneralSecurityException e) {
            throw new DebugRuntimeException("Unable to load the default trust manager", e);
        }
    }

    @Override
    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    /** The X509 trust manager of the default algorithm over the given key store (null: the JVM's CA certificates). */
    static X509TrustManager trustManagerFor(final KeyStore keyStore) throws GeneralSecurityException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // With a null key store, the factory falls back to the JVM's default trust store, the
        // cacerts file or the one named by javax.net.ssl.trustStore.
        factory.init(keyStore);
        // A factory may return several managers of different kinds; the first X509TrustManager is
        // taken, and finding none becomes a checked failure.
        return Arrays.stream(factory.getTrustManagers())
                .filter(X509TrustManager.class::isInstance)
                .map(X509TrustManager.class::cast)
                .findFirst()
                .orElseThrow(() -> new GeneralSecurityException("No X509 trust manager available"));
    }
}
