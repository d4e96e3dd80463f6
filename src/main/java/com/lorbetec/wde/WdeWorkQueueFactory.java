/*
 * Builds work queues for a WDE, giving each queue its own back pressure tracker made from the
 * factory's shared low and high data-size water marks, plus the shared work reporter and session
 * helper.
 */
package com.lorbetec.wde;

import java.util.function.Consumer;

/**
 * Factory for creating Work Queues.
 */
public class WdeWorkQueueFactory<WdeSession, WdeWork> {
    private final long dataSizeHighWaterMark;
    private final long dataSizeLowWaterMark;
    private final IWdeWorkReporter<WdeSession, WdeWork> workReporter;
    private final IWdeSessionHelper<WdeSession> sessionHelper;
    
    /**
     * The low water mark comes before the high one in the parameter list, so callers must pass
     * them in that order.
     */
    public WdeWorkQueueFactory(long dataSizeLowWaterMark, long dataSizeHighWaterMark, IWdeWorkReporter<WdeSession, WdeWork> workReporter, IWdeSessionHelper<WdeSession> sessionHelper) {
        this.dataSizeHighWaterMark = dataSizeHighWaterMark;
        this.dataSizeLowWaterMark = dataSizeLowWaterMark;
        this.workReporter = workReporter;
        this.sessionHelper = sessionHelper;
    }

    WdeWorkQueue<WdeSession, WdeWork> createWorkQueue(String wdeName, String name, WdeWorkQueueContext<WdeSession, WdeWork> wdeWorkQueueContext, WdeSession wdeSession, Consumer<Boolean> backPressureListener) {
        // A null listener is swapped for the no-op listener, so the back pressure always has one
        // to call.
        if (backPressureListener == null) {
            backPressureListener = WdeBackPressure.BACK_PRESSURE_LISTENER_NO_OP;
        }

        WdeBackPressure<WdeWork> backPressure = new WdeBackPressure<WdeWork>(wdeName, name + "Bp", backPressureListener, dataSizeLowWaterMark, dataSizeHighWaterMark);
        
        // For example, wdeName "W" and name "Q" give "W::QUE::Q", which the queue uses as its log
        // prefix.
        String internalName = wdeName + "::QUE::" + name;
        
        return new WdeWorkQueue<WdeSession, WdeWork>(name, internalName, wdeWorkQueueContext, wdeSession, backPressure, workReporter, sessionHelper);
    }

}
