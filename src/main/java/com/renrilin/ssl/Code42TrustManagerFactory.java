/*
 * Built in two steps: the Builder collects providers, and build asks each for its trust manager
 * once and freezes them into an immutable list. getTrustManagers wraps that list in a single
 * AnyOfTrustManager. A chain is tried against each manager in the order providers were added, and
 * the first that accepts ends the check. If all reject, the caller sees the first rejection with
 * the rest attached as suppressed exceptions.
 */
package com.renrilin.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Joins the trust managers of several {@link ITrustManagerProvider}s into one: a certificate chain is trusted when
 * at least one of them trusts it.
 */
public class Code42TrustManagerFactory {

    private final List<X509TrustManager> trustManagers;

    private Code42TrustManagerFactory(final List<X509TrustManager> trustManagers) {
        this.trustManagers = trustManagers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TrustManager[] getTrustManagers() {
        // Each call makes a new wrapper, but all wrappers share the same frozen list, so repeated
        // calls see the same managers.
        return new TrustManager[] { new AnyOfTrustManager(trustManagers) };
    }

    public static class Builder {
        private final List<ITrustManagerProvider> providers = new ArrayList<>();

        public Builder addTrustManagerProvider(final ITrustManagerProvider provider) {
            providers.add(provider);
            return this;
        }

        public Code42TrustManagerFactory build() throws GeneralSecurityException {
            // With no managers, check would find nothing to try and reach throw with first still
            // null, which gives a NullPointerException; refusing here reports the real cause.
            if (providers.isEmpty()) {
                throw new IllegalStateException("At least one trust manager provider is required");
            }
            final List<X509TrustManager> trustManagers = new ArrayList<>();
            for (final ITrustManagerProvider provider : providers) {
                // A provider failure propagates out of build, so one provider that cannot load its
                // trust manager fails the whole factory.
                trustManagers.add(provider.getTrustManager());
            }
            // List.copyOf freezes the list and rejects a null manager, so later builder calls do
            // not affect a built factory.
            return new Code42TrustManagerFactory(List.copyOf(trustManagers));
        }
    }

    private static class AnyOfTrustManager implements X509TrustManager {
        private final List<X509TrustManager> trustManagers;

        AnyOfTrustManager(final List<X509TrustManager> trustManagers) {
            this.trustManagers = trustManagers;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            check(chain, authType, false);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            check(chain, authType, true);
        }

        private void check(final X509Certificate[] chain, final String authType, final boolean server) throws CertificateException {
            CertificateException first = null;
            for (final X509TrustManager trustManager : trustManagers) {
                try {
                    if (server) {
                        trustManager.checkServerTrusted(chain, authType);
                    } else {
                        trustManager.checkClientTrusted(chain, authType);
                    }
                    // Returns on the first success: with providers added as default then
                    // whitelist, a chain the default accepts never reaches the whitelist check.
                    return;
                } catch (final CertificateException e) {
                    if (first == null) {
                        first = e;
                    } else {
                        // Later failures ride along as suppressed: with three rejecting managers,
                        // the thrown exception is the first one's, carrying two suppressed.
                        first.addSuppressed(e);
                    }
                }
            }
            throw first;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Concatenates every manager's issuers; the self-signed and whitelist managers add
            // none, since they return empty arrays.
            return trustManagers.stream().flatMap(tm -> Arrays.stream(tm.getAcceptedIssuers())).toArray(X509Certificate[]::new);
        }
    }
}
