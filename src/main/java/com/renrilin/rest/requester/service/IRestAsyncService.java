package com.renrilin.rest.requester.service;

import com.renrilin.rest.requester.IRequestContext;
import com.renrilin.rest.requester.IRestRequestExecutor;
import com.renrilin.rest.requester.RestCallType;

public interface IRestAsyncService {

    /**
     * Never executes the request and never invokes the callback. The lifecycle methods do nothing,
     * and getState always returns "NOOP".
     */
    IRestAsyncService NOOP = new IRestAsyncService() {

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void asyncRequest(
                final RestCallType restCallType,
                final IRequestContext requestContext,
                final IRestRequestExecutor requestExecutor,
                final IRestResponseCallback callback
        ) {
            // This goes to standard output, not the logger, and shows only the relative URL.
            System.out.println(
                    "asyncRequest was made to a NOOP Server, so request will not be executed. "
                            + "Request: " + requestContext.getRelativeUrl()
            );
        }

        @Override
        public void dumpState() {
        }

        @Override
        public String getState() {
            return "NOOP";
        }
    };

    /** Starts this service. */
    void start();

    /** Stops this service. */
    void stop();

    /**
     * Executes an asynchronous REST request using this service.
     *
     * @param restCallType
     *         The type of REST call
     * @param requestContext
     *         The request context
     * @param requestExecutor
     *         A request executor to send the request
     * @param restResponseCallback
     *         The callback received when the request completes, can be NOOP
     */
    void asyncRequest(
            RestCallType restCallType,
            IRequestContext requestContext,
            IRestRequestExecutor requestExecutor,
            IRestResponseCallback restResponseCallback
    );

    /** Dumps the state of this rest server for debugging purposes. */
    void dumpState();

    /** Returns the current state of this rest server for debugging purposes. */
    String getState();
}
