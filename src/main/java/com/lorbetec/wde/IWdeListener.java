package com.lorbetec.wde;

/**
 * An observer API that allows WDE implementations to be externally instrumented for performance tuning, 
 * correctness, etc. Default impl defined to extend NoOp rather than do nothing to enforce only implementing methods
 * that are desired.
 */
public interface IWdeListener {
    /**
     * A single stateless instance shared by every user; implementations can extend NoOpWdeListener
     * and override only the callbacks they need.
     */
    public static final NoOpWdeListener NOOP_INSTANCE = new NoOpWdeListener();

    public void onWdeCreate(WdeState wdeState, IWdeWorkQueueManager wdeWorkQueueManager);
    public void onWdeWorkQueueManagerCreate(WdeState wdeState, IWdeWorkQueueManager wdeWorkQueueManager);
    public void onWdeWorkGroupCreate(IWdeWorkGroup wdeWorkGroup, String wdeName);
    public void onWdeWorkExecutorCreate(IWdeWorkExecutor wdeWorkExecutor, String wdeName);

    /**
     * Every callback ignores its arguments, so nulls are accepted.
     */
    class NoOpWdeListener implements IWdeListener {
        @Override
        public void onWdeCreate(final WdeState wdeState, final IWdeWorkQueueManager wdeWorkQueueManager) { /* NO OP */ }
        @Override
        public void onWdeWorkQueueManagerCreate(final WdeState wdeState, final IWdeWorkQueueManager wdeWorkQueueManager) { /* NO OP */ }
        @Override
        public void onWdeWorkGroupCreate(final IWdeWorkGroup wdeWorkGroup, final String wdeName) { /* NO OP */ }
        @Override
        public void onWdeWorkExecutorCreate(final IWdeWorkExecutor wdeWorkExecutor, final String wdeName) { /* NO OP */ }
    }
}
