package com.lorbetec.wde;

/**
 * This is a basic implementation of a WdeUnitOfWork.  The handleWork method is left to be implemented.
 *
 * @param <WdeSession>
 * @param <WdeWork>
 */
public abstract class WdeShutdownWork<WdeSession, WdeWork> extends WdeUnitOfWork<WdeSession, WdeWork> {

    /**
     * Takes no work info. The creation time comes from the context clock in the super constructor.
     */
    public WdeShutdownWork(final IWdeUnitOfWorkContext<WdeSession, WdeWork> unitOfWorkContext) {
        super(unitOfWorkContext);
    }
}
