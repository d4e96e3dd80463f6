/*
 * Collects the settings for a REST requester through chained setters that each return the same
 * builder, then hands itself to RestRequesterConfig.fromBuilder, which reads the package-private
 * fields directly and turns them into an immutable config. A builder starts either empty from a
 * factory or as a copy of an existing requester's config, so one requester can be adjusted into
 * another. Some setters change more than one field: trust and certificate options also set
 * useInProduction, and a custom auth provider turns off default basic auth. build() rejects
 * conflicting proxy settings before the injected factory creates the requester.
 */
package com.renrilin.rest.requester;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.http.HttpClientFactory;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;
import com.renrilin.rest.requester.service.IRestAsyncService;
import com.renrilin.ssl.DefaultTrustManagerProvider;
import com.renrilin.ssl.ITrustManagerProvider;
import com.renrilin.ssl.PlatformTrustManagerProvider;
import com.renrilin.ssl.SelfSignedTrustManagerProvider;
import com.renrilin.ssl.WhitelistTrustManagerProvider;
import com.google.common.collect.ImmutableList;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Use this class to build a new {@link IRestRequester rest requester}.
 *
 * The default {@link IRestSerializerDeserializer serializer/deserializer} is {@link JsonSerializerDeserializer JSON}
 */
public class RestRequesterBuilder {
    /**
     * Passed as a Long rather than left null, so RestRequesterConfig keeps 0 instead of falling
     * back to the timeout properties.
     */
    private static final long NO_TIMEOUT = 0;

    //----- Fields from builder directly
    String urlPrefix;
    String apiPrefix = "";
    List<ProxyAddressOrDirect> proxyAddresses = ImmutableList.of();
    Path proxyAutoConfigFile = null;
    boolean defaultToBasicAuth = true;
    String defaultUsername;
    String defaultPassword;
    /**
     * Null means "not set": RestRequesterConfig then uses the cpg.rest.socket.timeout.ms property
     * value, which defaults to 60000.
     */
    Long socketTimeoutMs = null;
    /**
     * Same null fallback as socketTimeoutMs, using cpg.rest.connect.timeout.ms.
     */
    Long connectTimeoutMs = null;
    boolean verifySsl = true;
    boolean useInProduction= false;
    String userAgent;
    String targetName;
    IRequestResponseListener requestResponseListener = IRequestResponseListener.NOOP;
    IRestAsyncService restAsyncService = IRestAsyncService.NOOP;
    /**
     * A no-op provider, so the config's non-null check passes when no auth provider is given.
     */
    RequestAuthProvider requestAuthProvider = (builder, request) -> {};
    IRestSerializerDeserializer serializerDeserializer = new JsonSerializerDeserializer();
    HttpClientFactory httpClientFactory = new HttpClientFactory();
    /**
     * Set only together with proxyAutoConfigFile; build() requires it whenever a PAC file is
     * present.
     */
    ProxyAutoConfigEvaluator proxyAutoConfigEvaluator = null;
    /**
     * Providers are appended in call order and never deduplicated, so calling allowSelfSignedCerts
     * twice adds its two providers twice.
     */
    final List<ITrustManagerProvider> trustManagerProviders;

    final IRestRequesterFactory restRequesterFactory;

    RestRequesterBuilder(IRestRequesterFactory restRequesterFactory) {
        this.restRequesterFactory = Objects.requireNonNull(restRequesterFactory);
        this.trustManagerProviders = new ArrayList<>();
    }

    /**
     * Copies every setting from the requester's config so a new requester can start from an
     * existing one. The trust providers go into a fresh ArrayList because RestRequesterConfig
     * holds them as an unmodifiable List.copyOf, and addTrustManagerProvider would otherwise throw
     * UnsupportedOperationException.
     */
    RestRequesterBuilder(IRestRequester restRequester) {
        IRestRequesterConfig config = restRequester.getConfig();
        restRequesterFactory = config.getRestRequesterFactory();
        urlPrefix = config.getUrlPrefix();
        apiPrefix = config.getApiPrefix();
        proxyAddresses = config.getProxyAddresses();
        proxyAutoConfigFile = config.getProxyAutoConfigFile();
        defaultToBasicAuth = config.isDefaultToBasicAuth();
        defaultUsername = config.getDefaultUsername();
        defaultPassword = config.getDefaultPassword();
        socketTimeoutMs = config.getSocketTimeoutMs();
        connectTimeoutMs = config.getConnectTimeoutMs();
        verifySsl = config.isVerifySsl();
        useInProduction = config.isUseInProduction();
        requestAuthProvider = config.getRequestAuthProvider();
        serializerDeserializer = config.getSerializerDeserializer();
        httpClientFactory = config.getHttpClientFactory();
        proxyAutoConfigEvaluator = config.getProxyAutoConfigEvaluator();
        userAgent = config.getUserAgent();
        targetName = config.getTargetName();
        requestResponseListener = config.getRequestResponseListener();
        restAsyncService = config.getRestAsyncService();
        trustManagerProviders = new ArrayList<>(config.getTrustManagerProviders());
    }

