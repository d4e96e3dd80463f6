/*
 * Pairs a work item with a caller-supplied byte size, so work-group predicates can route it by
 * size or content.
 */
package com.lorbetec.wde;

public class WdeWorkInfo<WdeWork> {

    private final int sizeOfWorkInBytes;
    private final WdeWork work;

    public WdeWorkInfo(WdeWork work, int sizeOfWorkInBytes) {
        this.sizeOfWorkInBytes = sizeOfWorkInBytes;
        this.work = work;
    }

    public int getSizeOfWorkInBytes() {
        return sizeOfWorkInBytes;
    }

    public WdeWork getWork() {
        return work;
    }
}
