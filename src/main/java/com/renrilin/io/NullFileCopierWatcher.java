/*
 * Watcher whose notify and save do nothing and whose isInterrupted is always false, so its watcher
 * never stops a copy.
 */
package com.renrilin.io;

/**
 * A watcher that observes nothing and never interrupts.
 */
public class NullFileCopierWatcher implements IFileCopierWatcher {

    @Override
    public void notify(CopyJob job) {
    }

    @Override
    public void save() {
    }

    @Override
    public boolean isInterrupted() {
        return false;
    }
}