    public RestRequesterBuilder toSecureLocalhost(int port) {
        return toLocalhost("https", port);
    }

    public RestRequesterBuilder toNonSecureLocalhost(int port) {
        return toLocalhost("http", port);
    }

    /**
     * Builds the prefix from protocol, host "localhost" and port with an empty path, and also sets
     * a fixed default username and password. A later defaultUsername or defaultPassword call
     * overrides them.
     */
    private RestRequesterBuilder toLocalhost(String protocol, int port) {
        this.urlPrefix = constructUrlPrefix(protocol, "localhost", port, "");
        this.defaultUsername = "admin";
        this.defaultPassword = "admin";
        return this;
    }

    public RestRequesterBuilder urlPrefix(String urlPrefix) {
        this.urlPrefix = Objects.requireNonNull(urlPrefix);
        return this;
    }

    public RestRequesterBuilder targetName(String targetName) {
        this.targetName = targetName;
        return this;
    }

    public RestRequesterBuilder apiPrefix(String apiPrefix) {
        this.apiPrefix = Objects.requireNonNull(apiPrefix);
        return this;
    }

    public RestRequesterBuilder userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public RestRequesterBuilder addTrustManagerProvider(ITrustManagerProvider trustManagerProvider) {
        // Fails at once with a message instead of failing later when the list is copied at build
        // time.
        this.trustManagerProviders.add(Objects.requireNonNull(trustManagerProvider, "TrustManagerProvider must not be null"));
        return this;
    }

    public RestRequesterBuilder proxyAddresses(Collection<ProxyAddressOrDirect> proxyAddresses) {
        // ImmutableList.copyOf takes a snapshot, so later changes to the caller's collection have
        // no effect; a null collection or null element throws NullPointerException here.
        this.proxyAddresses = ImmutableList.copyOf(proxyAddresses);
        return this;
    }

    /**
     * Both arguments are required together; build() rejects the result if proxyAddresses is also
     * non-empty.
     */
    public RestRequesterBuilder proxyAutoConfigFile(Path proxyAutoConfigFile, ProxyAutoConfigEvaluator proxyAutoConfigEvaluator) {
        this.proxyAutoConfigFile = Objects.requireNonNull(proxyAutoConfigFile);
        this.proxyAutoConfigEvaluator = Objects.requireNonNull(proxyAutoConfigEvaluator);
        return this;
    }

    public RestRequesterBuilder defaultUsername(String defaultUsername) {
        this.defaultUsername = Objects.requireNonNull(defaultUsername);
        return this;
    }

    public RestRequesterBuilder defaultPassword(String defaultPassword) {
        this.defaultPassword = Objects.requireNonNull(defaultPassword);
        return this;
    }

    public RestRequesterBuilder skipDefaultBasicAuth() {
        this.defaultToBasicAuth = false;
        return this;
    }

    public RestRequesterBuilder neverTimeout() {
        // Routed through the public setters, so a later socketTimeoutMs or connectTimeoutMs call
        // overrides just that one value.
        socketTimeoutMs(NO_TIMEOUT);
        connectTimeoutMs(NO_TIMEOUT);
        return this;
    }

    /**
     * Passing null restores the fallback to the configured property default.
     */
    public RestRequesterBuilder socketTimeoutMs(Long socketTimeoutMs) {
        this.socketTimeoutMs = socketTimeoutMs;
        return this;
    }

    public RestRequesterBuilder connectTimeoutMs(Long connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        return this;
    }

