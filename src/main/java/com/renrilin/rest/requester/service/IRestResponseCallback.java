/*
 * Callbacks an async REST service invokes when a request finishes, with two ready-made ones: one
 * that ignores the result and one that only logs.
 */
package com.renrilin.rest.requester.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.requester.IRequestContext;
import com.renrilin.rest.requester.IRestResponse;
import com.lorbetec.logging.LogUtility;

public interface IRestResponseCallback {

    IRestResponseCallback NOOP = new IRestResponseCallback() {

        @Override
        public void onResponse(final IRequestContext request, final IRestResponse response) {
        }
    };

    /**
     * Logs every non-2xx status at info; successful calls are logged only when the log utility
     * reports debug or dev mode.
     */
    IRestResponseCallback ONLY_LOG_FAILED = new IRestResponseCallback() {

        private static final Logger log = LoggerFactory.getLogger(IRestResponseCallback.class, "REST:: ");

        @Override
        public void onResponse(final IRequestContext request, final IRestResponse response) {
            final int status = response.getStatus();
            // The success range is half-open: 200 and 299 pass, while 199 and 300 take the failure
            // branch, so a 304 is logged as failed.
            if (status < 200 || status >= 300) {
                log.info(
                        "Request returned non ok HTTP status. Status: {}, Method: {}, Request: {}",
                        status,
                        request.getRequestMethod(),
                        request.getRelativeUrl()
                );
            } else if (LogUtility.isDebugOrDev(log)) {
                // Success is logged at info, not debug, so it appears once the debug-or-dev check
                // passes.
                log.info(
                        "Request Completed. Status: {}, Method: {}, Request: {}",
                        status,
                        request.getRequestMethod(),
                        request.getRelativeUrl()
                );
            }
        }
    };

    /**
     * Invoked when a request completes.
     *
     * @param request
     *         Request that was completed
     * @param response
     *         The {@link IRestResponse} that was returned by the rest server
     */
    void onResponse(IRequestContext request, IRestResponse response);
}
