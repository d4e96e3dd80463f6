package com.lorbetec.wde;

/**
 * A factory contract, the Wde implementations will use this to get unit of work implementations. The created Unit of Work
 * would internally define and manage the behavior of the piece of work.
 *
 * @param <WdeSession> a session required by work queues.
 * @param <WdeWork> the type of work for which the units of work will be created.
 */
public interface IWdeUnitOfWorkFactory<WdeSession, WdeWork> {

    /**
     * One unit per work item. The startup and shutdown variants take no work info, only the
     * context.
     */
    public WdeNormalWork<WdeSession, WdeWork> createWork(final IWdeUnitOfWorkContext<WdeSession, WdeWork> wdeUnitOfWorkContext, final WdeWorkInfo<WdeWork> workInfo);

    public WdeStartupWork<WdeSession, WdeWork> createStartupWork(final IWdeUnitOfWorkContext<WdeSession, WdeWork> wdeUnitOfWorkContext);

    public WdeShutdownWork<WdeSession, WdeWork> createShutdownWork(final IWdeUnitOfWorkContext<WdeSession, WdeWork> wdeUnitOfWorkContext);
}
