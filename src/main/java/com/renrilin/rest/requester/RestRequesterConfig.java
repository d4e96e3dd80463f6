/*
 * Takes a one-time snapshot of a RestRequesterBuilder's fields as final values and serves them
 * through the IRestRequesterConfig getters. Construction requires the URL prefix, API prefix,
 * proxy list, factory, auth provider, serializer and client factory, and fails with
 * NullPointerException if any is null. Unset timeouts are filled in from the two timeout
 * properties in the nested Config holder. They are read once at construction, so later property
 * changes do not affect a config that already exists. The trust providers are copied into an
 * unmodifiable list, so later builder calls cannot change them.
 */
package com.renrilin.rest.requester;

import com.renrilin.http.HttpClientFactory;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.requester.service.IRestAsyncService;
import com.renrilin.ssl.ITrustManagerProvider;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class RestRequesterConfig implements IRestRequesterConfig {

    @PropertyContainer
    public static class Config {
        @Property(name = "cpg.rest.socket.timeout.ms", defaultValue = "60000", requiresRestart = false)
        @PropertyDescription("Max time in milliseconds before a rest requester call times out waiting for the " +
                "socket to receive data.")
        public static TimeProperty readTimeoutMs = TimeProperty.create(TimeUnit.MILLISECONDS);

        @Property(name = "cpg.rest.connect.timeout.ms", defaultValue = "60000", requiresRestart = false)
        @PropertyDescription("Max time in milliseconds before a rest requester connect call times out waiting for " +
                "a socket connection to be made.")
        public static TimeProperty connectTimeoutMs = TimeProperty.create(TimeUnit.MILLISECONDS);
    }

    private final String urlPrefix;
    private final String apiPrefix;
    private final List<ProxyAddressOrDirect> proxyAddresses;
    private final Path proxyAutoConfigFile;
    private final boolean defaultToBasicAuth;
    private final String defaultUsername;
    private final String defaultPassword;
    private final long socketTimeoutMs;
    private final long connectTimeoutMs;
    private final boolean verifySsl;
    private final boolean useInProduction;
    private final String userAgent;
    private final String targetName;
    private final List<ITrustManagerProvider> trustManagerProviders;
    private final RequestAuthProvider requestAuthProvider;
    private final IRestSerializerDeserializer serializerDeserializer;
    private final HttpClientFactory httpClientFactory;
    private final ProxyAutoConfigEvaluator proxyAutoConfigEvaluator;

    private final IRestRequesterFactory restRequesterFactory;
    private final IRequestResponseListener requestResponseListener;
    private final IRestAsyncService restAsyncService;

    private RestRequesterConfig(RestRequesterBuilder builder) {
        this.urlPrefix = Objects.requireNonNull(builder.urlPrefix, "urlPrefix is required");
        this.apiPrefix = Objects.requireNonNull(builder.apiPrefix, "apiPrefix is required");
        this.proxyAddresses = Objects.requireNonNull(builder.proxyAddresses, "proxyAddresses is required");
        this.restRequesterFactory = Objects.requireNonNull(builder.restRequesterFactory, "restRequesterFactory is required");

        this.targetName = builder.targetName;
        this.proxyAutoConfigFile = builder.proxyAutoConfigFile;
        this.defaultToBasicAuth = builder.defaultToBasicAuth;
        this.defaultUsername = builder.defaultUsername;
        this.defaultPassword = builder.defaultPassword;
        // Resolved once here: a null builder value takes the property's current millis, for
        // example 60000 by default, while an explicit 0 from neverTimeout is kept as 0.
        this.socketTimeoutMs = builder.socketTimeoutMs == null ? Config.readTimeoutMs.getMillis() : builder.socketTimeoutMs;
        this.connectTimeoutMs = builder.connectTimeoutMs == null ? Config.connectTimeoutMs.getMillis() : builder.connectTimeoutMs;
        this.verifySsl = builder.verifySsl;
        this.useInProduction = builder.useInProduction;
        this.requestAuthProvider = Objects.requireNonNull(builder.requestAuthProvider);
        this.serializerDeserializer = Objects.requireNonNull(builder.serializerDeserializer);
        this.httpClientFactory = Objects.requireNonNull(builder.httpClientFactory);
        this.proxyAutoConfigEvaluator = builder.proxyAutoConfigEvaluator;
        this.userAgent = builder.userAgent;
        // List.copyOf gives an unmodifiable snapshot and throws NullPointerException on a null
        // element. addTrustManagerProvider already rejects null elements.
        this.trustManagerProviders = List.copyOf(builder.trustManagerProviders);
        // Not null-checked here because the builder's setters replace null with NOOP.
        this.requestResponseListener = builder.requestResponseListener;
        this.restAsyncService = builder.restAsyncService;
    }

    /**
     * The only way to create an instance, since the constructor is private.
     * RestRequesterBuilder.build() calls it after its proxy checks.
     */
    public static IRestRequesterConfig fromBuilder(RestRequesterBuilder builder) {
        return new RestRequesterConfig(builder);
    }

    @Override
    public String getUrlPrefix() {
        return urlPrefix;
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public String getApiPrefix() {
        return apiPrefix;
    }

    @Override
    public List<ProxyAddressOrDirect> getProxyAddresses() {
        return proxyAddresses;
    }

    @Override
    public Path getProxyAutoConfigFile() {
        return proxyAutoConfigFile;
    }

    @Override
    public boolean isDefaultToBasicAuth() {
        return defaultToBasicAuth;
    }

    @Override
    public String getDefaultUsername() {
        return defaultUsername;
    }

    @Override
    public String getDefaultPassword() {
        return defaultPassword;
    }

    @Override
    public long getSocketTimeoutMs() {
        return socketTimeoutMs;
    }

    @Override
    public long getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    @Override
    public boolean isVerifySsl() {
        return verifySsl;
    }

    @Override
    public boolean isUseInProduction() {
        return useInProduction;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public List<ITrustManagerProvider> getTrustManagerProviders() {
        return trustManagerProviders;
    }

    @Override
    public RequestAuthProvider getRequestAuthProvider() {
        return requestAuthProvider;
    }

    @Override
    public IRestSerializerDeserializer getSerializerDeserializer() {
        return serializerDeserializer;
    }

    @Override
    public HttpClientFactory getHttpClientFactory() {
        return httpClientFactory;
    }

    @Override
    public ProxyAutoConfigEvaluator getProxyAutoConfigEvaluator() {
        return proxyAutoConfigEvaluator;
    }

    @Override
    public IRestRequesterFactory getRestRequesterFactory() {
        return restRequesterFactory;
    }

    @Override
    public IRequestResponseListener getRequestResponseListener() {
        return requestResponseListener;
    }

    @Override
    public IRestAsyncService getRestAsyncService() {
        return restAsyncService;
    }

    /**
     * Lists every setting except defaultPassword. The async service is printed under the label
     * restCallbackService.
     */
    @Override
    public String toString() {
        return "RestRequesterConfig{" +
                "targetName='" + targetName + '\'' +
                ", urlPrefix='" + urlPrefix + '\'' +
                ", apiPrefix='" + apiPrefix + '\'' +
                ", proxyAddresses=" + proxyAddresses +
                ", proxyAutoConfigFile=" + proxyAutoConfigFile +
                ", defaultToBasicAuth=" + defaultToBasicAuth +
                ", defaultUsername='" + defaultUsername + '\'' +
                ", socketTimeoutMs=" + socketTimeoutMs +
                ", connectTimeoutMs=" + connectTimeoutMs +
                ", verifySsl=" + verifySsl +
                ", useInProduction=" + useInProduction +
                ", userAgent='" + userAgent + '\'' +
                ", trustManagerProviders=" + trustManagerProviders +
                ", requestAuthProvider=" + requestAuthProvider +
                ", serializerDeserializer=" + serializerDeserializer +
                ", httpClientFactory=" + httpClientFactory +
                ", proxyAutoConfigEvaluator=" + proxyAutoConfigEvaluator +
                ", restRequesterFactory=" + restRequesterFactory +
                ", requestResponseListener=" + requestResponseListener +
                ", restCallbackService=" + restAsyncService +
                '}';
    }
}
