package com.lorbetec.wde;

public interface IWdeUnitOfWorkContext<WdeSession, WdeWork> {

    IClock getClock();

    WdeSession getSession();

    // This is used for reporting and must include all info needed to verify
    // correctness of synchronization.
    String getSessionId();

    WdeWorkQueue<WdeSession, WdeWork> getWdeWorkQueue();

	/**
	 * Receives the unit of work once it has finished.
	 */
	void onWorkComplete(WdeUnitOfWork<WdeSession, WdeWork> unitOfWork);

    String getWdeName();
}
