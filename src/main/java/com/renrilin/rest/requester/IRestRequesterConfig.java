/*
 * Read-only settings for one REST target. They cover addressing (URL and API prefixes, target
 * name) and transport (timeouts, SSL verification, trust providers, proxies or a PAC file with its
 * evaluator, user agent). They also hold authentication defaults and the collaborators a requester
 * uses: serializer, HTTP client factory, listener and async service.
 */
package com.renrilin.rest.requester;

import com.renrilin.http.HttpClientFactory;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.requester.service.IRestAsyncService;
import com.renrilin.ssl.ITrustManagerProvider;

import java.nio.file.Path;
import java.util.List;

public interface IRestRequesterConfig {
  String getUrlPrefix();

  String getTargetName();

  /**
   * Placed before every relative URL by IRestRequester.getCompleteRelativeUrl; null or empty means
   * no prefix.
   */
  String getApiPrefix();

  /**
   * When non-empty, these take precedence over the PAC file in IRestRequester.getProxyAddresses.
   */
  List<ProxyAddressOrDirect> getProxyAddresses();

  Path getProxyAutoConfigFile();

  boolean isDefaultToBasicAuth();

  String getDefaultUsername();

  String getDefaultPassword();

  long getSocketTimeoutMs();

  long getConnectTimeoutMs();

  boolean isVerifySsl();

  boolean isUseInProduction();

  String getUserAgent();

  List<ITrustManagerProvider> getTrustManagerProviders();

  RequestAuthProvider getRequestAuthProvider();

  IRestSerializerDeserializer getSerializerDeserializer();

  HttpClientFactory getHttpClientFactory();

  ProxyAutoConfigEvaluator getProxyAutoConfigEvaluator();

  IRestRequesterFactory getRestRequesterFactory();

  IRequestResponseListener getRequestResponseListener();

  IRestAsyncService getRestAsyncService();
}
