/*
 * Shutdown unit for a serial queue that does no cleanup and returns SUCCESS unconditionally;
 * RestRequestUnitOfWorkFactory creates it.
 */
package com.renrilin.rest.requester.service;

import com.lorbetec.wde.IWdeUnitOfWorkContext;
import com.lorbetec.wde.WdeShutdownWork;
import com.lorbetec.wde.WdeWorkResult;

public class RestShutdownWork extends WdeShutdownWork<RestSession, RestWork> {

	public RestShutdownWork(IWdeUnitOfWorkContext<RestSession, RestWork> unitOfWorkContext) {
		super(unitOfWorkContext);
	}

	@Override
	protected WdeWorkResult handleWork(RestSession session) {
		return WdeWorkResult.SUCCESS;
	}
}
