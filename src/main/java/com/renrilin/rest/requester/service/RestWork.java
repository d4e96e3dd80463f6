/*
 * Bundles one request's context, executor and callback. RestNormalWork or the parallel task in
 * RestAsyncService read them to run the request and deliver the response.
 */
package com.renrilin.rest.requester.service;

import com.renrilin.rest.requester.IRequestContext;
import com.renrilin.rest.requester.IRestRequestExecutor;

public class RestWork {

	private final IRequestContext        requestContext;
	private final IRestRequestExecutor   requestExecutor;
	private final IRestResponseCallback callback;

	public RestWork(IRequestContext requestContext, IRestRequestExecutor requestExecutor, IRestResponseCallback callback) {
		this.requestContext   = requestContext;
		this.requestExecutor  = requestExecutor;
		this.callback         = callback;
	}

	/**
	 * Adds a fixed 256, the URL's character count and the approximate body size. For example, a
	 * 40-character URL with a 1000-byte body gives 1296.
	 */
	public int getApproxRequestSizeInBytes() {
		int size = 256;

		size+= requestContext.getRelativeUrl().length();
		size += requestContext.getApproxBodySize(); //For request data

		return size;
	}

	public IRequestContext getRequestContext() {
		return requestContext;
	}

	public IRestRequestExecutor getRequestExecutor() {
		return requestExecutor;
	}

	public IRestResponseCallback getCallback() {
		return callback;
	}
}
