package com.renrilin.rest.requester;

/**
 * Creates instances of REST requesters.
 */
public interface IRestRequesterFactory {
  /**
   * The config supplies the URL prefix, auth, SSL and proxy settings the new requester uses.
   */
  public IRestRequester createRestRequester(IRestRequesterConfig requesterConfig);
}
