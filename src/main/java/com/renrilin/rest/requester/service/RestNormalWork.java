/*
 * Runs one serial REST request inside its engine queue. RestRequestUnitOfWorkFactory creates one
 * for each queued RestWorkInfo.
 */
package com.renrilin.rest.requester.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.requester.IRestResponse;
import com.renrilin.utils.ExceptionUtils;
import com.lorbetec.wde.IWdeUnitOfWorkContext;
import com.lorbetec.wde.WdeNormalWork;
import com.lorbetec.wde.WdeWorkInfo;
import com.lorbetec.wde.WdeWorkResult;

public class RestNormalWork extends WdeNormalWork<RestSession, RestWork> {

	private static final Logger log = LoggerFactory.getLogger(RestNormalWork.class, "WDE::REST:: ");

	public RestNormalWork(IWdeUnitOfWorkContext<RestSession, RestWork> unitOfWorkContext, WdeWorkInfo<RestWork> workInfo) {
		super(unitOfWorkContext, workInfo);
	}

	/**
	 * Executes the request, hands the response to the callback, then reports SUCCESS. Nothing is
	 * caught here, so if execute throws, the callback is skipped and the exception leaves this
	 * method.
	 */
	@Override
	protected WdeWorkResult handleWork(RestSession session) {
		RestWork restWork = getWorkInfo().getWork();
		IRestResponse response = restWork.getRequestExecutor().execute();
		restWork.getCallback().onResponse(restWork.getRequestContext(), response);
		return WdeWorkResult.SUCCESS;
	}

	/**
	 * Logs the failure with the session id and returns FAILED_DISCARD. The request's callback is
	 * not called from here.
	 */
	@Override
	public WdeWorkResult handleFailure(RestSession session, Throwable failure) {
		log.warnWithDebugStack("Caught exception while attempting to make REST call. Discarding. Session: `{}`. Error: {}", failure, session.sessionId(), ExceptionUtils.messageChainToString(failure));
		return WdeWorkResult.FAILED_DISCARD;
	}
}
