/*
 * Gives a unit of work its view of the engine by delegation: clock, engine name and completion go
 * to the work-queue context, the session comes from the single work queue, and the session id is
 * derived from that session by the helper.
 */
package com.lorbetec.wde;

class WdeUnitOfWorkContext<WdeSession, WdeWork> implements IWdeUnitOfWorkContext<WdeSession, WdeWork> {

    private final WdeWorkQueueContext<WdeSession, WdeWork> wdeWorkQueueContext;
    private final WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue;
    private final IWdeSessionHelper<WdeSession> sessionHelper;

    WdeUnitOfWorkContext(final WdeWorkQueueContext<WdeSession, WdeWork> wdeWorkQueueContext,
                         final WdeWorkQueue<WdeSession, WdeWork> wdeWorkQueue,
                         final IWdeSessionHelper<WdeSession> sessionHelper) {
        this.wdeWorkQueueContext = wdeWorkQueueContext;
        this.wdeWorkQueue = wdeWorkQueue;
        this.sessionHelper = sessionHelper;
    }

    @Override
    public IClock getClock() {
        return wdeWorkQueueContext.getClock();
    }

    @Override
    public WdeSession getSession() {
        // Read from the queue on each call rather than cached, so a unit sees whatever session the
        // queue holds when it runs.
        return wdeWorkQueue.getSession();
    }

    @Override
    public String getSessionId() {
        return sessionHelper.getSessionId(wdeWorkQueue.getSession());
    }

    @Override
    public WdeWorkQueue<WdeSession, WdeWork> getWdeWorkQueue() {
        return wdeWorkQueue;
    }

    @Override
    public void onWorkComplete(final WdeUnitOfWork<WdeSession, WdeWork> unitOfWork) {
        wdeWorkQueueContext.onWorkComplete(unitOfWork);
    }

    @Override
    public String getWdeName() {
        return wdeWorkQueueContext.getWdeName();
    }
}
