/*
 * Two-stage hook on REST calls. onRequest sees the context and the built request, and returns an
 * Object. onResponse receives a listenerContext Object together with the context, the request and
 * the response.
 */
package com.renrilin.rest.requester;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;

public interface IRequestResponseListener {
  /**
   * Shared do-nothing listener: its onRequest returns null, and its onResponse ignores all
   * arguments.
   */
  public static RestRequestListenerNoOp NOOP = new RestRequestListenerNoOp();

  Object onRequest(IRequestContext requesterContext, HttpUriRequest request);

  void onResponse(Object listenerContext, IRequestContext requesterContext, HttpUriRequest request, IRestResponse response);

  public static class RestRequestListenerNoOp implements IRequestResponseListener {
    @Override
    public Object onRequest(IRequestContext requesterContext, HttpUriRequest request) {
      return null;
    }

    @Override
    public void onResponse(Object listenerContext, IRequestContext requesterContext, HttpUriRequest request, IRestResponse response) {
      // no op
    }
  }
}
