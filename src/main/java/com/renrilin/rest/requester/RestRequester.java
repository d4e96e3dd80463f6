/*
 * Sends a finished HTTP request over a list of proxy-or-direct routes and reports it to a listener
 * before and after. makeRequest brackets performRequest with the listener calls. performRequest
 * builds a new client for each attempt, using the config's timeouts, SSL strategy and the
 * context's redirect flag. It tries the routes in order until one succeeds. The as and using
 * methods derive further requesters through RestRequesterBuilder, seeded with this one.
 */
package com.renrilin.rest.requester;

import com.renrilin.http.HttpClientFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.google.common.net.HostAndPort;

import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

public class RestRequester implements IRestRequester {
    private final static Logger log = LoggerFactory.getLogger(RestRequester.class, "REST:: ");

    private final IRestRequesterConfig config;
    private final IRequestResponseListener requestResponseListener;

    RestRequester(IRestRequesterConfig config) {
        this.config = config;
        // Read once here. makeRequest calls it unconditionally, so config must supply a non-null
        // listener.
        this.requestResponseListener = config.getRequestResponseListener();
    }

    /**
     * Derives a requester with new default credentials; these are what basicAuth(null, null) on a
     * builder reads from config.
     */
    @Override
    public IRestRequester as(String username, String password) {
        return new RestRequesterBuilder(this)
                .defaultUsername(username)
                .defaultPassword(password)
                .build();
    }

    /**
     * Derives a requester whose config supplies this serializer, which builders use as their
     * default.
     */
    @Override
    public IRestRequester using(IRestSerializerDeserializer serializerDeserializer) {
        return new RestRequesterBuilder(this)
                .serializerDeserializer(serializerDeserializer)
                .build();
    }

    // ==== Actual request ==========================================================================

    /**
     * Executes the given HTTP request.
     *
     * @return A rest response.
     */
    @Override
    public IRestResponse makeRequest(IRequestContext context, HttpUriRequest request, IRestSerializerDeserializer serializerDeserializer) {
        // The value returned by onRequest is passed back to onResponse to pair the two calls. If
        // performRequest throws, onResponse is not called.
        Object listenerContext = requestResponseListener.onRequest(context, request);

        IRestResponse response = performRequest(context, request, serializerDeserializer);

        requestResponseListener.onResponse(listenerContext, context, request, response);

        return response;
    }

    private IRestResponse performRequest(IRequestContext context, HttpUriRequest request, IRestSerializerDeserializer serializerDeserializer) {
        // The config values are cast to int, so they must fit in an int.
        int connectTimeout = (int) config.getConnectTimeoutMs();
        int socketTimeout = (int) config.getSocketTimeoutMs();

        HttpClientFactory.SslValidationStrategy sslStrategy = getSslStrategy(config.isVerifySsl(), config.isUseInProduction());

        List<ProxyAddressOrDirect> proxyAddressOrDirects = getProxyAddresses(request);

        // Runs once per route. Each call builds its own client and closes it when execute returns,
        // so no connection is reused across attempts.
        ProxyAwareRestRequester requester = proxyAddressOrDirect -> {
            Optional<HostAndPort> optionalProxyAddress = proxyAddressOrDirect.getProxyAddress();
            optionalProxyAddress.ifPresent(proxyHostAndPort ->
                    log.debug("Making call to {} with proxy={}", request.getRequestUri(), proxyHostAndPort));

            // Make request
            try (CloseableHttpClient client = config.getHttpClientFactory().buildHttpClient(
                    connectTimeout,
                    socketTimeout,
                    context.isAllowRedirects(),
                    sslStrategy,
                    optionalProxyAddress
            )) {
                // Downloads apply only to GET with a non-blank path; they accept any media type.
                if (StringUtils.isNotBlank(context.getDownloadFilePath()) && request.getMethod().equals(IRestRequester.HttpMethod.GET.toString())) {
                    // Overrides the Accept set by prepareHeaders on the shared request object, so
                    // any later route attempt also sends the wildcard.
                    request.setHeader("Accept", MediaType.WILDCARD_TYPE);
                    return client.execute(request, new DownloadResponseHandler(context.getDownloadFilePath()));
                }

                return client.execute(request, new RestResponseHandler(serializerDeserializer));
            }
        };

        // Try proxies in order
        for (ProxyAddressOrDirect proxy : proxyAddressOrDirects.subList(0, proxyAddressOrDirects.size() - 1)) {
            // Every route but the last is tried here; for example, with three routes the first two
            // failures are only logged. With one route the loop does not run. The list must not be
            // empty, since subList(0, -1) throws. Only IOException moves on to the next route; any
            // other exception propagates at once.
            try {
                return requester.makeRequest(proxy);
            } catch (IOException e) {
                // try the next proxy or try direct
                log.infoWithDebugStack("Unable to make request to {} using proxy address {}, trying the next proxy", e, request.getRequestUri(), proxy);
            }
        }

        // The last route gets no fallback, so its IOException ends the request.
        try {
            // Last proxy
            return requester.makeRequest(proxyAddressOrDirects.get(proxyAddressOrDirects.size() - 1));
        } catch (IOException e) {
            // Only this final IOException is wrapped and rethrown; failures on earlier routes were
            // logged and dropped.
            throw new RequestFailedException("Failed to execute HTTP request {}", request, e);
        }
    }

    @Override
    public IRestRequesterConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "RestRequester{" +
                "config=" + config +
                '}';
    }
}
