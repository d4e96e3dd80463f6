/*
 * Builds Apache HttpClient clients from a few settings: connect and socket timeouts in
 * milliseconds, whether redirects are followed, an optional proxy, and an SslValidationStrategy.
 * buildHttpClient takes a fresh ClientBuilder and RequestConfig.Builder from the two suppliers and
 * sets decompression, the proxy route and redirect handling. It then asks the strategy for a
 * BasicHttpClientConnectionManager and attaches the timeouts to it. The strategies differ in the
 * socket factory registered for https: library defaults, no validation, a blank SNI name, or trust
 * managers combined from providers. Each strategy defines equals and hashCode from its own
 * settings.
 */
package com.renrilin.http;

import com.renrilin.crypto.NonFipsUsedThoughtfully;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.ssl.Code42TrustManagerFactory;
import com.renrilin.ssl.ITrustManagerProvider;
import com.renrilin.ssl.WhitelistHostnameVerifier;
import com.renrilin.ssl.WhitelistTrustManagerProvider;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.routing.DefaultProxyRoutePlanner;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;

/**
 * Factory which creates <a
 * href="https://hc.apache.org/httpcomponents-client-ga/httpclient/apidocs/org/apache/http/impl/client/CloseableHttpClient.html">
 * CloseableHttpClient</a>-derived HTTP clients that don't suck.
 */
public class HttpClientFactory {

    /** Provide a hook for unit tests to create different configs */
    private final Supplier<RequestConfig.Builder> requestConfigBuilderSupplier;

    /** Provide a hook for unit tests to verify the builder method calls; each client gets a new builder */
    private final Supplier<ClientBuilder> clientBuilderSupplier;

    /**
     * The method references create a new RequestConfig builder and a new ClientBuilder on every
     * call, so clients never share builder state.
     */
    public HttpClientFactory() {
        this(RequestConfig::custom, ClientBuilder::new);
    }

    /** Package-private constructor for unit tests that need to pass in the two params */
    @VisibleForTesting
    HttpClientFactory(final Supplier<RequestConfig.Builder> requestConfigBuilderSupplier, final Supplier<ClientBuilder> clientBuilderSupplier) {
        this.requestConfigBuilderSupplier = requestConfigBuilderSupplier;
        this.clientBuilderSupplier = clientBuilderSupplier;
    }

    /**
     * Build a new HTTP client
     *
     * @param connectTimeout - after this amount of time, the client gives up on establishing a connection.
     * @param socketTimeout - after this amount of time, the client gives up trying to read from an established connection.
     * @param allowRedirects - true to have the {@link org.apache.http.client.HttpClient} handle any redirects for you
     * @param sslValidationStrategy - defines strategy to validate SSL
     * @param proxyAddress - An optional address; if present, the returned client will route through the indicated proxy for each request.
     *            Otherwise no proxy will be used.
     * @return an HTTP client to your liking
     */
    public CloseableHttpClient buildHttpClient(final int connectTimeout, final int socketTimeout, final boolean allowRedirects,
            final SslValidationStrategy sslValidationStrategy, final Optional<HostAndPort> proxyAddress) {
        // Each client gets its own builder, so settings from one call never carry into the next.
        final ClientBuilder clientBuilder = clientBuilderSupplier.get();

        // Build a custom request specification
        final RequestConfig requestConfig = requestConfigBuilderSupplier.get()
                // Enable decompression
                .setContentCompressionEnabled(true).build();

        clientBuilder.setDefaultRequestConfig(requestConfig);

        // Include the proxied route if a proxy address was supplied
        proxyAddress.ifPresent(clientBuilder::useProxyRoute);

        // Explicitly disable redirect handling
        if (!allowRedirects) {
            // When redirects are allowed, the Apache builder's default redirect handling stays in
            // place.
            clientBuilder.disableRedirectHandling();
        }

        try {
            // Timeouts are in milliseconds, so a connectTimeout of 5000 waits five seconds to
            // connect. They live on the connection config and take effect only through the
            // connection manager set below.
            final ConnectionConfig connectionConfig = ConnectionConfig.custom().setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS).setSocketTimeout(socketTimeout, TimeUnit.MILLISECONDS).build();

            // If a strategy returned an empty Optional, the client would keep the builder's own
            // connection manager and these timeouts would not be applied. Every strategy in this
            // class returns a manager.
            sslValidationStrategy.buildHttpClientConnectionManager().ifPresent((it -> {
                it.setConnectionConfig(connectionConfig);
                clientBuilder.setConnectionManager(it);
            }));

        } catch (final GeneralSecurityException e) {
            // The checked GeneralSecurityException from building an SSL context is rethrown
            // unchecked, with the cause kept.
            throw new DebugRuntimeException("Unable to build HTTP client", e);
        }

