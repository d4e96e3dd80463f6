/*
 * Lazily picks an OS key store type, loads it with no stream and no password, and passes it to the
 * shared default-algorithm builder inside the crypto fallback's non-FIPS scope.
 */
package com.renrilin.ssl;

import com.renrilin.crypto.NonFipsUsedThoughtfully;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Objects;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the operating system trusts: the Windows root store, the macOS keychain, elsewhere the JVM's CA
 * certificates. The platform key stores come from non-FIPS providers, hence the crypto fallback. Loaded once, on
 * first use.
 */
public class PlatformTrustManagerProvider implements ITrustManagerProvider {

    private final ICode42CryptoFallback cryptoFallback;
    /**
     * volatile so a manager built on one thread is seen by others; two threads racing on first use
     * may each build one, and the last write wins.
     */
    private volatile X509TrustManager trustManager;

    public PlatformTrustManagerProvider(final ICode42CryptoFallback cryptoFallback) {
        this.cryptoFallback = Objects.requireNonNull(cryptoFallback);
    }

    @Override
    @NonFipsUsedThoughtfully(justification = "Only reads the platform's trusted certificates.")
    public X509TrustManager getTrustManager() throws GeneralSecurityException {
        if (trustManager == null) {
            // Both the key store lookup and the factory init run inside the fallback call, since
            // platformKeyStore is invoked from within the lambda. A failure leaves the field null,
            // so the next call tries again.
            trustManager = cryptoFallback.withNonFipsProviders(() -> DefaultTrustManagerProvider.trustManagerFor(platformKeyStore()));
        }
        return trustManager;
    }

    private static KeyStore platformKeyStore() throws GeneralSecurityException {
        final String type;
        if (SystemProperties.isOs(Os.Windows)) {
            type = "Windows-ROOT";
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            type = "KeychainStore";
        } else {
            // This null reaches TrustManagerFactory.init, which then uses the JVM's own trust
            // store.
            return null;
        }
        final KeyStore keyStore = KeyStore.getInstance(type);
        try {
            // These platform stores read from the OS, so load takes no input stream or password.
            keyStore.load(null, null);
        } catch (final IOException e) {
            throw new GeneralSecurityException("Unable to load the " + type + " key store", e);
        }
        return keyStore;
    }
}