    public RestRequesterBuilder requestResponseListener(IRequestResponseListener requestResponseListener) {
        // Null is replaced with NOOP so the config never holds a null listener.
        this.requestResponseListener = requestResponseListener == null ? IRequestResponseListener.NOOP : requestResponseListener;
        return this;
    }

    public RestRequesterBuilder setRestAsyncService(IRestAsyncService restAsyncService) {
        this.restAsyncService = restAsyncService  == null ? IRestAsyncService.NOOP : restAsyncService;
        return this;
    }

    public RestRequesterBuilder authProvider(RequestAuthProvider requestAuthProvider) {
        // Default basic auth is turned off first, so the custom provider is the one that
        // authenticates requests. A null provider is accepted here but makes build() throw
        // NullPointerException in RestRequesterConfig.
        this.defaultToBasicAuth = false;
        this.requestAuthProvider = requestAuthProvider;
        return this;
    }

    public RestRequesterBuilder doNotVerifySsl() {
        this.verifySsl = false;
        // Turning off SSL verification also clears any production flag set earlier, for example by
        // allowSelfSignedCerts.
        this.useInProduction = false;
        return this;
    }

    /**
     * Allows self-signed certificates beside those the JVM trusts, with host names still checked, and marks the
     * requester as usable in production.
     */
    public RestRequesterBuilder allowSelfSignedCerts() {
        addTrustManagerProvider(DefaultTrustManagerProvider.createUnchecked());
        addTrustManagerProvider(new SelfSignedTrustManagerProvider());
        this.useInProduction = true;
        return this;
    }

    public RestRequesterBuilder whitelistSslCertFingerprints(ICode42CryptoFallback cryptoFallback, Collection<String> fingerprints) {
        // Both checks run before any provider is added, so a failed call leaves the provider list
        // unchanged.
        ICode42CryptoFallback validCryptoFallback = Objects.requireNonNull(cryptoFallback, "Crypto-fallback is required for whitelist fingerprints.");
        Collection<String> whitelistedSslCertFingerprints = Objects.requireNonNull(fingerprints, "Cert fingerprints are required for whitelist fingerprints.");
        // Appended after any existing providers in the order whitelist, JVM default, platform;
        // unlike allowSelfSignedCerts, this leaves useInProduction unchanged.
        addTrustManagerProvider(new WhitelistTrustManagerProvider(whitelistedSslCertFingerprints));
        addTrustManagerProvider(DefaultTrustManagerProvider.createUnchecked());
        addTrustManagerProvider(new PlatformTrustManagerProvider(validCryptoFallback));
        return this;
    }

    public RestRequesterBuilder usingJson() {
        return serializerDeserializer(new JsonSerializerDeserializer());
    }

    public RestRequesterBuilder serializerDeserializer(IRestSerializerDeserializer serializerDeserializer) {
        this.serializerDeserializer = Objects.requireNonNull(serializerDeserializer);
        return this;
    }

    public RestRequesterBuilder httpClientFactory(HttpClientFactory httpClientFactory) {
        // Not null-checked here; a null factory makes build() throw NullPointerException in
        // RestRequesterConfig.
        this.httpClientFactory = httpClientFactory;
        return this;
    }

    public IRestRequester build() {
        // A proxy list and a PAC file are mutually exclusive: one proxy address plus a PAC file
        // throws IllegalStateException.
        if (!proxyAddresses.isEmpty() && proxyAutoConfigFile != null) {
            throw new IllegalStateException("Proxy addresses and a PAC file cannot both be specified");
        }
        // The proxyAutoConfigFile setter always sets both fields, so this catches a PAC file
        // arriving another way, such as from a copied config.
        if (proxyAutoConfigFile != null && proxyAutoConfigEvaluator == null) {
            throw new IllegalStateException("Proxy evaluator is required when PAC file is specified");
        }

        // The config snapshots the builder, so changing the builder after build() does not affect
        // the returned requester.
        return restRequesterFactory.createRestRequester(RestRequesterConfig.fromBuilder(this));
    }

    private static String constructUrlPrefix(String protocol, String host, int port, String file) {
        try {
            return new URL(protocol, host, port, file).toExternalForm();
        } catch (MalformedURLException e) {
            throw new DebugRuntimeException("Unable to construct url prefix; protocol={}, host={}, port={}, file={}", protocol, host, port, file, e);
        }
    }
}