        return clientBuilder.build();
    }

    /**
     * Strategy pattern so any client gets to choose their own means of validating SSL/TLS
     */
    public abstract static class SslValidationStrategy {

        /**
         * Optionally provide a {@link BasicHttpClientConnectionManager} to configure SSL behavior.
         *
         * @return a populated optional if this SslValidationStrategy requires custom SSL behavior; empty otherwise
         * @throws GeneralSecurityException if a connection manager is needed and can't be constructed
         */
        protected abstract Optional<BasicHttpClientConnectionManager> buildHttpClientConnectionManager() throws GeneralSecurityException;

        /** Use the client's default SSL cert and hostname validation */
        public static SslValidationStrategy standard() {
            // Stateless; every instance equals every other.
            return new StandardSslValidationStrategy();
        }

        /** Do not validate SSL cert nor hostname when connecting to an HTTPS URL; only for non-Prod environments */
        public static SslValidationStrategy noValidationForNonProductionEnvOnly() {
            // Throws IllegalStateException when SystemProperties.isPrdEnv() reports production.
            // The check runs when the strategy is created, not when clients are built.
            Preconditions.checkState(!SystemProperties.isPrdEnv(), "This SsLValidationStrategy is for non-production use only!");
            return new NoVerificationSslValidationStrategy();
        }

        /**
         * Do not validate SSL cert nor hostname when connecting to an HTTPS URL, even when in a critical environment. Only use this when there
         * absolutely is no other way.
         */
        public static SslValidationStrategy noValidationForProductionEnv() {
            // Returns the same strategy as the non-production variant, without the environment
            // check.
            return new NoVerificationSslValidationStrategy();
        }

        /**
         * Validate the SSL certificate, but send an empty SNI host name. Hostnames are checked with the provided {@link HostnameVerifier}.
         *
         * @param cryptoFallback -- For details on the cryptofallback, please see {@link ICode42CryptoFallback}
         */
        public static SslValidationStrategy sniDisabled(final HostnameVerifier hostnameVerifier, final ICode42CryptoFallback cryptoFallback) {
            return new SniDisabledSslValidationStrategy(hostnameVerifier, cryptoFallback);
        }

        /**
         * Using the given TrustManagerProviders, validate the SSL certificate and enable SNI.
         */
        public static SslValidationStrategy composite(final List<ITrustManagerProvider> trustManagerProviderList) {
            return new CompositeSslValidationStrategy(trustManagerProviderList);
        }

        /**
         * Using the given TrustManagerProviders, validate the SSL certificate and enable SNI.
         */
        public static SslValidationStrategy composite(final ITrustManagerProvider... trustManagerProviders) {
            // List.of rejects null entries with NullPointerException and produces an immutable
            // list.
            return new CompositeSslValidationStrategy(List.of(trustManagerProviders));
        }
    }

    /**
     * Use the client's default SSL cert and hostname validation.
     */
    private static class StandardSslValidationStrategy extends SslValidationStrategy {

        /** The client's default SSL behavior, in a connection manager of its own so that the timeouts apply. */
        @Override
        protected Optional<BasicHttpClientConnectionManager> buildHttpClientConnectionManager() {
            // Uses the library's default socket factories, including its default certificate and
            // hostname checks. A BasicHttpClientConnectionManager holds a single connection at a
            // time, so a client built on it serves one request at a time; this holds for every
            // strategy here.
            return Optional.of(new BasicHttpClientConnectionManager());
        }

        @Override
        public int hashCode() {
            // A constant hash stays consistent with equals, which treats all instances of this
            // exact class as equal.
            return 1;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            return getClass() == obj.getClass();
        }
    }

    /**
     * Don't validate SSL cert or hostname. Only use this when there absolutely is no other way.
     */
    private static class NoVerificationSslValidationStrategy extends SslValidationStrategy {

        /** Use a connection manager that blindly accepts all SSL certs and does not perform hostname validation. */
        @Override
        protected Optional<BasicHttpClientConnectionManager> buildHttpClientConnectionManager() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
            // Accepts every certificate chain for any auth type, so server certificates are not
            // checked.
            final TrustStrategy everythingIsValid = (chain, authType) -> true;
            final SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(everythingIsValid).build();
            // http stays plain. https gets the trust-all context plus NoopHostnameVerifier, so the
            // certificate's host name is never compared with the requested host.
            final Registry<ConnectionSocketFactory> socketFactoryRegistry =
                RegistryBuilder.<ConnectionSocketFactory> create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sslContext, new NoopHostnameVerifier()))
                    .build();
            return Optional.of(new BasicHttpClientConnectionManager(socketFactoryRegistry));
        }

        @Override
        public int hashCode() {
            return 1;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            return getClass() == obj.getClass();
        }
    }

    /**
     * Validate SSL cert but send a blank SNI host name.
     */
    private static class SniDisabledSslValidationStrategy extends SslValidationStrategy {

        private final HostnameVerifier hostnameVerifier;
        /**
         * Not part of equals or hashCode; only hostnameVerifier is compared.
         */
        private final ICode42CryptoFallback cryptoFallback;

        public SniDisabledSslValidationStrategy(final HostnameVerifier hostnameVerifier, final ICode42CryptoFallback cryptoFallback) {
            this.hostnameVerifier = hostnameVerifier;
            this.cryptoFallback = cryptoFallback;
        }

        /**
         * Use the JVM's default SSL context, obtained with non-FIPS providers, to validate SSL certs.
         */
        @Override
        @NonFipsUsedThoughtfully(
                justification = "SLLContext objects not used around agency data - please update if you know more.")
        protected Optional<BasicHttpClientConnectionManager> buildHttpClientConnectionManager() throws GeneralSecurityException {

            // The context is SSLContext.getDefault, obtained inside the fallback's
            // withNonFipsProviders call, so the JVM's default trust managers validate
            // certificates.
            final SSLContext sslContext = cryptoFallback.withNonFipsProviders(SSLContext::getDefault);

            /*
             * Clear the server names before the handshake so that no SNI host is sent.
             */
            final Registry<ConnectionSocketFactory> socketFactoryRegistry =
                RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.INSTANCE).register("https", new SSLConnectionSocketFactory(sslContext, hostnameVerifier) {
                    @Override
                    protected void prepareSocket(final SSLSocket socket, final HttpContext context) throws IOException {
                        // super runs first so the cleared list replaces whatever it set. Reading
                        // the parameters back from the socket keeps its other settings, such as
                        // protocols and cipher suites.
                        super.prepareSocket(socket, context);
                        final SSLParameters parameters = socket.getSSLParameters();
                        parameters.setServerNames(List.of());
                        socket.setSSLParameters(parameters);
                    }
                }).build();

            return Optional.of(new BasicHttpClientConnectionManager(socketFactoryRegistry));
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The hash covers hostnameVerifier only; a null verifier gives 31 * 1 + 0 = 31.
            result = prime * result + ((hostnameVerifier == null) ? 0 : hostnameVerifier.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final SniDisabledSslValidationStrategy other = (SniDisabledSslValidationStrategy) obj;
            if (hostnameVerifier == null) {
                if (other.hostnameVerifier != null) {
                    return false;
                }
            }
            else if (!hostnameVerifier.equals(other.hostnameVerifier)) {
                return false;
            }
            return true;
        }
    }

    private static class CompositeSslValidationStrategy extends SslValidationStrategy {

        private final List<ITrustManagerProvider> trustManagerProviderList;

        /**
         * The list is stored as passed, not copied, so later changes by the caller show up in
         * later builds and in equals.
         */
        public CompositeSslValidationStrategy(final List<ITrustManagerProvider> trustManagerProviderList) {
            this.trustManagerProviderList = trustManagerProviderList;
        }

        @Override
        protected Optional<BasicHttpClientConnectionManager> buildHttpClientConnectionManager() throws GeneralSecurityException {

            final Code42TrustManagerFactory.Builder builder = Code42TrustManagerFactory.builder();
            // Collects fingerprints across all whitelist providers; the set drops duplicates.
            final HashSet<String> fingerPrints = new HashSet<String>();

            trustManagerProviderList.forEach((tmp) -> {
                builder.addTrustManagerProvider(tmp);
                // Only WhitelistTrustManagerProvider instances add fingerprints, but every
                // provider is still added to the trust manager builder, in list order.
                if (tmp instanceof WhitelistTrustManagerProvider) {
                    fingerPrints.addAll(((WhitelistTrustManagerProvider) tmp).getFingerPrints());
                }
            });

            final Code42TrustManagerFactory trustManagerFactory = builder.build();
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // SSLContexts.custom().build() returns an initialised context. init then
            // re-initialises it with the combined trust managers, no key managers (so no client
            // certificate) and the default SecureRandom.
            final SSLContext sslContext = SSLContexts.custom().build();
            sslContext.init(null, trustManagers, null);

            final RegistryBuilder<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.INSTANCE);

            final SSLConnectionSocketFactory sslConnectionSocketFactory;

            // Without fingerprints the socket factory keeps its default hostname verifier.
            // Otherwise WhitelistHostnameVerifier gets the merged set; providers with fingerprints
            // {a} and {a, b} give {a, b}.
            if (fingerPrints.isEmpty()) {
                sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext);
            }
            else {
                sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, new WhitelistHostnameVerifier(fingerPrints));
            }
            socketFactoryRegistry.register("https", sslConnectionSocketFactory);

            return Optional.of(new BasicHttpClientConnectionManager(socketFactoryRegistry.build()));
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CompositeSslValidationStrategy)) {
                return false;
            }
            final CompositeSslValidationStrategy that = (CompositeSslValidationStrategy) o;
            return Objects.equals(trustManagerProviderList, that.trustManagerProviderList);
        }

        @Override
        public int hashCode() {
            // Objects.hash wraps the list, giving 31 + list.hashCode(), which matches the
            // order-sensitive list equality used in equals.
            return Objects.hash(trustManagerProviderList);
        }
    }

    /**
     * Builder that wraps an Apache HttpClientBuilder so that the calls made on it can be verified in unit tests.
     */
    static class ClientBuilder {
        private final HttpClientBuilder apacheBuilder;

        public ClientBuilder() {
            apacheBuilder = HttpClients.custom();
        }

        public void disableRedirectHandling() {
            apacheBuilder.disableRedirectHandling();
        }

        public void setDefaultRequestConfig(final RequestConfig config) {
            apacheBuilder.setDefaultRequestConfig(config);
        }

        /**
         * Every request is routed through the proxy, because this route planner replaces the
         * builder's default direct routing.
         */
        public void useProxyRoute(final HostAndPort proxyHost) {
            this.apacheBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(toHttpHost(proxyHost)));
        }

        public void setConnectionManager(final HttpClientConnectionManager manager) {
            // Replaces any manager set earlier; buildHttpClient calls this at most once.
            this.apacheBuilder.setConnectionManager(manager);
        }

        public CloseableHttpClient build() {
            return this.apacheBuilder.build();
        }

        private HttpHost toHttpHost(final HostAndPort hostAndPort) {
            if (hostAndPort.hasPort()) {
                return new HttpHost(hostAndPort.getHost(), hostAndPort.getPort());
            }
            // With a bare host name and no port, only the host name is passed, and HttpHost falls
            // back to its own default port handling.
            return new HttpHost(hostAndPort.getHost());
        }
    }
}
