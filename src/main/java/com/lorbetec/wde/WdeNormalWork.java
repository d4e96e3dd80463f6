package com.lorbetec.wde;

/**
 * This is a basic implementation of a WdeUnitOfWork, exposing the WdeWorkInfo via the "getWorkInfo" method.  The
 * handleWork method is left to be implemented.
 *
 * @param <WdeSession>
 * @param <WdeWork>
 */
public abstract class WdeNormalWork<WdeSession, WdeWork> extends WdeUnitOfWork<WdeSession, WdeWork> {

    /**
     * Set once at construction and exposed to subclasses and through getWorkInfo.
     */
    protected final WdeWorkInfo<WdeWork> workInfo;

    /**
     * The creation time is read from the context clock in the super constructor.
     */
    public WdeNormalWork(final IWdeUnitOfWorkContext<WdeSession, WdeWork> unitOfWorkContext,
                         final WdeWorkInfo<WdeWork> workInfo) {
        super(unitOfWorkContext);
        this.workInfo = workInfo;
    }

    public WdeWorkInfo<WdeWork> getWorkInfo() {
        return workInfo;
    }
}
