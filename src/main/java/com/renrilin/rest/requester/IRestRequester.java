/*
 * Front door for REST calls against one configured target. The verb helpers get, post, put, patch,
 * delete, options and download all go through forMethod. forMethod adds the configured API prefix
 * to the relative URL and gives a RestRequestBuilder a reference back to this requester.
 * Implementations supply the config, serializer choice, credentials and makeRequest. The default
 * methods also derive transport settings from the config: an SSL validation strategy and, for each
 * request, a list of proxies.
 */
package com.renrilin.rest.requester;

import com.renrilin.http.HttpClientFactory;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;
import com.renrilin.ssl.ITrustManagerProvider;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;

/**
 * Abstraction for making requests to a REST API. Specific implementations of this can be used to target some
 * environment (dev, staging, production, etc).
 */
public interface IRestRequester {
  static enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS
  }

  IRestRequester as(String username, String password);

  IRestRequester using(IRestSerializerDeserializer deserializer);

  IRestResponse makeRequest(IRequestContext requestContext, HttpUriRequest httpRequest, IRestSerializerDeserializer deserializer);

  IRestRequesterConfig getConfig();

  /**
   * Chooses SSL validation from two flags and the config. With verification off, useInProduction
   * picks which no-validation strategy is returned. With verification on, a null or empty provider
   * list gives the standard strategy, and one or more providers give a composite over all of them.
   */
  default HttpClientFactory.SslValidationStrategy getSslStrategy(boolean sslVerify, boolean useInProduction) {
    if (!sslVerify) {
      if (useInProduction) {
        return HttpClientFactory.SslValidationStrategy.noValidationForProductionEnv();
      } else {
        return HttpClientFactory.SslValidationStrategy.noValidationForNonProductionEnvOnly();
      }
    }

    // verify has been required, so gather a trustmanagerview of trustmananger providers if they've been set
    List<ITrustManagerProvider> trustManagerProviders = getConfig().getTrustManagerProviders();

    // if no trust managers have been set, it should default to default behavior
    if (trustManagerProviders == null || trustManagerProviders.isEmpty()) {
      return HttpClientFactory.SslValidationStrategy.standard();
    }

    // build a trustmanagerview from the trust managers we do have
    return HttpClientFactory.SslValidationStrategy.composite(getConfig().getTrustManagerProviders());
  }

  /**
   * Resolves proxies in priority order. A non-empty explicit list in the config is returned as is.
   * Otherwise, when both a PAC file and an evaluator are set, they are run against the request's
   * full URL and host. Every other case, including a PAC result that is null or empty, falls back
   * to a single direct connection.
   */
  default List<ProxyAddressOrDirect> getProxyAddresses(HttpUriRequest httpRequest) {
    List<ProxyAddressOrDirect> proxyAddresses = getConfig().getProxyAddresses();

    if (proxyAddresses != null && !proxyAddresses.isEmpty()) {
      //we've set an explicit proxy on the http client, so just return that.
      //otherwise check for a proxy config file
      return proxyAddresses;
    }

    Path proxyAutoConfigFile = getConfig().getProxyAutoConfigFile();
    ProxyAutoConfigEvaluator proxyAutoConfigEvaluator = getConfig().getProxyAutoConfigEvaluator();

    if (proxyAutoConfigFile != null && proxyAutoConfigEvaluator != null) {
      URI uri = null;
      try {
        uri = httpRequest.getUri();
      } catch (URISyntaxException e) {
        // A malformed request URI cannot be checked against the PAC file. Proxy resolution then
        // fails with an unchecked exception wrapping the URISyntaxException, instead of falling
        // back to direct.
        throw new RuntimeException("Failure getting rest requester proxy address. Reason: " + e, e);
      }

      String url = uri.toString();
      String host = uri.getHost();

      List<ProxyAddressOrDirect> proxies = proxyAutoConfigEvaluator.getProxies(proxyAutoConfigFile, url, host);

      if (proxies != null && !proxies.isEmpty()) {
        return proxies;
      } else {
        return ImmutableList.of(ProxyAddressOrDirect.direct());
      }
    }

    return ImmutableList.of(ProxyAddressOrDirect.direct());
  }

  /**
   * Builds a new JSON serializer rather than reusing JsonSerializerDeserializer.INSTANCE, and
   * returns whatever using gives back.
   */
  default IRestRequester usingJson() {
    return using(new JsonSerializerDeserializer());
  }

  default RestRequestBuilder forMethod(HttpMethod method, String relativeUrl) {
    return forMethod(method, relativeUrl, null);
  }

  /**
   * downloadFilePath is null for ordinary requests. The URL is completed before the builder is
   * created, so the builder only ever sees the prefixed path.
   */
  default RestRequestBuilder forMethod(HttpMethod method, String relativeUrl, String downloadFilePath) {
    return new RestRequestBuilder(method, getCompleteRelativeUrl(relativeUrl), this, downloadFilePath);
  }

  /**
   * Removes one leading slash from the URL and joins it to the API prefix with a slash. For
   * example, prefix "api/v2" with "/users" gives "api/v2/users". A trailing slash on the prefix is
   * kept, so "api/" with "users" gives "api//users". With a null or empty prefix, the URL comes
   * back untouched, leading slash included. A null url throws only when a prefix is set.
   */
  default String getCompleteRelativeUrl(String url) {
    String apiPrefix = getConfig().getApiPrefix();
    if (apiPrefix == null || apiPrefix.isEmpty()) {
      return url;
    } else {
      if (url.startsWith("/")) {
        url = url.substring(1);
      }
      
      return apiPrefix + "/" + url;
    }
  }

  /**
   * A download is a GET whose builder carries an output file path; the rest of the request is
   * built like any other.
   */
  default RestRequestBuilder download(String relativeUrl, String outputFilePath) {
    return forMethod(HttpMethod.GET, relativeUrl, outputFilePath);
  }

  default RestRequestBuilder get(String relativeUrl) {
    return forMethod(HttpMethod.GET, relativeUrl);
  }

  default RestRequestBuilder patch(String relativeUrl) {
    return forMethod(HttpMethod.PATCH, relativeUrl);
  }

  default RestRequestBuilder put(String relativeUrl) {
    return forMethod(HttpMethod.PUT, relativeUrl);
  }

  default RestRequestBuilder post(String relativeUrl) {
    return forMethod(HttpMethod.POST, relativeUrl);
  }

  default RestRequestBuilder delete(String relativeUrl) {
    return forMethod(HttpMethod.DELETE, relativeUrl);
  }

  default RestRequestBuilder options(String relativeUrl) {
    return forMethod(HttpMethod.OPTIONS, relativeUrl);
  }
}
