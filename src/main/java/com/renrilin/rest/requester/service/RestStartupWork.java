/*
 * Startup unit for a serial queue that does no setup and returns SUCCESS unconditionally;
 * RestRequestUnitOfWorkFactory creates it.
 */
package com.renrilin.rest.requester.service;

import com.lorbetec.wde.IWdeUnitOfWorkContext;
import com.lorbetec.wde.WdeStartupWork;
import com.lorbetec.wde.WdeWorkResult;

public class RestStartupWork extends WdeStartupWork<RestSession, RestWork> {

	public RestStartupWork(IWdeUnitOfWorkContext<RestSession, RestWork> unitOfWorkContext) {
		super(unitOfWorkContext);
	}

	@Override
	protected WdeWorkResult handleWork(RestSession session) {
		return WdeWorkResult.SUCCESS;
	}
}
