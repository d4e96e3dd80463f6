/*
 * Supplies the engine's units of work: a new RestNormalWork for each queued item, and startup and
 * shutdown units that only return SUCCESS. RestAsyncService registers it when building the engine.
 */
package com.renrilin.rest.requester.service;

import com.lorbetec.wde.IWdeUnitOfWorkContext;
import com.lorbetec.wde.IWdeUnitOfWorkFactory;
import com.lorbetec.wde.WdeNormalWork;
import com.lorbetec.wde.WdeShutdownWork;
import com.lorbetec.wde.WdeStartupWork;
import com.lorbetec.wde.WdeWorkInfo;

public class RestRequestUnitOfWorkFactory implements IWdeUnitOfWorkFactory<RestSession, RestWork> {

	@Override
	public WdeNormalWork<RestSession, RestWork> createWork(IWdeUnitOfWorkContext<RestSession, RestWork> unitOfWorkContext, WdeWorkInfo<RestWork> workInfo) {
		return new RestNormalWork(unitOfWorkContext, workInfo);
	}

	@Override
	public WdeStartupWork<RestSession, RestWork> createStartupWork(IWdeUnitOfWorkContext<RestSession, RestWork> unitOfWorkContext) {
		return new RestStartupWork(unitOfWorkContext);
	}

	@Override
	public WdeShutdownWork<RestSession, RestWork> createShutdownWork(IWdeUnitOfWorkContext<RestSession, RestWork> unitOfWorkContext) {
		return new RestShutdownWork(unitOfWorkContext);
	}
}
