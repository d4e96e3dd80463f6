/*
 * Single-method hook that adds credentials to a request, given both the builder that produced it
 * and the built HTTP request.
 */
package com.renrilin.rest.requester;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;

@FunctionalInterface
public interface RequestAuthProvider {
  public void addAuthentication(RestRequestBuilder clientRequestBuilder, HttpUriRequest httpRequest);
}
