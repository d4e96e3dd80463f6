/*
 * Package-private callback that sends one request through a given proxy address or a direct route
 * and returns its response; I/O failures propagate to the caller.
 */
package com.renrilin.rest.requester;

import com.renrilin.net.proxy.ProxyAddressOrDirect;

import java.io.IOException;

@FunctionalInterface
interface ProxyAwareRestRequester {
  RestResponse makeRequest(ProxyAddressOrDirect proxyAddress) throws IOException;
}
